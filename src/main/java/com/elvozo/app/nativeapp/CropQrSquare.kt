/*
 * Squares a decoded QR bitmap by delegating to the activity's squareQr.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

internal fun NativeDrawPosterActivity.cropQrSquare(source: Bitmap) = squareQr(source)
