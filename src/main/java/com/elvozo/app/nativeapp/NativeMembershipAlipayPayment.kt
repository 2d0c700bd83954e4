/*
 * Hands a membership order's Alipay payment data (orderString from the server's pay step) to the
 * Alipay SDK's PayTask and returns the SDK's resultStatus ("9000" paid, "8000" processing, "6001"
 * cancelled, others failed), or an empty string when the SDK gives none. The caller still waits for
 * the server to confirm payment; this answer alone never opens a membership.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NativeMembershipAlipayPayment {
    suspend fun launch(activity: Activity, payment: JSONObject): String {
        val orderString = payment.optString("orderString").ifBlank { throw IllegalStateException("服务端未返回支付宝支付参数") }
        // PayTask blocks until Alipay answers, so it runs off the main thread.
        return withContext(Dispatchers.IO) { PayTask(activity).payV2(orderString, true)["resultStatus"].orEmpty() }
    }
}
