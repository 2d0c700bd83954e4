/*
 * No-argument action whose invocation calls the callbacks' onRegenerateCopyFromText handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView64_13(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onRegenerateCopyFromText()
    }
}
