/*
 * Reads the bundled voices.json asset into Voice entries, rejects an empty list or one with
 * duplicate ids, and lets each Voice build its own display label.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import org.json.JSONObject

object NativeAiVoiceCatalog {
    data class Voice(val id: String, val name: String, val gender: String, val dialect: String) {
        /**
         * Any gender other than "male" shows 女声; for example, name A, gender female and dialect B
         * give "A · 女声 · B".
         */
        val label: String get() = "$name · ${if (gender == "male") "男声" else "女声"} · $dialect"
    }

    fun load(context: Context): List<Voice> {
        val root = context.assets.open("voices.json").bufferedReader(Charsets.UTF_8).use {
            JSONObject(it.readText())
        }
        val array = root.getJSONArray("voices")
        val voices = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Voice(item.getString("id"), item.getString("name"), item.getString("gender"), item.getString("dialect"))
        }
        require(voices.isNotEmpty() && voices.map(Voice::id).distinct().size == voices.size)
        return voices
    }
}
