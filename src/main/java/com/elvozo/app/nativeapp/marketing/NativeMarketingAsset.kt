/*
 * Immutable record for one marketing media asset: identity, preview and source paths, processing
 * status, selection order, and rights and consent flags; most fields default to empty, false or
 * UNKNOWN.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingAsset(
    val id: String,
    val name: String,
    val kind: String,
    val previewPath: String,
    val selected: Boolean,
    val statusLabel: String = "",
    val mimeType: String = "",
    val status: NativeMarketingAssetStatus = NativeMarketingAssetStatus.UNKNOWN,
    val selectionOrder: Int? = null,
    val analysisSummary: String = "",
    val errorMessage: String = "",
    val rightsConfirmed: Boolean = false,
    val thirdPartyFace: String = "UNKNOWN",
    val thirdPartyConsent: Boolean = false,
    val sourcePath: String = "",
    val durationSeconds: Double = 0.0,
    val storageStatus: String = "",
    val createdAt: String = ""
)
