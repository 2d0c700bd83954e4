/*
 * A bound zero-argument callable that forwards to the activity's toggleDigitRacing. Name and JVM
 * signature are kept as reference metadata.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleDigitRacingAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "toggleDigitRacing", "toggleDigitRacing()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).toggleDigitRacing()
}
