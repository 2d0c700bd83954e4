/*
 * Wraps the activity's copyDigitResult as a zero-argument function. Each invoke casts the bound
 * receiver back and calls that method.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CopyDigitResultAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "copyDigitResult", "copyDigitResult()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).copyDigitResult()
}
