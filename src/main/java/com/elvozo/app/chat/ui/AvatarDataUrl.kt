/*
 * Encodes a file as a single-line base64 data URL, labelling any non-png extension as image/jpeg.
 */
package com.elvozo.app.chat.ui

import android.util.Base64
import java.io.File

internal fun avatarDataUrl(file: File): String { val mime = if (file.extension == "png") "image/png" else "image/jpeg"; return "data:$mime;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }
