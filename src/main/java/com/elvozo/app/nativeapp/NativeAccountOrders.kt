/*
 * Bundles a list of order items with a Long total and a limited flag.
 */
package com.elvozo.app.nativeapp

data class NativeAccountOrders(
    val items: List<NativeAccountOrder>,
    val total: Long,
    val limited: Boolean
)
