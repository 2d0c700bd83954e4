/*
 * Holds one catalog entry's identifiers, display names and template.
 */
package com.elvozo.app.nativeapp

data class NativeMagicEntry(
    val id: String,
    val game: String,
    val gameName: String,
    val type: String,
    val title: String,
    val caption: String,
    val template: String,
)
