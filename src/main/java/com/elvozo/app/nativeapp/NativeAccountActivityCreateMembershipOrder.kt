/*
 * Creates a membership order, asks the server for its payment data, hands that to the Alipay
 * launcher, then reports the outcome and reloads the screen. The order number is kept once known,
 * so any later failure can cancel that order. The paymentInFlight flag is always cleared at the
 * end.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.widget.Toast
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun NativeAccountActivity.createMembershipOrder(plan: MembershipPlan, months: Int, lotteryKey: String?, dialog: AlertDialog) {
        // Stays null until the server returns a non-blank order number, so a failure while
        // creating the order cancels nothing.
        var orderNo: String? = null
        try {
          val body = JSONObject()
            .put("productCode", plan.code)
            .put("months", months)
            .also { payload -> lotteryKey?.let { payload.put("lotteryKey", it) } }
          val orderResponse = api.request("/api/business/membership/orders", "POST", body)
          val createdOrder = payloadOf(orderResponse).optString("orderNo")
          if (createdOrder.isBlank()) throw IllegalStateException("服务端未返回会员订单号")
          orderNo = createdOrder
          val paymentResponse = api.request("/api/business/membership/orders/$createdOrder/pay", "POST", JSONObject().put("scene", "APP"))
          val paymentData = payloadOf(paymentResponse)
          dialog.dismiss()
          val resultStatus = NativeMembershipAlipayPayment.launch(this@createMembershipOrder, paymentData)
          // Alipay status 9000 or 8000: wait for the server to confirm the order; 6001: the user cancelled
          val acknowledged = resultStatus == "9000" || resultStatus == "8000"
          // If Alipay acknowledges payment but the server never confirms it, control falls to the
          // pending branch and the order stays open.
          val paid = if (acknowledged) awaitMembershipPaid(createdOrder) else false
          when {
            paid -> Toast.makeText(this@createMembershipOrder, "会员开通成功", Toast.LENGTH_LONG).show()
            resultStatus == "6001" -> {
              cancelMembershipOrder(createdOrder)
              Toast.makeText(this@createMembershipOrder, "已取消支付", Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(this@createMembershipOrder, "支付结果待确认（支付宝返回 ${resultStatus.ifBlank { "未知" }}），稍后刷新可查看", Toast.LENGTH_LONG).show()
          }
          load()
        } catch (error: NativeApiException) {
          dialog.dismiss()
          // Cancels only when an order exists. For example, a failed pay request after the order
          // was created cancels that order.
          orderNo?.let { cancelMembershipOrder(it) }
          Toast.makeText(this@createMembershipOrder, error.error.message, Toast.LENGTH_LONG).show()
          load()
        } catch (error: Exception) {
          if (error is CancellationException) throw error
          dialog.dismiss()
          orderNo?.let { cancelMembershipOrder(it) }
          Toast.makeText(this@createMembershipOrder, error.message ?: "会员开通失败，请稍后重试", Toast.LENGTH_LONG).show()
          load()
        } finally {
          // Runs after success and after every failure, so another payment can be started.
          paymentInFlight = false
        }
      }
