/*
 * Reads a whole stream into memory and fails as soon as more than maxBytes have arrived.
 */
package com.elvozo.app.nativeapp

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal object NativeBoundedInput {
    fun read(input: InputStream, maxBytes: Int): ByteArray {
        require(maxBytes > 0) { "文件上限必须大于0" }
        val output = ByteArrayOutputStream(minOf(maxBytes, 65536))
        val buffer = ByteArray(16384)
        var total = 0L
        while (true) {
            // Asks for at most one byte beyond what remains, so an oversized stream is caught
            // without reading much further: with maxBytes 10 and 10 bytes already read, the next
            // read asks for 1.
            val maxRead = minOf(buffer.size.toLong(), maxBytes - total + 1).toInt()
            val read = input.read(buffer, 0, maxRead)
            if (read < 0) break
            if (read == 0) continue
            if (total + read > maxBytes) throw IllegalArgumentException("截图不能超过 8MB")
            output.write(buffer, 0, read)
            total += read
        }
        return output.toByteArray()
    }
}
