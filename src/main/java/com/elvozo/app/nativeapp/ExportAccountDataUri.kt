/*
 * Passes the account export bytes to ShareFileProvider under a fixed JSON file name and returns
 * its Uri.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import com.elvozo.app.ShareFileProvider

internal fun NativeAccountActivity.exportAccountDataUri(bytes: ByteArray): Uri =
    ShareFileProvider.writeShareFile(this, bytes, "caiba-account-export.json")
