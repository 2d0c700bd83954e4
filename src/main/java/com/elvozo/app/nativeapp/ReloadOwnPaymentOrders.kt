/*
 * Reloads payment orders with the flag true, then redraws the activity.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.reloadOwnPaymentOrders() {
    loadPaymentOrders(true)
    render()
}
