/*
 * Produces the poster bitmap by asking posterView to render itself.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

internal fun NativeDrawPosterActivity.renderPoster(): Bitmap = posterView.renderBitmap()
