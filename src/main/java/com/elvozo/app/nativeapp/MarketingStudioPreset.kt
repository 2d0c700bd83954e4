/*
 * Holds one marketing studio template's category, title, cover strings and texts.
 */
package com.elvozo.app.nativeapp

internal data class MarketingStudioPreset(
    val category: String,
    val title: String,
    val cover: List<String>,
    val description: String,
    val brief: String,
)
