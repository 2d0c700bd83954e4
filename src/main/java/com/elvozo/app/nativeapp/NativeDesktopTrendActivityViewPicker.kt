/*
 * Adapts a view-name callback to chooseView on the activity.
 */
package com.elvozo.app.nativeapp

internal class NativeDesktopTrendActivityViewPicker(
    private val receiver: NativeDesktopTrendActivity,
) : (String) -> Unit by { nextView ->
    receiver.chooseView(nextView)
}
