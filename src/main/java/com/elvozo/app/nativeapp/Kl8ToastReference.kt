/*
 * Function value that shows a message through the activity's toast.
 */
package com.elvozo.app.nativeapp

internal class Kl8ToastReference(
    private val activity: NativeCalculatorActivity
) : ((String) -> Unit) {
    override fun invoke(message: String) {
        activity.toast(message)
    }
}
