/*
 * Holds one snapshot of the material library. It contains copy text, media cards, stickers, emojis
 * and store templates, plus category lists and metadata keyed by string.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialCatalog(
    val version: String,
    val groups: Map<String, NativeMaterialGroup>,
    val copies: List<NativeMaterialCopy>,
    val media: List<NativeMaterialCard>,
    val stickers: List<NativeMaterialGraphic>,
    val emojis: List<NativeMaterialGraphic>,
    val metadata: Map<String, NativeMaterialMetadata>,
    val storeTemplates: List<NativeStoreTemplate>
) {
    /**
     * An unknown group key gives an empty list rather than null.
     */
    fun categories(group: String): List<String> = groups[group]?.categories ?: emptyList()

    /**
     * groups and metadata are not counted.
     */
    val itemCount: Int
        get() = copies.size + media.size + stickers.size + emojis.size + storeTemplates.size
}
