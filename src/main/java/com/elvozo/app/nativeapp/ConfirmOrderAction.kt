/*
 * Sends a POST that applies an order action (confirm, reject or any other) to one group-buy order,
 * then reacts only if the task token is still current. On success it shows a toast and reloads the
 * item detail. API errors also open the funding-rejection view, and other errors only show their
 * message.
 */
package com.elvozo.app.nativeapp

import android.widget.Toast
import org.json.JSONObject

internal class ConfirmOrderAction(
    private val activity: NativeGroupBuyActivity,
    private val item: NativeGroupBuyItem,
    private val order: NativeGroupBuyOrder,
    private val action: String,
    private val token: NativeTaskSession.Token,
) {
    suspend fun run() {
        try {
            activity.api.request(
                "/api/business/group-buys/${item.id}/orders/${order.id}/$action",
                "POST",
                JSONObject(),
            )
            // A stale token means newer work owns the screen, so the result is dropped instead of
            // overwriting it.
            if (!activity.taskSession.isCurrent(token)) return
            Toast.makeText(
                activity,
                "订单已${if (action == "confirm") "确认" else if (action == "reject") "拒绝" else "取消"}",
                Toast.LENGTH_SHORT,
            ).show()
            // The flag passed to the reload is true only for a confirmation.
            activity.loadDetail(item.id, action == "confirm")
        } catch (error: NativeApiException) {
            if (activity.taskSession.isCurrent(token)) {
                Toast.makeText(activity, error.error.message, Toast.LENGTH_LONG).show()
                activity.showFundingRejection(item, error.error.message)
            }
        } catch (error: Exception) {
            if (activity.taskSession.isCurrent(token)) {
                Toast.makeText(activity, error.message ?: "订单操作失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
