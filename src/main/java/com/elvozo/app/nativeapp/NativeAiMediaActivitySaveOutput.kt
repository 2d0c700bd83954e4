/*
 * Saves an output file to the gallery through saveGallery.
 */
package com.elvozo.app.nativeapp

import java.io.File

private fun NativeAiMediaActivity.saveOutput(file: File) {
    saveGallery(file)
}
