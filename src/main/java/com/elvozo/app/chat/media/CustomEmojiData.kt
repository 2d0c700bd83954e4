/*
 * Rules for the custom emoji library: which image formats it keeps (sniffed from the file's first
 * bytes), the order of its items, a move within that order, the size limits of an image, and a
 * size-capped copy.
 */
package com.elvozo.app.chat.media

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object CustomEmojiData {
    enum class Format(val mime: String, val extension: String) {
        PNG("image/png", "png"),
        JPEG("image/jpeg", "jpg"),
        GIF("image/gif", "gif"),
        WEBP("image/webp", "webp"),
    }

    const val MAX_BYTES = 10L * 1024L * 1024L
    const val MAX_EDGE = 4096
    const val MAX_PIXELS = 16_777_216L

    /** The format whose signature starts [header], or null for anything else. */
    fun format(header: ByteArray): Format? {
        fun at(offset: Int, vararg bytes: Int) = header.size >= offset + bytes.size &&
            bytes.indices.all { header[offset + it] == bytes[it].toByte() }
        return when {
            at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> Format.PNG
            at(0, 0xFF, 0xD8, 0xFF) -> Format.JPEG
            at(0, 0x47, 0x49, 0x46, 0x38) -> Format.GIF
            at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> Format.WEBP
            else -> null
        }
    }

    /** [names] in the saved [order]; names the order does not know follow, in their given order. */
    fun ordered(names: List<String>, order: List<String>): List<String> {
        val known = order.distinct().filter { it in names }
        return known + names.filter { it !in known }
    }

    /** [names] with [name] moved [delta] places, kept inside the list. */
    fun moved(names: List<String>, name: String, delta: Int): List<String> {
        val from = names.indexOf(name)
        require(from >= 0) { "表情不存在" }
        val to = (from + delta).coerceIn(0, names.lastIndex)
        return names.toMutableList().apply { add(to, removeAt(from)) }
    }

    fun requireDimensions(width: Int, height: Int) {
        require(width > 0 && height > 0 && width <= MAX_EDGE && height <= MAX_EDGE &&
            width.toLong() * height <= MAX_PIXELS) { "图片尺寸不受支持" }
    }

    /** Copies at most [MAX_BYTES]; a longer or empty input throws. Returns the bytes copied. */
    fun copyBounded(input: InputStream, output: OutputStream, limit: Long = MAX_BYTES): Long {
        val buffer = ByteArray(65536)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            if (total > limit) throw IOException("图片超过大小上限")
            output.write(buffer, 0, read)
        }
        if (total == 0L) throw IOException("图片文件为空")
        return total
    }
}
