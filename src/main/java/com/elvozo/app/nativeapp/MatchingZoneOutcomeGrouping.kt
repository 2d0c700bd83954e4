package com.elvozo.app.nativeapp

// Groups numbers by whether each rule contains them, one flag per rule.
class MatchingZoneOutcomeGrouping(
    private val source: Iterable<Int>,
    private val rules: List<NativeLottoSetRule>,
) : Grouping<Int, List<Boolean>> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()
    /**
     * Flags follow rule order; with no rules, every number shares one empty key.
     */
    override fun keyOf(element: Int): List<Boolean> =
        rules.map { rule -> element in rule.numbers }
}
