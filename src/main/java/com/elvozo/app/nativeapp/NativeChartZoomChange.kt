package com.elvozo.app.nativeapp

/**
 * One zoom step of a linked chart: the zoom, the plot fraction under the gesture focus, the source
 * index pinned there (null when none) and whether the gesture has ended.
 */
data class NativeChartZoomChange(
    val zoom: Float,
    val focusFraction: Float,
    val pinnedSourceIndex: Float?,
    val finished: Boolean,
)
