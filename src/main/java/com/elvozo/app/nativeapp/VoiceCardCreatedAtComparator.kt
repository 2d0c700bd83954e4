/*
 * A tie-breaker chained after another comparator: when that comparator reports equality, the card
 * with the later createdAt comes first, because b is compared against a.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource

private class VoiceCardCreatedAtComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as IndexedValue<NativeMarketingProfileResource>).value.createdAt, (a as IndexedValue<NativeMarketingProfileResource>).value.createdAt)
}
