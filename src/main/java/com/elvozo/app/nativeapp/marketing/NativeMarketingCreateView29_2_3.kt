/*
 * No-argument action whose invocation calls the callbacks' onPasteLink handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView29_2_3(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onPasteLink()
    }
}
