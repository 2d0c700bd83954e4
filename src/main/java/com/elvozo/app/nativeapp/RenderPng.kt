/*
 * Encodes a bitmap as PNG into an in-memory buffer and returns its bytes.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

private fun renderPng(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); out.toByteArray() }
