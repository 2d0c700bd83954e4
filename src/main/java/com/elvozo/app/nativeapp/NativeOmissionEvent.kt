/*
 * Holds one period's omission state for chart drawing, with a derived value and label for display.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionEvent(
    val period: String,
    val pointIndex: Int,
    val sourceIndex: Int,
    val omission: Int,
    val hit: Boolean,
    val completed: Boolean,
    val hitCount: Int,
    val occurrence: Int,
    val completedOmission: Int?,
    val intermediateDotCount: Int,
    val probabilityLevel: String,
    val hasSignal: Boolean = false,
    val hasDisappearing: Boolean = false,
) {
    /**
     * Positive values are misses and negative values mark repeated hits: omission 0 with hitCount
     * 3 gives -3, labelled "3".
     */
    val displayValue: Int
        get() = when {
            omission > 0 -> omission
            hitCount > 1 -> -hitCount
            else -> 0
        }

    val displayLabel: String
        get() = if (displayValue < 0) hitCount.toString() else omission.toString()
}
