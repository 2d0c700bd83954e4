/*
 * Holds all the inputs of one marketing request as an immutable value, so data-class equality and
 * copy apply and any edit means copying with new fields.
 */
package com.elvozo.app.nativeapp

internal data class NativeMarketingDraft(
    val title: String,
    val instruction: String,
    val contentPurpose: String,
    val productionMode: String,
    val durationSeconds: Int,
    val targetPlatforms: List<String>,
    val selectedAssetIds: List<String>,
    val mustShowText: String,
    val preserveOriginalSpeech: Boolean,
    val referenceUrl: String,
    val referenceRightsConfirmed: Boolean,
    val containsVisualReference: Boolean,
    val noRealPersonReferenceConfirmed: Boolean,
    val maxAmount: Double
)
