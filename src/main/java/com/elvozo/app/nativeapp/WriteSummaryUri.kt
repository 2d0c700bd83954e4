/*
 * Writes the bytes under fileName through ShareFileProvider and returns the Uri it produces.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import com.elvozo.app.ShareFileProvider

internal fun NativeReconciliationActivity.writeSummaryUri(bytes: ByteArray, fileName: String): Uri =
    ShareFileProvider.writeShareFile(this, bytes, fileName)
