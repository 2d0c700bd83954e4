/*
 * Describes one admin form field: its key, label, value, input kind, whether it is required,
 * options, numeric bounds and length limit.
 */
package com.elvozo.app.nativeapp.admin

internal data class AdminField(
    val key: String,
    val label: String,
    val value: Any? = "",
    val kind: AdminKind = AdminKind.TEXT,
    val required: Boolean = false,
    val options: List<Pair<String, String>> = emptyList(),
    val min: Long? = null,
    val max: Long? = null,
    val maxLength: Int = 2000
)
