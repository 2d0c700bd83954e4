/*
 * Reads the shared catalog, filters it by route, looks up game names and derives the next period
 * label.
 */
package com.elvozo.app.nativeapp

object NativeMagicData {
    val entries: List<NativeMagicEntry> get() = NativeMagicCatalog.entries

    /**
     * Any other route returns every entry unfiltered.
     */
    fun entriesFor(route: String): List<NativeMagicEntry> = when (route) {
        "magic-fucai" -> entries.filter { it.game in setOf("fc3d", "kl8", "ssq") }
        "magic-ticai" -> entries.filter { it.game in setOf("pl3", "pl5", "dlt") }
        else -> entries
    }

    fun gameName(game: String): String = entries.firstOrNull { it.game == game }?.gameName ?: game

    // Increments the digits of the latest period, keeping their width.
    fun nextPeriod(latest: String?): String {
        val compact = latest.orEmpty().filter(Char::isDigit)
        // This also covers a null latest or one with no digits.
        if (compact.isBlank()) return "下一期"
        // For example, "0099" gives 100, padded back to "0100"; digits too long for Long fall back
        // to latest unchanged.
        val next = compact.toLongOrNull()?.plus(1)?.toString()?.padStart(compact.length, '0')
        return next ?: latest.orEmpty()
    }
}
