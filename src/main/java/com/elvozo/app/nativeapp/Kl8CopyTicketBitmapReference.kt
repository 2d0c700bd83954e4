/*
 * Function value that passes a source and target string straight to the activity's
 * copyTicketBitmap.
 */
package com.elvozo.app.nativeapp

internal class Kl8CopyTicketBitmapReference(
    private val activity: NativeCalculatorActivity
) : ((String, String) -> Unit) {
    override fun invoke(source: String, target: String) {
        activity.copyTicketBitmap(source, target)
    }
}
