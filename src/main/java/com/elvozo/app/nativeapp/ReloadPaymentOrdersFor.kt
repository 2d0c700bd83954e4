/*
 * Reloads payment orders with the flag false, passing value through, then redraws.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.reloadPaymentOrdersFor(value: String) {
    loadPaymentOrders(false,value)
    render()
}
