/*
 * Carries one number's omission points in a zone over a window, plus optional theoretical values,
 * levels, events and rolling lines.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionSeries(
    val game: String,
    val zone: NativeOmissionZone,
    val number: Int,
    val window: Int,
    val points: List<NativeOmissionPoint>,
    val hitProbability: Double = 0.0,
    val theoreticalPeriod: Double? = null,
    val theoreticalOmission: Int? = null,
    val probabilityLevels: List<NativeOmissionProbabilityLevel> = emptyList(),
    val events: List<NativeOmissionEvent> = emptyList(),
    val rollingLines: List<NativeOmissionRollingLine> = emptyList(),
    val push: Boolean = false,
) {
    /**
     * Largest omission among the points, or 0 when points is empty.
     */
    val maximum: Int get() = points.maxOfOrNull { it.omission } ?: 0
}
