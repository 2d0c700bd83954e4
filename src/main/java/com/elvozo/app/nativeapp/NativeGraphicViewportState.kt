/*
 * Scale and pan of the mapping screen = content × scale + pan.
 */
package com.elvozo.app.nativeapp

internal data class NativeGraphicViewportState(
    val scale: Float,
    val panX: Float,
    val panY: Float,
)
