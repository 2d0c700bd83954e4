/*
 * Sets light or dark status and navigation bar appearance through WindowCompat. It takes an
 * appearance value and a mask, both made of bit flags, and changes only the bars named in the
 * mask.
 */
package com.elvozo.app

import android.view.Window

import androidx.core.view.WindowCompat

object CompatSystemBars {
    const val APPEARANCE_LIGHT_STATUS_BARS = 0x00000008
    const val APPEARANCE_LIGHT_NAVIGATION_BARS = 0x10

    @JvmStatic
    fun setAppearance(window: Window, appearance: Int, mask: Int) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A bar whose bit is missing from mask keeps its current appearance. For example, mask
        // 0x08 with appearance 0 turns off the light status bar appearance and leaves the
        // navigation bar as it is.
        if (mask and APPEARANCE_LIGHT_STATUS_BARS != 0) {
            controller.isAppearanceLightStatusBars =
                appearance and APPEARANCE_LIGHT_STATUS_BARS != 0
        }
        if (mask and APPEARANCE_LIGHT_NAVIGATION_BARS != 0) {
            controller.isAppearanceLightNavigationBars =
                appearance and APPEARANCE_LIGHT_NAVIGATION_BARS != 0
        }
    }
}
