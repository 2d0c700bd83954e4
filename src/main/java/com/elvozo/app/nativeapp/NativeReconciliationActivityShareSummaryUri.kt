/*
 * Writes the export bytes through ShareFileProvider to a file named from the window's range and
 * extension, returning its Uri.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import com.elvozo.app.ShareFileProvider

internal fun NativeReconciliationActivity.buildSummaryUri(
    bytes: ByteArray,
    window: NativeReconciliationExportWindow,
    extension: String
): Uri = ShareFileProvider.writeShareFile(
    this,
    bytes,
    "reconciliation-${window.from}-${window.to}.$extension"
)
