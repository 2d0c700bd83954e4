/*
 * A function object that passes each picked view value to the activity's chooseView.
 */
package com.elvozo.app.nativeapp

internal class NativeDesktopGraphicViewPicker(
    private val receiver: NativeDesktopGraphicActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.chooseView(value)
    }
}
