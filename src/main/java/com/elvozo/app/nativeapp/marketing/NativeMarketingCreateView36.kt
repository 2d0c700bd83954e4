/*
 * No-argument action whose invocation calls the callbacks' onRewriteCopy handler.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView36(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onRewriteCopy()
    }
}
