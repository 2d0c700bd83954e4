/*
 * Fetches one game's history from the API with a fresh client per call.
 */
package com.elvozo.app.nativeapp

internal suspend fun loadHistoryResponse(activity: NativeDesktopGraphicActivity, requestedGame: String): NativeHttpResponse {
  val client = NativeApiClient(activity)
  return client.request("/api/lottery/history/$requestedGame")
}
