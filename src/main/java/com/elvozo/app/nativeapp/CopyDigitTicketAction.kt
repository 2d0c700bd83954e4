/*
 * Wraps the activity's copyDigitTicket as a zero-argument function. Each invoke casts the bound
 * receiver and calls that method.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CopyDigitTicketAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "copyDigitTicket", "copyDigitTicket()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).copyDigitTicket()
}
