/*
 * Saves an output file to the gallery through saveGallery.
 */
package com.elvozo.app.nativeapp

import java.io.File

internal fun NativeAiMediaActivity.saveOutput(file: File) {
    saveGallery(file)
}
