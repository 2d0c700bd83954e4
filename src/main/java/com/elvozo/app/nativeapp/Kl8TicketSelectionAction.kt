/*
 * A zero-argument function bound to one activity whose invoke opens that activity's ticket
 * selection. It records the method's name and signature.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class Kl8TicketSelectionAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "openTicketSelection", "openTicketSelection()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).openTicketSelection()
}
