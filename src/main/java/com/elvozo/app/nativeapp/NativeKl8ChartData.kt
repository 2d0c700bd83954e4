/*
 * Turns a KL8 result string into a quick-indicator condition: 胆拖 strings become compound set
 * rules, and other strings become one main-set rule with a hit count.
 */
package com.elvozo.app.nativeapp

object NativeKl8ChartData {
    fun condition(raw: String, hit: Int, fixed: Boolean): NativeQuickIndicatorCondition {
        if (raw.startsWith("胆拖：")) {
            val parts = Regex("胆拖：胆码\\s*(.*?)｜拖码\\s*(.*)").matchEntire(raw)
                ?: throw IllegalArgumentException("胆拖结果格式无效")
            val dan = NativeKl8InputData.numbers(parts.groupValues[1]).toSet()
            val tuo = NativeKl8InputData.numbers(parts.groupValues[2]).toSet()
            val rules = buildList {
                if (dan.isNotEmpty()) add(NativeLottoSetRule("main", dan, setOf(dan.size)))
                // Every dan must hit, so tuo covers the rest: hit 5 with 2 dan needs exactly 3 tuo
                // when fixed, else 3 through tuo.size.
                add(NativeLottoSetRule("main", tuo, if (fixed) setOf(hit - dan.size) else (hit - dan.size..tuo.size).toSet()))
            }
            return NativeQuickIndicatorData.lottoCompoundCondition("kl8", rules)
        }
        val chosen = NativeKl8InputData.numbers(raw.substringAfter("码复式：", raw)).toSet()
        return NativeQuickIndicatorData.lottoCondition(
            "kl8", "main", chosen, hit,
            if (fixed && !raw.contains("码复式：")) "fixed" else "above",
        )
    }
}
