/*
 * Holds the app's navigation route keys and the two lottery game groups, and maps routes or game
 * keys to their games or screens. gamesFor feeds the hub screens, gamesForVersion filters all six
 * games through LotteryVersionPolicy, and the last two helpers build calculator and chart
 * destinations.
 */
package com.elvozo.app.nativeapp

object NativeToolsCatalog {
    const val ROUTE_HOME = "home"
    const val ROUTE_TOOLS = "tools-home"
    const val ROUTE_FUNCTIONS = "functions"
    const val ROUTE_SPORTS = "ticai-hub"
    const val ROUTE_WELFARE = "fucai-hub"
    const val ROUTE_CALCULATOR = "calculator"
    const val ROUTE_OMISSION = "omission-detail"
    const val ROUTE_OMISSION_CHART = "omission-chart"
    const val ROUTE_SHRINK = "shrink-detail"
    const val ROUTE_NUMBER_SET = "number-set"
    const val ROUTE_NUMBER_CONVERT = "num-convert"
    const val ROUTE_SETTINGS = "settings"
    const val ROUTE_BET_SLIP = "bet-slip"
    const val ROUTE_CALCULATOR_SSQ = "calculator-ssq"
    const val ROUTE_CALCULATOR_DLT = "calculator-dlt"
    const val ROUTE_CALCULATOR_PL5 = "calculator-pl5"
    const val ROUTE_CALCULATOR_PL3 = "calculator-pl3"
    const val ROUTE_CALCULATOR_KL8 = "calculator-kl8"
    const val ROUTE_CALCULATOR_3D = "calculator-3d"
    const val ROUTE_CALCULATOR_TEST_RESULT = "calculator-test-result"

    val welfareGames = listOf(
        NativeToolGame("fc3d", "福彩3D"),
        NativeToolGame("kl8", "快乐8"),
        NativeToolGame("ssq", "双色球"),
    )

    val sportsGames = listOf(
        NativeToolGame("pl3", "排列3"),
        NativeToolGame("pl5", "排列5"),
        NativeToolGame("dlt", "超级大乐透"),
    )

    fun gamesFor(route: String): List<NativeToolGame> =
        when (route) {
            // Only the two hub routes list games; every other route gives an empty list.
            ROUTE_WELFARE -> welfareGames
            ROUTE_SPORTS -> sportsGames
            else -> emptyList()
        }

    /**
     * Welfare games come before sports games in the result, and each group keeps its listed order.
     */
    fun gamesForVersion(version: String?): List<NativeToolGame> =
        (welfareGames + sportsGames).filter { LotteryVersionPolicy.isGameAllowed(version, it.key) }

    /**
     * Covers all six catalog game keys; any other key gives null.
     */
    fun calculatorRouteFor(gameKey: String): String? = when (gameKey) {
        "ssq" -> ROUTE_CALCULATOR_SSQ
        "dlt" -> ROUTE_CALCULATOR_DLT
        "pl5" -> ROUTE_CALCULATOR_PL5
        "pl3" -> ROUTE_CALCULATOR_PL3
        "kl8" -> ROUTE_CALCULATOR_KL8
        "fc3d" -> ROUTE_CALCULATOR_3D
        else -> null
    }

    /**
     * Built by prefix for any key, unlike calculatorRouteFor, so an unlisted game still gets a
     * route string.
     */
    fun chartRouteFor(gameKey: String): String = "chart-$gameKey"
}
