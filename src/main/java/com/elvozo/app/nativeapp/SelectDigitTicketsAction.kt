/*
 * A bound zero-argument function that opens ticket selection on its activity. It is the same
 * target as the other ticket-selection actions.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectDigitTicketsAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "openTicketSelection", "openTicketSelection()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).openTicketSelection()
}
