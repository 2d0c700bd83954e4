/*
 * Describes one chart drawing as a kind tag, its anchor points, optional text, and style settings
 * with defaults.
 */
package com.elvozo.app.nativeapp

/**
 * Default colors are opaque packed ARGB values; toInt() is needed because these hex literals
 * exceed Int and are typed Long.
 */
data class NativeTrendDrawing(
    val id: Long,
    val type: String,
    val points: List<NativeTrendDrawingPoint>,
    val text: String = "",
    val color: Int = 0xFFCF3C46.toInt(),
    val widthDp: Float = 2f,
    val textColor: Int = 0xFFFFFFFF.toInt(),
    val backgroundColor: Int = 0xFFB51F36.toInt(),
    val fontSizeDp: Float = 14f,
    val backgroundShape: String = "rounded",
)
