/*
 * A zero-argument function bound to one activity that runs clearCalculatorWorkspace when invoked.
 * The superclass carries the method name and signature.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearWorkspaceAction(activity: NativeCalculatorActivity) :
    FunctionReferenceImpl(0, activity, NativeCalculatorActivity::class.java, "clearCalculatorWorkspace", "clearCalculatorWorkspace()V", 0), () -> Any? {
    override fun invoke() =
        (this.receiver as NativeCalculatorActivity).clearCalculatorWorkspace()
}
