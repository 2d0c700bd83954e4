/*
 * Immutable value that holds a number with its count, rank and rate.
 */
package com.elvozo.app.nativeapp

data class NativeKl8RelationRank(
    val number: Int,
    val count: Int,
    val rank: Int,
    val rate: Double,
)
