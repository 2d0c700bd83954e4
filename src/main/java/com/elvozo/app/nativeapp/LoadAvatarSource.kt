/*
 * Passes the avatar image URI to decodeUri with 1024 as its second argument.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

internal fun NativeDrawPosterActivity.loadAvatarSource(uri: Uri) = decodeUri(uri, 1024)
