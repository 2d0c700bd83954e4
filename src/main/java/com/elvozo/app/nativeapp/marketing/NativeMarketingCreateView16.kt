/*
 * No-argument action that forwards each invocation to the callbacks' onOpenSettings handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView16(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenSettings()
    }
}
