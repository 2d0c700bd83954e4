/*
 * Holds one material slot's count bounds, optionality and accepted MIME types, without validating
 * them.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingMaterialSlot(
	val id: String,
	val label: String,
	val kind: String,
	val minCount: Int,
	val maxCount: Int,
	val optional: Boolean,
	val acceptedMimeTypes: List<String>,
	val helper: String,
)
