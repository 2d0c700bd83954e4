/*
 * Anchor point keyed by period and column with float coordinates, using the JSON keys that
 * NativeDesktopTrendMark.decode reads.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeDesktopTrendMarkPoint(val period: String, val column: String, val x: Float, val y: Float) {
    fun json(): JSONObject = JSONObject().put("period", period).put("column", column).put("x", x).put("y", y)
}
