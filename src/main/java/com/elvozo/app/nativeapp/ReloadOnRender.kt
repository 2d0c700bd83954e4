/*
 * Suspending wrapper whose whole body is one call to load.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeStoreApplyActivity.reloadOnRender() {
    load()
}
