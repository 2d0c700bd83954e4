/*
 * Opens the bound activity's ticket selection when invoked. It uses the same receiver cast and
 * method target as the other ticket-selection actions.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OfficialCombinationTicketAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "openTicketSelection", "openTicketSelection()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as NativeCalculatorActivity).openTicketSelection()
    }
}
