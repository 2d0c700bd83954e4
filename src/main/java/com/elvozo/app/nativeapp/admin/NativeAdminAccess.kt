/*
 * Stateless helpers for the admin screens: checking that a user JSON object is the expected
 * active, real system admin, turning a JSON array into a list of objects, and deciding whether a
 * failure should end the admin session. AdminAccessDenied, an HTTP 401 or an UNAUTHORIZED error
 * kind all count as expiry.
 */
package com.elvozo.app.nativeapp.admin

import com.elvozo.app.nativeapp.NativeApiException
import com.elvozo.app.nativeapp.NativeErrorKind
import org.json.JSONArray
import org.json.JSONObject

/** Admin access checks and list helpers. */
internal object NativeAdminAccess {
    /** Checks that the user is the expected, active, real system admin. */
    fun allowed(user: JSONObject, expectedId: Long): Boolean = expectedId > 0 &&
        user.optLong("id") == expectedId &&
        user.optString("role") == "system_admin" &&
        user.optString("status") == "active" &&
        user.optString("identityKind") == "real"

    /** Converts an optional JSON array to objects and rejects non-object entries. */
    fun objects(array: JSONArray?): List<JSONObject> = buildList {
        // A null array gives an empty list, because the range becomes 0 until 0.
        for (index in 0 until (array?.length() ?: 0)) {
            // An entry that is not an object, JSON null included, aborts the whole list with
            // IllegalStateException instead of being skipped.
            add(array?.optJSONObject(index) ?: error("后台列表数据格式错误"))
        }
    }

    /** Whether the error means the admin session has expired or access was denied. */
    fun isSessionExpired(error: Throwable): Boolean =
        error is AdminAccessDenied ||
        (error is NativeApiException &&
            (error.error.httpStatus == 401 ||
                error.error.kind == NativeErrorKind.UNAUTHORIZED))
}
