/*
 * Holds a local image source, a status string and a list of QR choices.
 */
package com.elvozo.app.chat.ui

data class NativeLocalQrInspection(
    val source: NativeLocalQrSource,
    val status: String,
    val items: List<NativeQrChoice>,
)
