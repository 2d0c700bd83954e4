/*
 * Process-wide cache of draw histories per game and of rendered graphic models per request, filled
 * ahead of time by PrefetchHistories and NativeDesktopGraphicWarmup. NativeDesktopGraphicEngine
 * answers a request from here when the same request was rendered before. Both maps keep only the
 * most recently used entries.
 */
package com.elvozo.app.nativeapp

import java.security.MessageDigest
import org.json.JSONObject

object NativeTrendWarmCache {
    private const val MAX_HISTORIES = 8
    private const val MAX_MODELS = 24
    private val histories = lru<List<NativeDrawRow>>(MAX_HISTORIES)
    private val models = lru<String>(MAX_MODELS)

    /**
     * The same request JSON, keys in the same order, gives the same key.
     */
    fun key(request: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(request.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }

    @Synchronized
    fun history(game: String): List<NativeDrawRow>? = histories[game]

    @Synchronized
    fun putHistory(game: String, rows: List<NativeDrawRow>) {
        histories[game] = rows.toList()
    }

    /**
     * A fresh copy each time, so a caller cannot change the cached model.
     */
    @Synchronized
    fun graphicModel(key: String): JSONObject? = models[key]?.let(::JSONObject)

    @Synchronized
    fun putGraphicModel(key: String, model: JSONObject) {
        models[key] = model.toString()
    }

    private fun <T> lru(size: Int) = object : LinkedHashMap<String, T>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>?) = this.size > size
    }
}
