/*
 * Computes display sizes for chat media. bubble derives a bounding box from the viewport and
 * density, and fit scales the media into it keeping the aspect ratio. videoDuration formats a
 * length in seconds as a clock string.
 */
package com.elvozo.app.chat.media

import kotlin.math.max
import kotlin.math.roundToInt

internal object ChatMediaSize {
    fun fit(width: Int, height: Int, availableWidth: Int, availableHeight: Int): Pair<Int, Int> {
        require(width > 0 && height > 0 && availableWidth > 0 && availableHeight > 0)
        // The smaller ratio keeps both sides inside the box and may enlarge the image. For
        // example, 100x50 into 300x300 gives a scale of 3 and a size of 300x150.
        val scale = minOf(availableWidth / width.toDouble(), availableHeight / height.toDouble())
        return max(1, (width * scale).roundToInt()) to max(1, (height * scale).roundToInt())
    }

    /** Caps the bubble at 200dp / 56% of the viewport width and 240dp / 38% of the viewport height. */
    fun bubble(width: Int, height: Int, viewportWidth: Int, viewportHeight: Int, density: Float): Pair<Int, Int> {
        require(viewportWidth > 0 && viewportHeight > 0 && density > 0f && density.isFinite())
        val maxWidth = minOf(
            (200 * density).roundToInt(),
            (viewportWidth * 0.56).toInt(),
            viewportWidth - (88 * density).roundToInt(),
        ).coerceAtLeast(1)
        val maxHeight = minOf((240 * density).roundToInt(), (viewportHeight * 0.38).toInt()).coerceAtLeast(1)
        return fit(width, height, maxWidth, maxHeight)
    }

    fun videoDuration(seconds: Int): String = when {
        seconds <= 0 -> ""
        // For example, 125 gives "2:05" and 3725 gives "1:02:05", while zero or a negative value
        // gives an empty string.
        seconds < 3600 -> "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
        else -> "${seconds / 3600}:${(seconds / 60 % 60).toString().padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"
    }
}
