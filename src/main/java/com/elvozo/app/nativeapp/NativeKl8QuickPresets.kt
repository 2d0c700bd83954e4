/*
 * Builds eight kl8 number groups over 1–80 (odd, even, small, big and four 20-number zones) and
 * turns each group into a main-draw lotto condition. numbers gives a group's sorted set, and
 * conditions adds the group label in front of each condition's label and sets its pick count.
 */
package com.elvozo.app.nativeapp

internal object NativeKl8QuickPresets {
    val options: List<Pair<String, String>> = listOf(
        "odd" to "单数",
        "even" to "双数",
        "small" to "小01–40",
        "big" to "大41–80",
        "q1" to "一区",
        "q2" to "二区",
        "q3" to "三区",
        "q4" to "四区",
    )

    fun numbers(key: String): Set<Int> {
        require(options.any { option -> option.first == key }) { "未知快乐8指标：$key" }
        // Zone keys go by their last digit: q3 keeps the numbers whose (n-1)/20 is 2, which is
        // 41–60.
        return (1..80).filterTo(sortedSetOf()) { number ->
            when (key) {
                "odd" -> number % 2 == 1
                "even" -> number % 2 == 0
                "small" -> number <= 40
                "big" -> number > 40
                else -> ((number - 1) / 20) == key.last().digitToInt() - 1
            }
        }
    }

    fun conditions(
        threshold: Int,
        mode: String,
        playPick: Int,
    ): List<NativeQuickIndicatorCondition> = options.map { (key, label) ->
        val source = NativeQuickIndicatorData.lottoCondition(
            "kl8",
            "main",
            numbers(key),
            threshold,
            mode,
        )
        source.copy(
            label = "$label · ${source.label}",
            playPick = playPick,
        )
    }
}
