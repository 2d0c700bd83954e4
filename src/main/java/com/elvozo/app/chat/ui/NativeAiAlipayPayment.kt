/*
 * Builds an Alipay order string from the session JSON and runs PayTask.payV2 on the IO dispatcher.
 * It returns the result map's resultStatus, or an empty string when that key is absent.
 */
package com.elvozo.app.chat.ui

import android.app.Activity

import com.alipay.sdk.app.PayTask

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object NativeAiAlipayPayment {
    @Throws(UnsupportedEncodingException::class)
    suspend fun launch(activity: Activity, session: JSONObject): String {
        val orderString = NativeAiAlipayProtocol.orderString(session)
        return withContext(Dispatchers.IO) {
            PayTask(activity).payV2(orderString, true)["resultStatus"].orEmpty()
        }
    }
}
