package com.elvozo.app.nativeapp

/**
 * Pairs a relation mode's hit count with its number of opportunities.
 */
data class NativeTrendRelationProbability(
    val mode: String,
    val count: Int,
    val opportunities: Int
) {
    /**
     * Zero or negative opportunities yield 0.0 instead of dividing; 3 hits in 8 gives 0.375.
     */
    val rate: Double
        get() = if (opportunities <= 0) 0.0 else count.toDouble() / opportunities
}
