/*
 * An inspection result: the scanned source, a status and its candidate choices.
 */
package com.elvozo.app.chat.ui

data class NativeQrInspection(
    val source: NativeQrSource,
    val status: String,
    val items: List<NativeQrChoice>,
)
