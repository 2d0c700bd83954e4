/*
 * Persists per-game, per-zone lists of number strings in SharedPreferences, joined by a
 * unit-separator character, and reads them back. save and load use the same preferences file,
 * named by appending scopeKey to the base name, and the same key built from game and zoneKey. save
 * also writes a timestamp beside each list, which load does not read.
 */
package com.elvozo.app.nativeapp

import android.content.Context

internal object NativeRelationResultStore {
    private const val PREFS = "native_relation_result"
    private const val SEPARATOR = "\u001F"

    fun save(context: Context, game: String, zoneKey: String, numbers: Collection<String>, scopeKey: String = "") {
        // Trimmed, blank-free and deduplicated in first-seen order; encode repeats the same
        // cleanup, so the stored string matches this list.
        val list = numbers.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        context.applicationContext.getSharedPreferences("$PREFS$scopeKey", Context.MODE_PRIVATE)
            .edit()
            .putString(storageKey(game, zoneKey), encode(list))
            .putLong(updatedKey(game, zoneKey), System.currentTimeMillis())
            .apply()
    }

    fun load(context: Context, game: String, zoneKey: String, scopeKey: String = ""): List<String> =
        decode(
            context.applicationContext.getSharedPreferences("$PREFS$scopeKey", Context.MODE_PRIVATE)
                .getString(storageKey(game, zoneKey), null),
        )

    internal fun encode(numbers: Collection<String>): String =
        numbers.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(SEPARATOR)

    /**
     * A missing value gives an empty list, because splitting an empty string yields one blank
     * entry that the filter drops.
     */
    internal fun decode(value: String?): List<String> =
        (value ?: "").split(SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun storageKey(game: String, zoneKey: String) = "numbers:$game:$zoneKey"
    private fun updatedKey(game: String, zoneKey: String) = "updated:$game:$zoneKey"
}
