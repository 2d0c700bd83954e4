/*
 * Records the picker's search text and reruns track filtering using the current tab, category and
 * query holders.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher

import com.elvozo.app.nativeapp.marketing.NativeMarketingBgmTrack

import kotlin.jvm.internal.Ref

/**
 * Holds references rather than values, so each keystroke sees the latest tab and category.
 */
internal class BgmPickerQueryWatcher(
    private val query: Ref.ObjectRef<String>,
    private val tab: Ref.ObjectRef<String>,
    private val trackAdapter: NativeProfessionalMarketingActivity.BgmTrackAdapter,
    private val catalog: List<NativeMarketingBgmTrack>,
    private val selectedCategory: Ref.ObjectRef<String>,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Stored as typed, without trimming, before the refresh reads it.
        query.element = s?.toString().orEmpty()
        refreshTracks(tab, trackAdapter, catalog, selectedCategory, query)
    }
}
