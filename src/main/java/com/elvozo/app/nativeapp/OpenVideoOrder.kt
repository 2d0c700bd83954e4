/*
 * Cancels any running poll, refreshes the order for the payment's jobId, then shows the
 * order-detail view.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.openVideoOrder(payment: JSONObject) {
    poll?.cancel()
    refreshVideoOrder(payment.getString("jobId"))
    jobView = "order-detail"
    render()
}
