/*
 * Holds one marketing template's display data, media paths and optional structure, and builds the
 * starting values of its editable fields from restored values, cutting each to that field's limit.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingTemplate(
    val id: String,
    val version: String,
    val title: String,
    val business: String,
    val style: String,
    val summary: String,
    val durationSeconds: Int,
    val categoryId: String,
    val categoryLabel: String,
    val hot: Boolean,
    val posterPath: String,
    val videoPath: String,
    val materialHint: String,
    val prompt: String,
    val sceneId: String,
    val editableFields: List<NativeMarketingEditableField> = emptyList(),
    val materialSlots: List<NativeMarketingMaterialSlot> = emptyList(),
    val personRequirement: NativeMarketingPersonRequirement? = null,
    val quota: NativeMarketingTemplateQuota? = null,
    val speechRate: Double? = null,
) {
    /**
     * True when the template has an editable field, a material slot or a person requirement; a
     * plain template has none of these.
     */
    val isStructured: Boolean
        get() = editableFields.isNotEmpty() || materialSlots.isNotEmpty() || personRequirement != null

    // A restored blank value is kept as empty; the field default applies only when nothing was restored.
    fun editableValues(restored: Map<String, String> = emptyMap()): Map<String, String> =
        editableFields.associate { field ->
            field.id to restored[field.id]?.take(field.valueLimit())
                .orEmpty()
                .ifBlank { if (restored.containsKey(field.id)) "" else field.defaultValue }
        }
}
