/*
 * Delegates decoding of a loaded history response to the trend data object.
 */
package com.elvozo.app.nativeapp

internal suspend fun decodeLoadedHistory(response: NativeHttpResponse, game: String): List<NativeDrawRow> =
    NativeDesktopTrendData.decodeHistory(response, game)
