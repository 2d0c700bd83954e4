/*
 * Hands a file and its MIME type to NativeAudioAnalyzer for probing.
 */
package com.elvozo.app.nativeapp

import java.io.File

internal fun probeAudioFile(file: File, mime: String): NativeAudioProbe {
    return NativeAudioAnalyzer.analyze(file, mime)
}
