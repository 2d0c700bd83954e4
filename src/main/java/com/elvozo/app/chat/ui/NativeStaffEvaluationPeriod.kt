/*
 * Holds a period's from and to bounds as strings, plus a seconds count.
 */
package com.elvozo.app.chat.ui

data class NativeStaffEvaluationPeriod(
    val from: String,
    val to: String,
    val seconds: Long
)
