/*
 * Writes the square avatar as PNG to the avatar file for userId and returns compress's result.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import java.io.FileOutputStream

internal fun NativeDrawPosterActivity.saveAvatarSquare(square: Bitmap): Boolean =
    FileOutputStream(avatarFile(userId)).use { square.compress(Bitmap.CompressFormat.PNG, 100, it) }
