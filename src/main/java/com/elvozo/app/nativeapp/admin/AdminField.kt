/*
 * Describes one admin form field: its key, label, value, input kind, whether it is required,
 * choices, numeric bounds and length limit.
 */
package com.elvozo.app.nativeapp.admin

internal data class AdminField(
    val key: String,
    val label: String,
    val value: Any? = "",
    val kind: AdminKind = AdminKind.TEXT,
    val required: Boolean = false,
    val choices: List<Pair<String, String>> = emptyList(),
    val min: Long? = null,
    val max: Long? = null,
    val length: Int = 2000
)
