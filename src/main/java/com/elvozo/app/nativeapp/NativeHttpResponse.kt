/*
 * One reply of NativeApiClient.request: the HTTP status, the raw body text and that text parsed
 * as a JSONObject or JSONArray (null for a blank body). Parsers also wrap JSON fetched elsewhere
 * in one, with status 200.
 */
package com.elvozo.app.nativeapp

data class NativeHttpResponse(
    val statusCode: Int,
    val body: String,
    val json: Any?,
) {
    /** The same status under the name NativePromotionData reads. */
    val status: Int get() = statusCode
}
