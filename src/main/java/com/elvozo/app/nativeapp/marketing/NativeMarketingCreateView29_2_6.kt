/*
 * No-argument action whose invocation calls the callbacks' onResetLink handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView29_2_6(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onResetLink()
    }
}
