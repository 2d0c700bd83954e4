/*
 * Passes the QR image URI to decodeUri with the same 1024 argument as avatars.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

internal fun NativeDrawPosterActivity.loadQrSource(uri: Uri) = decodeUri(uri, 1024)
