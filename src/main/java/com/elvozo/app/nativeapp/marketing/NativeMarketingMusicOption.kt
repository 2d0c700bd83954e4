/*
 * Music choice holding an id, a label and an optional, empty-by-default description.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingMusicOption(
    val id: String,
    val label: String,
    val description: String = "",
)
