/*
 * Suspending extension that only calls load on NativeStoreApplyActivity.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeStoreApplyActivity.reloadAfterSubmit() {
    load()
}
