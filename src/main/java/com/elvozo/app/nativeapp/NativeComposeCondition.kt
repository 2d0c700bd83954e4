/*
 * Pieces the quick-indicator editor composes conditions from.
 */
package com.elvozo.app.nativeapp

object NativeComposeCondition {
    /** The numbers of one zone whose current omission lies in minimum..maximum. */
    data class OmissionSet(val label: String, val minimum: Int, val maximum: Int, val numbers: Set<Int>)

    /**
     * Splits a zone's numbers by current omission over the rows into 0–2, 3–9 and 10 or more
     * periods; bands with no number are left out.
     */
    fun omissionSets(rows: List<NativeDrawRow>, game: String, zoneKey: String): List<OmissionSet> {
        val report = NativeOmissionData.report(rows, game, zoneKey, rows.size.coerceAtLeast(1))
        return listOf(0 to 2, 3 to 9, 10 to Int.MAX_VALUE).mapNotNull { (minimum, maximum) ->
            val numbers = report.stats.filter { it.current in minimum..maximum }.map { it.number }.toSet()
            val label = if (maximum == Int.MAX_VALUE) "遗漏${minimum}期以上" else "遗漏$minimum-${maximum}期"
            numbers.takeIf { it.isNotEmpty() }?.let { OmissionSet(label, minimum, maximum, it) }
        }
    }
}
