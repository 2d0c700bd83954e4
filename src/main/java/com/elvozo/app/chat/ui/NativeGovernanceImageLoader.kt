/*
 * Downloads a governance image and turns an error response into ChatApiException. It then reads a
 * bounded byte array, validates the header-only decode, and returns a downsampled Bitmap. The use
 * block closes the response on every path.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.ChatFailureData
import org.json.JSONObject

internal fun NativeGovernanceActivity.loadNativeImage(path: String): Bitmap {
    governanceDownload(path).use { response ->
        if (!response.isSuccessful) {
            // Parsing the error body is best effort: a non-JSON or empty body gives a null payload
            // to parse.
            val payload = runCatching {
                response.body?.string().orEmpty().let(::JSONObject)
            }.getOrNull()
            val failure = ChatFailureData.parse(response.code, payload)
            throw ChatApiException(failure.code, response.code, failure.message)
        }
        val bytes = response.body?.byteStream()?.use {
            NativePrivateImageData.boundedBytes(
                it,
                5242880,
            )
        } ?: error("图片不可读取")
        // This pass only reads the bounds. It reports type and size without allocating pixels, so
        // validation happens before the full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        NativePrivateImageData.validate(
            bounds.outMimeType.orEmpty(),
            bytes.size,
            bounds.outWidth,
            bounds.outHeight,
            5242880,
            20000000L,
        )
        // Downsample so the longer side ends up around 1600 px.
        val decode = BitmapFactory.Options().apply {
            // For 4000x3000, 4000/1600 gives a sample size of 2, which decodes to about 2000x1500.
            // Any image whose longer side is under 3200 px gets 1.
            inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1600)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode) ?: error("图片不可显示")
    }
}
