/*
 * Pairs a local image source with one resolved QR target.
 */
package com.elvozo.app.chat.ui

data class NativeLocalQrResolution(
    val source: NativeLocalQrSource,
    val target: NativeQrTarget,
)
