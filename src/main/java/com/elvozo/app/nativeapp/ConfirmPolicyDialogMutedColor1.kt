/*
 * Returns MarketingStudioColors.muted whenever invoked, as a parameterless Int function.
 */
package com.elvozo.app.nativeapp

private object ConfirmPolicyDialogMutedColor1 : () -> Int {
    override fun invoke(): Int = MarketingStudioColors.muted
}
