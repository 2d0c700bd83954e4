/*
 * Fetches the account-center path through the activity's api and returns the response.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.accountCenterRequest(): NativeHttpResponse {
    return api.request("/api/business/account/account-center")
}
