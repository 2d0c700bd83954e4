/*
 * Reads a dictation file wholly into memory as one byte array.
 */
package com.elvozo.app.nativeapp

import java.io.File
import kotlin.io.readBytes

private suspend fun readDictationBytes(file: File): ByteArray = file.readBytes()
