/*
 * Wraps a drawable with zero inset so that it reports a fixed intrinsic size, converted through
 * the activity's dp helper.
 */
package com.elvozo.app.nativeapp

import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable

internal class NativeCustomCheckBoxDrawable(
  drawable: Drawable,
  private val activity: NativeCustomSourceActivity
) : InsetDrawable(drawable, 0) {
  // 把复选框图标的固有尺寸固定为 18dp。
  override fun getIntrinsicWidth(): Int = activity.dp(18)

  override fun getIntrinsicHeight(): Int = activity.dp(18)
}
