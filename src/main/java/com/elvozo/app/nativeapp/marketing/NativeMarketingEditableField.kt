package com.elvozo.app.nativeapp.marketing

/** A text slot a template lets the user fill in (headline, offer lines …). */
data class NativeMarketingEditableField(
    val id: String,
    val label: String,
    val type: NativeMarketingEditableFieldType,
    val required: Boolean,
    val maxLength: Int,
    val defaultValue: String,
    val placeholder: String,
    val helperText: String,
    val rows: Int,
    val minLength: Int,
) {
    /** The longest value the field keeps: maxLength per row, at least one row. */
    fun valueLimit(): Int = maxLength * rows.coerceAtLeast(1)
}
