/*
 * Passes the exported file straight to saveGallery.
 */
package com.elvozo.app.nativeapp

import java.io.File

internal fun NativeMarketingVideoActivity.saveToGallery(exported: File) {
    saveGallery(exported)
}
