/*
 * Enumerates the screen-orientation choices for live watching, pairing each stored key and display
 * label with the Android activity orientation constant to apply.
 */
package com.elvozo.app.nativeapp

import android.content.pm.ActivityInfo

enum class NativeLiveWatchDirection(
    val key: String,
    val label: String,
    val activityOrientation: Int,
) {
    LANDSCAPE("landscape", "锁定横屏", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
    PORTRAIT("portrait", "锁定竖屏", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    AUTO("auto", "自动跟随", ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

    companion object {
        /**
         * A null or unmatched key falls back to LANDSCAPE, so fromKey("sideways") returns
         * LANDSCAPE.
         */
        fun fromKey(value: String?): NativeLiveWatchDirection =
            entries.firstOrNull { it.key == value } ?: LANDSCAPE
    }
}
