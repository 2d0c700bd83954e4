/*
 * No-argument action whose invocation calls the callbacks' onOpenAssets handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView49(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenAssets()
    }
}
