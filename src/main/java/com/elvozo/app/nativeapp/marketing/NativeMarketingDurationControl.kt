/*
 * The video length stepper of the generation settings: minus, the seconds, plus. Each step reports
 * the new length; render shows the current value and whether it may change (a template can lock
 * it).
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

internal class NativeMarketingDurationControl(
    context: Context,
    private val changed: (Int) -> Unit,
) : LinearLayout(context) {
    private val ui = NativeMarketingCreateUi(context)
    private val value: TextView = ui.heading("", 16f).apply { gravity = Gravity.CENTER }
    private var seconds = MIN
    private val minus = ui.toolButton("-", null) { step(-STEP) }.apply { contentDescription = "缩短时长" }
    private val plus = ui.toolButton("+", null) { step(STEP) }.apply { contentDescription = "延长时长" }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(ui.fieldLabel("视频时长"), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(minus)
        addView(value, LayoutParams(ui.dp(64), LayoutParams.WRAP_CONTENT))
        addView(plus)
    }

    fun render(seconds: Int, enabled: Boolean, locked: Boolean) {
        this.seconds = seconds
        value.text = "${seconds}秒"
        value.contentDescription = if (locked) "视频时长${seconds}秒，由模板固定" else "视频时长${seconds}秒"
        minus.isEnabled = enabled && !locked && seconds > MIN
        plus.isEnabled = enabled && !locked && seconds < MAX
    }

    private fun step(delta: Int) {
        val next = (seconds + delta).coerceIn(MIN, MAX)
        if (next != seconds) changed(next)
    }

    private companion object {
        const val MIN = 5
        const val MAX = 60
        const val STEP = 1
    }
}
