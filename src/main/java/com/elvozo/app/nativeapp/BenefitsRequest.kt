/*
 * Fetches the benefits path through the activity's api and returns the response.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.benefitsRequest(): NativeHttpResponse {
    return api.request("/api/business/account/benefits")
}
