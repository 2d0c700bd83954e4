/*
 * Compares exactly as the selectionOrder comparator does: the wrapped comparator first, then
 * ascending selectionOrder.
 */
package com.elvozo.app.nativeapp.marketing

/** 在已有排序之后按被选中的顺序比较的二级比较器。 */
internal class NativeMarketingAssetSelectionOrderTieComparator(
	private val thisBy: Comparator<NativeMarketingAsset>,
) : Comparator<NativeMarketingAsset> {
	/** 先保留原有优先级，再比较被选中的顺序。 */
	override fun compare(a: NativeMarketingAsset, b: NativeMarketingAsset): Int {
		val previousCompare = thisBy.compare(a, b)
		if (previousCompare != 0) return previousCompare
		// Example: orders 2 and null give 2 first, since null is read as Int.MAX_VALUE.
		return compareValues(a.selectionOrder ?: Int.MAX_VALUE, b.selectionOrder ?: Int.MAX_VALUE)
	}
}
