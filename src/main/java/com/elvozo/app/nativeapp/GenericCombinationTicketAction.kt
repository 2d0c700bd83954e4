/*
 * Calls openTicketSelection on the bound activity when invoked. Its block body returns Unit, just
 * like the expression-bodied actions.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GenericCombinationTicketAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "openTicketSelection", "openTicketSelection()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as NativeCalculatorActivity).openTicketSelection()
    }
}
