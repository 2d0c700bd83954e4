/*
 * No-argument action that calls onRewriteCopy on the given callbacks when invoked.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingCreateView64_5(private val callbacks: NativeMarketingCreateCallbacks) : () -> Unit {
    override fun invoke() {
        callbacks.onRewriteCopy()
    }
}
