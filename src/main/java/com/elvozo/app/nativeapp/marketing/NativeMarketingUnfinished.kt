/*
 * Holds one unfinished task's title, reason, refund and reusability flag.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingUnfinished(
    val taskId: String,
    val title: String,
    val reason: String,
    val refund: String,
    val reusable: Boolean,
)
