/*
 * The defaults are a centered focal point, zoom 1, brightness 1.10 and lift 6.
 */
package com.elvozo.app.nativeapp.marketing

internal data class NativeMarketingPosterPresentation(
    val focalX: Float = 0.5f,
    val focalY: Float = 0.5f,
    val zoom: Float = 1f,
    val brightness: Float = 1.10f,
    val lift: Float = 6f,
)
