/*
 * Pairs a scanned QR source with the target it resolved to.
 */
package com.elvozo.app.chat.ui

data class NativeQrResolution(val source: NativeQrSource, val target: NativeQrTarget)
