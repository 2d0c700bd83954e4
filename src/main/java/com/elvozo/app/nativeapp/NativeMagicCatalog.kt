/*
 * The magic picture catalogue: the entries the desktop magic engine can draw. It ships with the
 * engine's assets as native-magic/catalog.json (an array of {id, game, gameName, type, title,
 * caption, template}); without those assets there are no entries.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import org.json.JSONArray

object NativeMagicCatalog {
    @Volatile var entries: List<NativeMagicEntry> = emptyList()
        private set

    fun load(context: Context) {
        val text = runCatching { context.assets.open("native-magic/catalog.json").bufferedReader().use { it.readText() } }.getOrNull() ?: return
        val rows = JSONArray(text)
        entries = (0 until rows.length()).mapNotNull(rows::optJSONObject).map {
            NativeMagicEntry(it.getString("id"), it.getString("game"), it.getString("gameName"), it.getString("type"),
                it.getString("title"), it.optString("caption"), it.getString("template"))
        }
    }
}
