/*
 * Resolves a loosely typed version string to one of four values and derives the allowed games,
 * default game, label and features from it. Unrecognised input becomes UNKNOWN, which shows every
 * game and feature.
 */
package com.elvozo.app.nativeapp

/** Maps the app's lottery version to the games and features it may show. */
internal object LotteryVersionPolicy {
    const val WELFARE = "welfare"
    const val SPORTS = "sports"
    const val DUAL = "dual"
    const val UNKNOWN = "unknown"

    private val welfareGames = setOf("fc3d", "ssq", "kl8")
    private val sportsGames = setOf("pl3", "pl5", "dlt", "jc")
    private val allGames = welfareGames + sportsGames

    @JvmStatic
    fun normalize(value: String?): String = when (value?.trim()?.lowercase()) {
        WELFARE -> WELFARE
        SPORTS -> SPORTS
        DUAL -> DUAL
        else -> UNKNOWN
    }

    @JvmStatic
    fun games(version: String?): Set<String> = when (normalize(version)) {
        WELFARE -> welfareGames
        SPORTS -> sportsGames
        else -> allGames
    }

    @JvmStatic
    fun isGameAllowed(version: String?, game: String?): Boolean =
        game?.trim()?.lowercase()?.let(games(version)::contains) ?: false

    @JvmStatic
    fun label(version: String?): String = when (normalize(version)) {
        WELFARE -> "福彩版"
        SPORTS -> "体彩版"
        DUAL -> "双彩版"
        else -> "版本未确认"
    }

    @JvmStatic
    fun isKnown(version: String?): Boolean = true

    @JvmStatic
    fun defaultGame(version: String?): String =
        if (normalize(version) == SPORTS) "pl3" else "fc3d"

    @JvmStatic
    fun isFeatureAllowed(version: String?, featureKey: String?): Boolean {
        val normalizedVersion = normalize(version)
        val key = featureKey?.trim()?.lowercase() ?: return false
        // An unconfirmed version hides nothing.
        if (normalizedVersion == UNKNOWN) return true
        if (key == "fucai-hub" || key == "magic-fucai" || key == "welfare-live") {
            return normalizedVersion == WELFARE || normalizedVersion == DUAL
        }
        if (key == "ticket" || key == "ticket-scan") {
            return normalizedVersion == WELFARE || normalizedVersion == DUAL
        }
        if (key in listOf("jingcai", "jingcai-data", "ticai-hub", "magic-ticai", "sports-live", "bet-slip")) {
            return normalizedVersion == SPORTS || normalizedVersion == DUAL
        }
        // Remaining keys are mapped to a game code: "chart-ssq-trend" gives "ssq" and
        // "calculator-3d" gives "fc3d". A key that maps to no game stays allowed under every
        // version.
        val game = when {
            key == "calculator-3d" -> "fc3d"
            key.startsWith("calculator-") -> key.removePrefix("calculator-")
            key.startsWith("chart-") -> key.removePrefix("chart-").substringBefore('-')
            key.startsWith("kline-") -> key.removePrefix("kline-").substringBefore('-')
            key in allGames -> key
            else -> null
        }
        return game == null || isGameAllowed(normalizedVersion, game)
    }
}
