/*
 * Turns a cover file into a JPEG data URI with unwrapped Base64.
 */
package com.elvozo.app.chat.data

import android.util.Base64

import java.io.File

internal suspend fun encodeCoverData(cover: File): String =
    "data:image/jpeg;base64," +
        Base64.encodeToString(cover.readBytes(), Base64.NO_WRAP)
