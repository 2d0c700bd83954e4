/*
 * Filters the music library list as the user types, matching title or category label
 * case-insensitively and refilling the adapter.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter

import com.elvozo.app.nativeapp.marketing.NativeMarketingBgmTrack

import kotlin.jvm.internal.Ref

internal class BgmLibraryFilterWatcher(
    private val filtered: Ref.ObjectRef<List<NativeMarketingBgmTrack>>,
    private val catalog: List<NativeMarketingBgmTrack>,
    private val adapter: ArrayAdapter<String>,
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
        // The query is trimmed, and null or whitespace-only text shows the full catalog.
        val query = s?.toString()?.trim().orEmpty()
        filtered.element = if (query.isBlank()) {
            catalog
        } else {
            catalog.filter { track ->
                track.title.contains(query, ignoreCase = true) ||
                    track.categoryLabel.contains(query, ignoreCase = true)
            }
        }
        // Rebuilt from the new list so that rows stay aligned with filtered.element by index.
        adapter.clear()
        adapter.addAll(bgmLibraryLabels(filtered.element))
        adapter.notifyDataSetChanged()
    }
}
