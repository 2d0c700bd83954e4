/*
 * A function object that passes each picked game value to the activity's chooseGame.
 */
package com.elvozo.app.nativeapp

internal class NativeDesktopGraphicGamePicker(
    private val receiver: NativeDesktopGraphicActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.chooseGame(value)
    }
}
