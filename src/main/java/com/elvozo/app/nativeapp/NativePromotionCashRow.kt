/*
 * One cash record: time, type and status as text, and the amount in cents.
 */
package com.elvozo.app.nativeapp

data class NativePromotionCashRow(val time: String, val type: String, val amountCents: Long, val status: String)
