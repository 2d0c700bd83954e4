/*
 * Suspending wrapper that only delegates to the activity's reconcile call.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.reconcileWorkbench() {
    reconcile()
}
