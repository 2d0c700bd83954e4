/*
 * Holds one progress step as a label, detail text and state string.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingProgressStep(
    val label: String,
    val detail: String,
    val state: String,
)
