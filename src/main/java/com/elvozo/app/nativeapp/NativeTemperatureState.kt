/*
 * Five temperature tiers ordered from hottest to coldest, each carrying a display label.
 */
package com.elvozo.app.nativeapp

enum class NativeTemperatureState(val label: String) {
    HOTTEST("最热号"),
    HOT("热号"),
    WARM("温号"),
    COLD("冷号"),
    COLDEST("最冷号"),
}
