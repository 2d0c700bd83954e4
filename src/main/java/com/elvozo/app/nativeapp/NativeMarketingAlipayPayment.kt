package com.elvozo.app.nativeapp

import android.app.Activity

import com.alipay.sdk.app.PayTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object NativeMarketingAlipayPayment {
    suspend fun launch(activity: Activity, session: JSONObject): String {
        val orderString = NativeMarketingAlipayProtocol.orderString(session)
        // Run the payment request on the IO dispatcher, outside the Main dispatcher.
        return withContext(Dispatchers.IO) { PayTask(activity).payV2(orderString, true)["resultStatus"].orEmpty() }
    }
}
