/*
 * Carries a refund record's order number, status and reason as plain strings.
 */
package com.elvozo.app.nativeapp

data class MembershipRefundRow(
    val orderNo: String,
    val status: String,
    val reason: String,
)
