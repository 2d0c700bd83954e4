/*
 * Extension that passes bytes to the activity's decodeTicketProof and returns its nullable Bitmap
 * unchanged.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

fun NativeGroupBuyActivity.decodeTicketProofBitmap(bytes: ByteArray): Bitmap? {
  return decodeTicketProof(bytes)
}
