/*
 * Puts assets with READY status ahead of all others; every non-READY status ties with the rest.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingAssetReadyFirstComparator : Comparator<NativeMarketingAsset> {
	override fun compare(a: NativeMarketingAsset, b: NativeMarketingAsset): Int = compareValues(
		if (a.status == NativeMarketingAssetStatus.READY) 0 else 1,
		if (b.status == NativeMarketingAssetStatus.READY) 0 else 1,
	)
}
