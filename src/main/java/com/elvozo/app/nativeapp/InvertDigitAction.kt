/*
 * A zero-argument function bound to one activity. Invoking it calls that activity's invertDigit,
 * and the superclass records the method name and signature.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InvertDigitAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "invertDigit", "invertDigit()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).invertDigit()
}
