/*
 * Decodes a binary reply's bytes into a Bitmap, or null if they are undecodable.
 */
package com.elvozo.app.nativeapp

import android.graphics.BitmapFactory

internal fun decodeReplyBitmap(reply: NativeBinaryResponse) = BitmapFactory.decodeByteArray(reply.bytes, 0, reply.bytes.size)
