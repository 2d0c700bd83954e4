/*
 * Describes one game: its lookup key, display name and how many numbers each combination picks.
 */
package com.elvozo.app.nativeapp

data class NativeShrinkGame(
    val key: String,
    val name: String,
    val pick: Int,
)
