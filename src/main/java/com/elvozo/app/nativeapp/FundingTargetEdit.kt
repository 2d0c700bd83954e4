/*
 * Saves a group buy's planned funding amount with a PATCH request. On success it closes the ledger
 * dialog and reloads the detail. On failure it re-enables the action view and shows red feedback.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.TextView
import com.elvozo.app.theme.appTextColor
import org.json.JSONObject

internal class FundingTargetEdit(
    private val activity: NativeGroupBuyActivity,
    private val item: NativeGroupBuyItem,
    private val target: Double?,
    private val action: View,
    private val feedback: TextView,
    ) {
    suspend fun run() {
        try {
            activity.api.request(
                "/api/business/group-buys/${item.id}/funding-target",
                "PATCH",
                JSONObject().put("fundingTargetAmount", target ?: JSONObject.NULL),
            )
            activity.ledgerActionDialog?.dismiss()
            activity.loadDetail(item.id)
        } catch (error: Exception) {
            // The action view is re-enabled only here. On success, the dialog that holds it is
            // dismissed instead.
            action.isEnabled = true
            feedback.text = if (error is NativeApiException) {
                error.error.message
            } else {
                error.message ?: "计划金额保存失败"
            }
            feedback.appTextColor { NativeGroupBuyActivity.COLOR_ERROR }
        }
    }
}
