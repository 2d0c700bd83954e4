/*
 * Forwards a zero-argument call to the bound activity's openDigitKline. The receiver is cast back
 * from the function reference's stored receiver.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenDigitKlineAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "openDigitKline", "openDigitKline()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).openDigitKline()
}
