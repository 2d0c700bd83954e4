/*
 * Defers an action until the body's next global layout, and skips it if the activity has since
 * swapped its body or moved to a newer render revision.
 */
package com.elvozo.app.nativeapp

import android.view.ViewTreeObserver
import android.widget.LinearLayout

internal class NativeCalculatorActivityAfterBodyLayoutListener(
    private val layoutBody: LinearLayout,
    private val activity: NativeCalculatorActivity,
    private val revision: Int,
    private val action: () -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregisters first, so the action fires at most once.
        layoutBody.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (activity.body === layoutBody && revision == activity.renderRevision) {
            action()
        }
    }
}
