/*
 * Holds one Ssq ticket's issue, multiple and numbers; structure is "dantuo" whenever redDan is
 * non-empty.
 */
package com.elvozo.app.nativeapp

data class NativeSsqTicket(
    val issue: String,
    val drawIssue: String,
    val multiple: Int,
    val reds: List<String>,
    val blues: List<String>,
    val redDan: List<String> = emptyList(),
    val redDrag: List<String> = emptyList()
) {
    val structure get() = if (redDan.isEmpty()) "multiple" else "dantuo"
}
