/*
 * No-argument action that passes each invocation straight to the callbacks' onOpenSettings.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView69_2_1(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenSettings()
    }
}
