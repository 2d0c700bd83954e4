/*
 * Adapts the activity's game selection into a plain string callback.
 */
package com.elvozo.app.nativeapp

internal class GamePickerCallback(private val receiver: NativeDesktopTrendActivity) :
    (String) -> Unit {
    override fun invoke(game: String) {
        receiver.chooseGame(game)
    }
}
