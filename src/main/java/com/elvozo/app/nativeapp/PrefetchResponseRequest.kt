/*
 * Fetches one game's lottery history from the history API path.
 */
package com.elvozo.app.nativeapp

internal class PrefetchResponseRequest(private val activity: NativeDesktopTrendActivity, private val game: String) {
    suspend operator fun invoke(): NativeHttpResponse = NativeApiClient(activity).request("/api/lottery/history/$game")
}
