/*
 * Orders voice cards so that those whose status is neither REJECTED nor FAILED,
 * case-insensitively, come first.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource

private class VoiceCardStatusComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so true sorts before false. Every element must be an IndexedValue of
     * a profile resource.
     */
    override fun compare(a: T, b: T): Int = compareValues(!(b as IndexedValue<NativeMarketingProfileResource>).value.rawStatus.equals("REJECTED", true) && !b.value.rawStatus.equals("FAILED", true), !(a as IndexedValue<NativeMarketingProfileResource>).value.rawStatus.equals("REJECTED", true) && !a.value.rawStatus.equals("FAILED", true))
}
