/*
 * Returns MarketingStudioColors.text whenever invoked, as a parameterless Int function.
 */
package com.elvozo.app.nativeapp

private object ConfirmPolicyDialogTextColor1 : () -> Int {
    override fun invoke(): Int = MarketingStudioColors.text
}
