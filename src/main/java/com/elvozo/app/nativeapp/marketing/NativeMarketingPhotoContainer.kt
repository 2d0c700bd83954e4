/*
 * sniff tests binary signatures in a fixed order: ftyp brands, TIFF, JPEG, PNG, GIF, BMP and WebP.
 * Only after all of these fail does it decode the bytes as UTF-8 text to look for SVG. The first
 * match wins and its short extension string is returned.
 */
package com.elvozo.app.nativeapp.marketing

/**
 * 按文件头魔数识别照片的实际容器格式，无法识别时返回 null。
 */
internal object NativeMarketingPhotoContainer {
    private val HEIF_BRANDS = setOf("heic", "heix", "hevc", "hevx", "heim", "heis", "hevm", "hevs", "mif1", "msf1")
    private val AVIF_BRANDS = setOf("avif", "avis")

    fun sniff(head: ByteArray, length: Int = head.size): String? {
        // length is clamped into the array, so a negative or oversized read count cannot index
        // past the buffer; every check below uses size, not head.size.
        val size = length.coerceIn(0, head.size)

        // An ftyp box at offset 4 with an unlisted brand returns null immediately instead of
        // falling through to the later signatures.
        if (size >= 12 && ascii(head, 4, 4) == "ftyp") {
            val brand = ascii(head, 8, 4).lowercase()
            return when {
                HEIF_BRANDS.contains(brand) -> "heic"
                AVIF_BRANDS.contains(brand) -> "avif"
                else -> null
            }
        }
        if (size >= 4 &&
            (
                (head[0] == 'I'.code.toByte() && head[1] == 'I'.code.toByte() && head[2] == 42.toByte() && head[3] == 0.toByte()) ||
                    (head[0] == 'M'.code.toByte() && head[1] == 'M'.code.toByte() && head[2] == 0.toByte() && head[3] == 42.toByte())
                )
        ) {
            return "tif"
        }
        if (size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte()) return "jpg"
        // At least eight bytes must be present, but only the first four are compared.
        if (size >= 8 &&
            head[0] == 0x89.toByte() &&
            head[1] == 'P'.code.toByte() &&
            head[2] == 'N'.code.toByte() &&
            head[3] == 'G'.code.toByte()
        ) {
            return "png"
        }
        if (size >= 4 && ascii(head, 0, 4) == "GIF8") return "gif"
        if (size >= 2 && head[0] == 'B'.code.toByte() && head[1] == 'M'.code.toByte()) return "bmp"
        if (size >= 12 && ascii(head, 0, 4) == "RIFF" && ascii(head, 8, 4) == "WEBP") return "webp"

        // 其余格式都不匹配时，按文本判断是否为 SVG。
        val text = String(head, 0, size, Charsets.UTF_8).trimStart()
        // An XML prolog counts as SVG only if "<svg" occurs within the first size bytes.
        if (text.startsWith("<svg") || (text.startsWith("<?xml") && text.contains("<svg"))) return "svg"
        return null
    }

    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String =
        String(bytes, offset, length, Charsets.US_ASCII)
}
