/*
 * Sorts marketing assets by ascending selectionOrder through compareValues, which treats null as
 * smaller than any value.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingAsset

class SelectionOrderComparator : Comparator<NativeMarketingAsset> {
    override fun compare(left: NativeMarketingAsset, right: NativeMarketingAsset) =
        compareValues(left.selectionOrder, right.selectionOrder)
}
