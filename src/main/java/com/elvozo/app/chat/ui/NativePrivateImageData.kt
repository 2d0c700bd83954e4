/*
 * Turns a picked image into a base64 data URL, and fetches a private image from the server as a
 * bitmap. Both paths read the bytes under a size cap, decode only the bounds to learn the MIME
 * type and dimensions, and check these through validate before the image is used. Both entry
 * points switch to Dispatchers.IO, so a coroutine on the main thread can call them.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.ChatFailureData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

object NativePrivateImageData {
    /**
     * Throws IllegalArgumentException at the first failing check. The pixel product is computed as
     * Long, so 10_000 × 10_000 cannot overflow Int.
     */
    fun validate(mime: String, bytes: Int, width: Int, height: Int, maxBytes: Int = 8_388_608, maxPixels: Long = 25_000_000) {
        require(mime in setOf("image/png", "image/jpeg")) { "请选择 PNG 或 JPEG 图片" }
        require(bytes in 1..maxBytes) { "图片超过允许大小" }
        require(width in 1..10_000 && height in 1..10_000 && width.toLong() * height <= maxPixels) { "图片尺寸超过允许范围" }
    }

    suspend fun selected(context: Context, uri: Uri, maxBytes: Int = 8_388_608, maxPixels: Long = 25_000_000): String = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { boundedBytes(it, maxBytes) } ?: error("图片无法读取")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode allocates no pixels. An unrecognised format leaves outMimeType null
        // and the size at -1, so orEmpty and validate reject it.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        validate(bounds.outMimeType.orEmpty(), bytes.size, bounds.outWidth, bounds.outHeight, maxBytes, maxPixels)
        "data:${bounds.outMimeType};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    suspend fun download(path: String): Bitmap = withContext(Dispatchers.IO) {
        // Only server-relative business paths are accepted, and this check runs before any network
        // call.
        require(path.startsWith("/api/business/")) { "私有图片地址不可用" }
        ChatGraph.api.download(path).use { response ->
            if (!response.isSuccessful) {
                // An empty or non-JSON error body turns into null, so parse then gets only the
                // HTTP code.
                val failure = ChatFailureData.parse(response.code, runCatching { JSONObject(response.body?.string() ?: "") }.getOrNull())
                throw ChatApiException(failure.code, response.code, failure.message)
            }
            val bytes = response.body?.byteStream()?.use { boundedBytes(it, 8_388_608) } ?: error("图片无法读取")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            validate(bounds.outMimeType.orEmpty(), bytes.size, bounds.outWidth, bounds.outHeight)
            // A 4000×3000 image gives 4000 / 1800 = 2, so it decodes at half size. A longest side
            // up to 3599 gives 1, which means full size.
            val sample = max(1, max(bounds.outWidth, bounds.outHeight) / 1800)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("图片无法显示")
        }
    }

    // Reads at most max + 1 bytes so an oversized stream is detected without loading it fully.
    internal fun boundedBytes(input: InputStream, max: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (output.size() <= max) {
            // A zero-length read writes nothing, and the loop reads again.
            val count = input.read(buffer, 0, min(buffer.size, max + 1 - output.size()))
            if (count < 0) break
            if (count != 0) output.write(buffer, 0, count)
        }
        require(output.size() <= max) { "图片超过允许大小" }
        return output.toByteArray()
    }
}
