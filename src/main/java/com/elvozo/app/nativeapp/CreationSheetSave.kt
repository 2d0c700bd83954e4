/*
 * Runs save and discards any exception it throws, including cancellation.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeProfessionalMarketingActivity.saveFromCreationSheet() {
    runCatching { save() }
}
