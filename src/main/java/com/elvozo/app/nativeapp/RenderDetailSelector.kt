/*
 * Wraps a call to renderDetailSelect as an (Int) -> Unit value, so it can be passed wherever a
 * selection callback is expected.
 */
package com.elvozo.app.nativeapp

import android.widget.LinearLayout

internal class RenderDetailSelector(
    private val content: LinearLayout,
    private val activity: NativeGroupBuyActivity,
    private val data: NativeGroupBuyDetail,
    private val item: NativeGroupBuyItem
) : (Int) -> Unit {
    /**
     * Every call reuses the four captured values; only selectedIndex changes between calls.
     */
    override fun invoke(selectedIndex: Int) = renderDetailSelect(content, activity, data, item, selectedIndex)
}
