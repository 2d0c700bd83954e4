/*
 * Holds an account's paid-order count and spent-coin total as values.
 */
package com.elvozo.app.nativeapp

data class NativeAccountAssets(
    val paidOrders: Int,
    val spentCoins: Int,
)
