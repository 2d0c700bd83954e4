/*
 * Holds a marketing template's settings for use outside the template itself. Instances are built
 * by from(), which copies each NativeMarketingTemplate property one to one. isStructured reports
 * whether the template has any structure to edit.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingTemplateContext(
    val id: String,
    val version: String,
    val title: String,
    val business: String,
    val durationSeconds: Int,
    val posterPath: String,
    val prompt: String,
    val editableFields: List<NativeMarketingEditableField> = emptyList(),
    val materialSlots: List<NativeMarketingMaterialSlot> = emptyList(),
    val personRequirement: NativeMarketingPersonRequirement? = null,
    val quota: NativeMarketingTemplateQuota? = null,
    val speechRate: Double? = null,
) {
    /**
     * True when there is at least one editable field, at least one material slot, or a person
     * requirement; a template with only a quota or speechRate set still counts as unstructured.
     */
    val isStructured: Boolean
        get() = editableFields.isNotEmpty() || materialSlots.isNotEmpty() || personRequirement != null

    companion object {
        fun from(template: NativeMarketingTemplate): NativeMarketingTemplateContext {
            // Arguments are passed by position, so they must follow the constructor's order;
            // swapping two String values such as title and business would still compile but store
            // them in the wrong fields.
            return NativeMarketingTemplateContext(
                template.id,
                template.version,
                template.title,
                template.business,
                template.durationSeconds,
                template.posterPath,
                template.prompt,
                template.editableFields,
                template.materialSlots,
                template.personRequirement,
                template.quota,
                template.speechRate,
            )
        }
    }
}
