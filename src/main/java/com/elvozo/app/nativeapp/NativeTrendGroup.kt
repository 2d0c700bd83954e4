/*
 * Immutable value holding a group's key and name, its start column and its column count.
 */
package com.elvozo.app.nativeapp

data class NativeTrendGroup(
    val key: String,
    val name: String,
    val startColumn: Int,
    val columnCount: Int,
)
