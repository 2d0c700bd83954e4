/*
 * No-argument action that calls onOpenSettings on the callbacks when invoked.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView51(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenSettings()
    }
}
