package com.elvozo.app.nativeapp

/**
 * One counting condition of a region: how many of [numbers] a ticket holds must be one of [counts],
 * or at least the smallest of them when [atLeast] is set.
 */
data class NativeCombinationCondition(
    val regionKey: String,
    val numbers: Set<Int>,
    val counts: Set<Int>,
    val atLeast: Boolean = false,
)
