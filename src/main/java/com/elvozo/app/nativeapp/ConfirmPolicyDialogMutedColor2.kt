/*
 * Supplies MarketingStudioColors.muted on each call, read at call time.
 */
package com.elvozo.app.nativeapp

private object ConfirmPolicyDialogMutedColor2 : () -> Int {
    override fun invoke(): Int = MarketingStudioColors.muted
}
