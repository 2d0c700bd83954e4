/*
 * Immutable record of one order: product, title, type, coin price, status and creation time.
 */
package com.elvozo.app.nativeapp

data class NativeAccountOrder(
    val id: Long,
    val productId: Long,
    val title: String,
    val productType: String,
    val priceCoins: Int,
    val status: String,
    val createdAt: String
)
