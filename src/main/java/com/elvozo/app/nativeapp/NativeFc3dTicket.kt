/*
 * Immutable value record grouping an issue, multiple and structure with digit strings; equality
 * compares all four fields.
 */
package com.elvozo.app.nativeapp

data class NativeFc3dTicket(
    val issue: String,
    val multiple: Int,
    val structure: String,
    val digits: List<String>,
)
