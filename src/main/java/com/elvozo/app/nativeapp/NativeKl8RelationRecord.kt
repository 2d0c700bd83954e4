/*
 * Immutable value that pairs the trigger and target draw rows with their indices.
 */
package com.elvozo.app.nativeapp

data class NativeKl8RelationRecord(
    val triggerIndex: Int,
    val targetIndex: Int,
    val trigger: NativeDrawRow,
    val target: NativeDrawRow,
)
