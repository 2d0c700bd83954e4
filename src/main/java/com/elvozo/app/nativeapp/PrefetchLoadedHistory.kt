/*
 * Decodes a fetched history response into draw rows for one game.
 */
package com.elvozo.app.nativeapp

internal class PrefetchLoadedHistory(private val response: NativeHttpResponse, private val game: String) {
    operator fun invoke(): List<NativeDrawRow> = NativeDesktopTrendData.decodeHistory(response, game)
}
