/*
 * Supplies MarketingStudioColors.text on each call, read at call time.
 */
package com.elvozo.app.nativeapp

private object ConfirmPolicyDialogTextColor2 : () -> Int {
    override fun invoke(): Int = MarketingStudioColors.text
}
