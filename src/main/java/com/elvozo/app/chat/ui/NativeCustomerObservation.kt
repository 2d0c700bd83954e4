/*
 * Value type pairing a keyed, typed value with its source; observedAt is nullable.
 */
package com.elvozo.app.chat.ui

data class NativeCustomerObservation(
    val key: String,
    val kind: String,
    val value: String,
    val source: NativeInsightSource,
    val observedAt: String?,
)
