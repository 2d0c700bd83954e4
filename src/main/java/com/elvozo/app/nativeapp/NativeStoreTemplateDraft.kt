/*
 * Holds editable poster text, an Int accent and an orientation flag.
 */
package com.elvozo.app.nativeapp

data class NativeStoreTemplateDraft(
    val title: String,
    val subtitle: String,
    val body: String,
    val footer: String,
    val accent: Int,
    val landscape: Boolean,
)
