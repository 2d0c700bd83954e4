/*
 * Holds the colors, stroke width, font size and background shape for new drawings. normalized()
 * clamps width to 1 to 8 and font to 10 to 36, and replaces any unlisted shape with "rounded".
 */
package com.elvozo.app.nativeapp

data class NativeTrendDrawingStyle(
    val color: Int = 0xFFCF3C46.toInt(),
    val widthDp: Float = 2f,
    val textColor: Int = 0xFFFFFFFF.toInt(),
    val backgroundColor: Int = 0xFFB51F36.toInt(),
    val fontSizeDp: Float = 14f,
    val backgroundShape: String = "rounded",
) {
    /**
     * For example, widthDp 12 becomes 8, and shape "oval" becomes "rounded".
     */
    fun normalized(): NativeTrendDrawingStyle =
        copy(
            widthDp = widthDp.coerceIn(1f, 8f),
            fontSizeDp = fontSizeDp.coerceIn(10f, 36f),
            backgroundShape = backgroundShape.takeIf { it in setOf("none", "rounded", "rectangle", "ellipse") }
                ?: "rounded",
        )
}
