/*
 * Bundles a list of draw rows with a set of integers marked as disappearing.
 */
package com.elvozo.app.nativeapp

data class NativeQuickPushPreview(
    val rows: List<NativeDrawRow>,
    val disappearing: Set<Int>,
)
