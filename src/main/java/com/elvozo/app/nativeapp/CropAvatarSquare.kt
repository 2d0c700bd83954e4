/*
 * Squares a decoded avatar bitmap by delegating to the activity's squareAvatar.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

internal fun NativeDrawPosterActivity.cropAvatarSquare(source: Bitmap) = squareAvatar(source)
