/*
 * Parses the response into draw rows, passing Int.MAX_VALUE as the history limit.
 */
package com.elvozo.app.nativeapp

internal class NativeDesktopGraphicLoaded(
    private val response: NativeHttpResponse
) {
    fun load(): List<NativeDrawRow> = NativeLotteryData.history(response, Int.MAX_VALUE)
}
