/*
 * Resumes a suspended coroutine from a string callback whose JSON envelope holds an ok flag and a
 * message that is either error text or the payload encoded as a JSON string.
 */
package com.elvozo.app.chat.ui

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

private class PaymentCommandResultHandler(
    private val continuation: CancellableContinuation<JSONObject>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        try {
            val wrapped = JSONObject(raw)
            if (!wrapped.optBoolean("ok")) {
                throw IllegalStateException(wrapped.optString("message", "支付请求失败"))
            }
            continuation.resume(JSONObject(wrapped.getString("message")))
        } catch (failure: Exception) {
            // Bad JSON in either layer also ends here as a failure.
            continuation.resumeWithException(failure)
        }
    }
}
