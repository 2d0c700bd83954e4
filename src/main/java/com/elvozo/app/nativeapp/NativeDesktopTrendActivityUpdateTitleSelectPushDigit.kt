/*
 * Adapts a digit callback to selectPushDigit on the activity.
 */
package com.elvozo.app.nativeapp

internal class NativeDesktopTrendActivityUpdateTitleSelectPushDigit(
    private val receiver: NativeDesktopTrendActivity,
) : (Int) -> Unit by { digit ->
    receiver.selectPushDigit(digit)
}
