/*
 * Suspending extension that only calls load on NativeStoreApplyActivity.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeStoreApplyActivity.reloadAfterSubmit() {
    load()
}
