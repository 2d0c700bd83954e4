/*
 * Draws a one-color ball centered in its bounds in three passes: a radially shaded body, a fading
 * highlight oval near the top, then a faint outline ring. One Paint is reused for every pass, so
 * the shader, color and style are changed between passes and fill style is restored at the end.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** 带径向渐变、高光和描边的原生开奖球。 */
internal class NativeDrawBall(
  private val color: Int
) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun draw(canvas: Canvas) {
    val cx = bounds.exactCenterX()
    val cy = bounds.exactCenterY()
    val radius = minOf(bounds.width(), bounds.height()) / 2f
    // The rim color is the base color at three quarters strength per channel; for example, red 200
    // becomes 150.
    val rim = Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4)
    paint.color = Color.WHITE
    // 径向渐变由浅色高光点向彩球中心与暗边过渡，再叠加玻璃感高光。
    paint.shader = RadialGradient(
      cx - radius * 0.42f,
      cy - radius * 0.48f,
      radius * 1.90f,
      intArrayOf(
        Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2),
        color,
        rim
      ),
      floatArrayOf(0f, 0.42f, 1f),
      Shader.TileMode.CLAMP
    )
    canvas.drawCircle(cx, cy, radius - 1f, paint)
    paint.shader = LinearGradient(
      0f,
      cy - radius,
      0f,
      cy,
      0x88FFFFFF.toInt(),
      0x00FFFFFF,
      Shader.TileMode.CLAMP
    )
    canvas.drawOval(
      cx - radius * 0.66f, cy - radius * 0.83f, cx + radius * 0.43f, cy - radius * 0.08f,
      paint
    )
    paint.shader = null
    paint.color = 0x33FFFFFF
    paint.style = Paint.Style.STROKE
    // The stroke width scales with the radius but never drops below one pixel.
    paint.strokeWidth = maxOf(1f, radius * 0.025f)
    canvas.drawCircle(cx, cy, radius - 1.5f, paint)
    paint.style = Paint.Style.FILL
  }

  /**
   * Alpha and color filter requests are ignored.
   */
  override fun setAlpha(alpha: Int) = Unit
  override fun setColorFilter(colorFilter: ColorFilter?) = Unit
  @Deprecated("Drawable opacity")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
