/*
 * Immutable template record holding catalogue text, default draft content, an Int accent and two
 * labels.
 */
package com.elvozo.app.nativeapp

data class NativeStoreTemplate(
    val id: String,
    val category: String,
    val title: String,
    val description: String,
    val defaultTitle: String,
    val defaultSubtitle: String,
    val defaultBody: String,
    val accent: Int,
    val rightsLabel: String,
    val privacyLabel: String,
)
