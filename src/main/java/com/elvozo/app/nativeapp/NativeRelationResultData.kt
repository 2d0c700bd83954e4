/*
 * Pulls distinct numbers within an inclusive range out of strings, either digit by digit or as
 * whole digit runs.
 */
package com.elvozo.app.nativeapp

internal object NativeRelationResultData {
    /**
     * Every digit counts alone, so "12,3" gives 1, 2 and 3 before the range filter.
     */
    fun positionalDigits(values: Collection<String>, minimum: Int, maximum: Int): Set<Int> =
        values
            .flatMap { it.mapNotNull(Char::digitToIntOrNull) }
            .filter { it in minimum..maximum }
            .toSet()

    /**
     * Whole runs count, so "12,3" gives 12 and 3; runs too long for an Int are dropped.
     */
    fun ballNumbers(values: Collection<String>, minimum: Int, maximum: Int): Set<Int> =
        values
            .flatMap { text -> Regex("""\d+""").findAll(text).mapNotNull { it.value.toIntOrNull() }.toList() }
            .filter { it in minimum..maximum }
            .toSet()
}
