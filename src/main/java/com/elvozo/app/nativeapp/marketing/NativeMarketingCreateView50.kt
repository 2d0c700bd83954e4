/*
 * No-argument action whose invocation calls the callbacks' onOpenProfiles handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView50(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenProfiles()
    }
}
