/*
 * Group-buy list with a total count and text fields; canCreate defaults to false.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyList(
    val groupBuys: List<NativeGroupBuyItem>,
    val total: Int,
    val scope: String,
    val notice: String,
    val merchantStatus: String,
    val canCreate: Boolean = false
)
