/*
 * Puts assets with a selectionOrder ahead of those without; Boolean false sorts first, so null
 * goes last.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingAssetSelectionNullLastComparator : Comparator<NativeMarketingAsset> {
	override fun compare(a: NativeMarketingAsset, b: NativeMarketingAsset): Int = compareValues(
		a.selectionOrder == null,
		b.selectionOrder == null,
	)
}
