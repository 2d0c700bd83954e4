/*
 * Breaks ties left by the wrapped comparator using createdAt, compared as strings.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingAssetCreatedAtComparator(
	private val thisBy: Comparator<NativeMarketingAsset>,
) : Comparator<NativeMarketingAsset> {
	override fun compare(a: NativeMarketingAsset, b: NativeMarketingAsset): Int {
		val previousCompare = thisBy.compare(a, b)
		// A nonzero result passes through unchanged; dates compare lexically, so only timestamps
		// in the same format order by time.
		if (previousCompare != 0) return previousCompare
		// 创建时间为空的素材排在最后
		return compareValues(a.createdAt.ifBlank { "9999-12-31T23:59:59Z" }, b.createdAt.ifBlank { "9999-12-31T23:59:59Z" })
	}
}
