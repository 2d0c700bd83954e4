/*
 * Reloads payment orders with the flag false and no value, then redraws.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.reloadAllPaymentOrders() {
    loadPaymentOrders(false)
    render()
}
