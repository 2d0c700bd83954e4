/*
 * Reads a summary file's whole content into one byte array.
 */
package com.elvozo.app.nativeapp

import java.io.File

internal fun readSummaryBytes(file: File): ByteArray = file.readBytes()
