/*
 * Stateless helpers that check a chosen set of hit counts and pull numbers 1 to 80 out of typed or
 * pasted text. Every failed check throws IllegalArgumentException through require, and each result
 * comes back sorted.
 */
package com.elvozo.app.nativeapp

object NativeKl8InputData {
    fun conditionCounts(
        selected: Set<Int>,
        numberCount: Int,
        above: Boolean,
        exclude: Boolean
    ): List<Int> {
        require(numberCount in 1..80 && selected.isNotEmpty()) { "请选择号码及出N" }
        val upper = minOf(13, numberCount)
        require(selected.all { number -> number in 0..upper }) { "出N不能超过所选号码数" }
        val base = if (above) (selected.min()..upper).toSet() else selected
        // Example: selected {3, 5}, numberCount 10 and above true give 3..10; adding exclude gives
        // [0, 1, 2].
        val values = if (exclude) (0..upper).filterNot(base::contains) else base.sorted()
        require(values.isNotEmpty()) { "排除后没有可用出号条件，请调整出N" }
        return values
    }

    fun numbers(raw: String): List<Int> {
        val values = raw.trim().split(Regex("[\\s,，;；]+")).filter(String::isNotBlank)
        require(values.all { value -> value.matches(Regex("[0-9]{1,2}")) && value.toInt() in 1..80 }) { "号码必须是01-80的整数，用空格或逗号分隔" }
        return values.map(String::toInt).distinct().sorted()
    }

    fun chartNumbers(raw: String): List<Int> {
        val hitLines = raw.lines().mapNotNull { line ->
            Regex("号码\\s*[:：]?\\s*([^|｜]+)").find(line)?.groupValues?.get(1)
                ?: Regex("^\\s*\\d{1,3}\\.\\s*([^|｜]+)").find(line)?.groupValues?.get(1)
        }
        // Lines with a label or a leading index narrow the scan to their text before a pipe. If no
        // line matches, the whole input is scanned.
        val source = hitLines.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: raw
        return Regex("\\d{1,2}").findAll(source).map { it.value.toInt() }.filter { it in 1..80 }.distinct().sorted().toList()
    }
}
