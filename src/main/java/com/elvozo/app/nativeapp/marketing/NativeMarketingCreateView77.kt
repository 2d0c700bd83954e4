/*
 * Single-string action that passes each new output title value unchanged to onOutputTitleChanged.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView77(private val callbacks: NativeMarketingCreateCallbacks) : (String) -> Unit {
    override fun invoke(value: String) {
        callbacks.onOutputTitleChanged(value)
    }
}
