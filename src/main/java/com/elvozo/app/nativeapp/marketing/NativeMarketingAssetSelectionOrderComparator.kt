/*
 * Breaks ties left by the wrapped comparator using ascending selectionOrder.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingAssetSelectionOrderComparator(
	private val thisBy: Comparator<NativeMarketingAsset>,
) : Comparator<NativeMarketingAsset> {
	override fun compare(a: NativeMarketingAsset, b: NativeMarketingAsset): Int {
		val previousCompare = thisBy.compare(a, b)
		if (previousCompare != 0) return previousCompare
		// Null maps to Int.MAX_VALUE, so unselected assets go last and tie with any order equal to
		// Int.MAX_VALUE.
		return compareValues(a.selectionOrder ?: Int.MAX_VALUE, b.selectionOrder ?: Int.MAX_VALUE)
	}
}
