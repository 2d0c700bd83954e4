/*
 * Output of NativeOmissionData.report, with rows used and one stat per number.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionReport(
    val game: String,
    val zone: NativeOmissionZone,
    val window: Int,
    val stats: List<NativeOmissionStat>,
)
