/*
 * Bundles five strings into one value that is compared field by field.
 */
package com.elvozo.app.chat.ui

data class NativeAcquisitionPackage(
    val storeName: String,
    val text: String,
    val landingUrl: String,
    val qrPath: String,
    val qrSha256: String,
)
