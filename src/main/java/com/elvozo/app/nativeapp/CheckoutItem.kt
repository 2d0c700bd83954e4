/*
 * One purchasable feature, with prices by duration and expiry by terminal.
 */
package com.elvozo.app.nativeapp

internal data class CheckoutItem(
    val key: String,
    val name: String,
    val prices: Map<Int, Long>,
    val expiry: Map<String, String>,
)
