/*
 * Persists drawings and the current drawing style in a private SharedPreferences file, with one
 * entry per game and zone pair. Values pass through NativeTrendDrawingCodec, and writes use
 * apply(), which saves asynchronously.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.SharedPreferences

class NativeTrendDrawingStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key reads as "[]", which decodes to an empty list.
     */
    fun load(game: String, zone: String): List<NativeTrendDrawing> =
        NativeTrendDrawingCodec.decode(prefs.getString(key(game, zone), "[]").orEmpty())

    fun save(game: String, zone: String, drawings: List<NativeTrendDrawing>) {
        prefs.edit().putString(key(game, zone), NativeTrendDrawingCodec.encode(drawings)).apply()
    }

    fun loadStyle(game: String, zone: String): NativeTrendDrawingStyle =
        NativeTrendDrawingCodec.decodeStyle(prefs.getString(styleKey(game, zone), "{}").orEmpty())

    fun saveStyle(game: String, zone: String, style: NativeTrendDrawingStyle) {
        prefs.edit().putString(styleKey(game, zone), NativeTrendDrawingCodec.encodeStyle(style)).apply()
    }

    /**
     * Both parts are trimmed, so game "g" and zone " z " give "g:z", and the style key becomes
     * "style:g:z".
     */
    private fun key(game: String, zone: String): String =
        "${game.trim()}:${zone.trim()}"

    private fun styleKey(game: String, zone: String): String = "style:${key(game, zone)}"

    companion object {
        private const val PREFS = "elvozo_native_trend_drawings_v1"
    }
}
