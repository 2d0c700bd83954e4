/*
 * Styles an Android Switch with on/off labels, rounded shape drawables and a per-mode text
 * appearance taken from the current AppPalette. The label and accessibility setup runs once when
 * the extension is called. The colour-dependent work goes into the block passed to AppTheme.bind
 * under the "switch" key, and that block reads AppTheme.colors(context) each time it runs.
 */
package com.elvozo.app.theme

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.elvozo.app.R

fun Switch.appSwitchTheme() {
    showText = true
    textOn = "开"
    textOff = "关"
    splitTrack = false
    // This replaces any existing delegate. isChecked is read when the node is built, so the
    // announced state matches the label the thumb shows.
    accessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            AccessibilityNodeInfoCompat.wrap(info).stateDescription = if (isChecked) "开" else "关"
        }
    }
    AppTheme.bind(this, "switch") {
        val palette = AppTheme.colors(context)
        val density = resources.displayMetrics.density
        // The tint lists are cleared so that the palette colours set on the drawables below show
        // as given and are not tinted over.
        thumbTintList = null
        trackTintList = null
        thumbDrawable = shape(density, palette.onSwitch, 28, 28)
        // StateListDrawable takes the first matching state, so the checked entry must come before
        // the empty catch-all set; otherwise the off colour would always show.
        trackDrawable = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), shape(density, palette.switchOn, 58, 30))
            addState(intArrayOf(), shape(density, palette.switchOff, 58, 30))
        }
        // Sizes are given in dp and scaled by density; at density 2.0 the track is 116 by 60
        // pixels and the thumb is 56 by 56.
        switchMinWidth = (58 * density).toInt()
        setThumbTextPadding((4 * density).toInt())
        // The when covers every AppThemeMode, so a new mode needs a matching text style here
        // before this will compile.
        setSwitchTextAppearance(context, when (palette.mode) {
            AppThemeMode.ORIGINAL -> R.style.AppSwitchText_Original
            AppThemeMode.LIGHT -> R.style.AppSwitchText_Light
            AppThemeMode.DARK -> R.style.AppSwitchText_Dark
            AppThemeMode.NAVY -> R.style.AppSwitchText_Navy
            AppThemeMode.SAND -> R.style.AppSwitchText_Sand
            AppThemeMode.TEAL -> R.style.AppSwitchText_Teal
        })
        setTextColor(palette.text)
    }
}

private fun shape(density: Float, color: Int, width: Int, height: Int) = GradientDrawable().apply {
    setColor(color)
    // The same 20 dp radius applies to both the thumb and the track, whatever their size.
    cornerRadius = 20 * density
    setSize((width * density).toInt(), (height * density).toInt())
}
