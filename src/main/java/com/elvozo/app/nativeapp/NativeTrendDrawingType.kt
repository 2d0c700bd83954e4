/*
 * Defines string identifiers for drawing tools. isDrawable accepts every constant except SELECT,
 * and the codec uses it to drop stored entries of any other type.
 */
package com.elvozo.app.nativeapp

object NativeTrendDrawingType {
    const val SELECT = "select"
    const val LINE = "line"
    const val DASH = "dash"
    const val ARROW = "arrow"
    const val RECTANGLE = "rectangle"
    const val ELLIPSE = "ellipse"
    const val FREEHAND = "freehand"
    const val POLYLINE = "polyline"
    const val TEXT = "text"

    fun isDrawable(type: String): Boolean = type in setOf(
        LINE,
        DASH,
        ARROW,
        RECTANGLE,
        ELLIPSE,
        FREEHAND,
        POLYLINE,
        TEXT,
    )
}
