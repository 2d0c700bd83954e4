/*
 * Holds one learning product's text, its coin price, optional cover and media links and its
 * purchase flags, with the created and updated times kept as strings.
 */
package com.elvozo.app.nativeapp

data class NativeLearningProduct(
    val id: Long,
    val productType: String,
    val title: String,
    val summary: String,
    val content: String,
    val priceCoins: Int,
    val coverUrl: String?,
    val mediaUrl: String?,
    val purchased: Boolean,
    val canPurchase: Boolean,
    val sdReady: Boolean,
    val createdAt: String,
    val updatedAt: String,
)
