/*
 * Loads payment orders first, then switches the job view to orders and redraws.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.renderLegacyOrders() {
    loadPaymentOrders(false)
    jobView = "orders"
    render()
}
