/*
 * No-argument action whose invocation calls the callbacks' onEditSource handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView32(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onEditSource()
    }
}
