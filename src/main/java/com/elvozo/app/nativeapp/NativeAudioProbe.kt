/*
 * Holds the result of decoding a recording: MIME type, duration, file size and peak sample.
 */
package com.elvozo.app.nativeapp

internal data class NativeAudioProbe(
    val mime: String,
    val durationMs: Long,
    val bytes: Long,
    val peakAmplitude: Int,
)
