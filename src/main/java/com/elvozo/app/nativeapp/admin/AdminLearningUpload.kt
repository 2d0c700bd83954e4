/*
 * Uploads a local file as a learning-content media asset for a product, and can resume after a
 * failed attempt. A ticket is requested once and kept. Without a multipart section, the whole file
 * goes in one form POST. Otherwise each part is PUT to its own URL and its ETag is recorded in
 * completed. Both paths end with a complete call that must return the same assetId with status
 * READY; that result is cached in asset. State lives on the instance, so retries should reuse it;
 * cancel also deletes the local file.
 */
package com.elvozo.app.nativeapp.admin

import com.elvozo.app.nativeapp.NativeApiException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

internal class AdminLearningUpload(
    val productId: Long,
    val kind: String,
    val file: AdminFile,
) {
    /**
     * Maps part number to ETag in insertion order. Parts already present are skipped on a retry,
     * and the entries become the parts list sent to complete.
     */
    val completed = linkedMapOf<Int, String>()
    var ticket: JSONObject? = null
    var asset: JSONObject? = null
    /**
     * Lets a retry after an unconfirmed single upload go straight to verification instead of
     * sending the file again.
     */
    var singleSent = false
    private val base get() = "/api/business/admin/learning-content/$productId"
    suspend fun cancel(api: NativeAdminApi) {
        ticket?.let { api.obj("$base/media-assets/${query(it.str("assetId"))}/cancel", "POST", JSONObject()) }
        file.file.delete()
    }

    suspend fun upload(api: NativeAdminApi, threshold: Long, progress: (String) -> Unit): JSONObject {
        // A finished upload returns the cached READY result with no further request.
        asset?.let { return it }
        api.verify()
        // The ticket is kept across retries, so a retry keeps the same assetId and part ranges.
        if (ticket == null) ticket =
            api.obj(
                "$base/media-tickets",
                "POST",
                JSONObject().put("kind", kind).put("name", file.name).put("mime", file.mime).put("size", file.file.length()),
            )
        val assetId = ticket!!.str("assetId").ifBlank { throw IllegalArgumentException("上传凭证缺少媒体编号") }
        val assetUrl = "$base/media-assets/${query(assetId)}"
        val multipart = ticket!!.optJSONObject("multipart")
        if (multipart == null) {
            if (singleSent) {
                // 单次上传已发出，不重复上传，直接核验。
            } else {
                // A file larger than threshold must come with a multipart section. For example,
                // with a 10 MB threshold, a 12 MB file and no parts fails here.
                require(file.file.length() <= threshold) { "大文件未获得分片凭证" }
                // Single-upload tickets cannot be renewed, since refresh throws without multipart,
                // so expiry ends this attempt.
                if (expired())
                    throw IllegalArgumentException("上传凭证已过期，请取消后重新选择文件")
                val upload = ticket!!.getJSONObject("upload")
                val body =
                    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                        val fields = upload.getJSONObject("fields")
                        fields.keys().forEach { addFormDataPart(it, fields.getString(it)) }
                        addFormDataPart(
                            "file",
                            file.name,
                            slice(api, file, 0, file.file.length(), progress),
                        )
                    }
                        .build()
                // Set before the request is sent, so even a lost response is never followed by a
                // second upload.
                singleSent = true
                runCatching {
                        val request =
                            ossRequest(api, upload.str("url")).post(body).build()
                        api.sendMedia(request)
                    }
                    .getOrElse {
                        // Errors and cancellation propagate. Any other exception may hide a stored
                        // file, so the complete call decides the outcome.
                        if (it !is Exception || it is CancellationException) throw it
                        progress("上传响应未确认，正在核验存储结果")
                    }
            }
        } else {
            val parts = rows(multipart, "parts")
            // Ranges are checked once against the ticket held now. Refresh later enforces that
            // renewed tickets keep these exact ranges.
            validateParts(parts, file.file.length())
            if (expired()) refresh(api, assetUrl, assetId)
            // Offset and size come from this snapshot. The URL is re-read through findPart because
            // a refresh may replace the ticket.
            rows(ticket!!.getJSONObject("multipart"), "parts").forEach { fresh ->
            val partNumber = fresh.getInt("partNumber")
            if (partNumber in completed) return@forEach
            coroutineContext.ensureActive()
            if (expired()) refresh(api, assetUrl, assetId)
            val latest = findPart(partNumber)
            val etag =
                try {
                    send(api, latest, fresh, progress, partNumber, parts)
                } catch (error: NativeApiException) {
                    // Only HTTP 403 gets one renewal and one retry; a second failure propagates.
                    if (error.error.httpStatus != 403) throw error
                    // 凭证被拒时续期一次后重试该片
                    refresh(api, assetUrl, assetId)
                    send(api, findPart(partNumber), fresh, progress, partNumber, parts)
                }
                require(etag.isNotBlank()) { "分片缺少ETag，请再次上传该片" }
                completed[partNumber] = etag
            }
            if (expired()) refresh(api, assetUrl, assetId)
        }
        progress("正在核验媒体")
        val result =
            api.obj(
                "$assetUrl/complete",
                "POST",
                JSONObject()
                    .put(
                        "parts",
                        JSONArray(
                            completed.map { (number, etag) ->
                                JSONObject().put("partNumber", number).put("etag", etag)
                            }
                        ),
                    ),
            )
        // On failure asset stays null, so the next upload call skips finished parts or the sent
        // single file and asks complete again.
        require(result.str("assetId") == assetId && result.str("status") == "READY") {
            "媒体尚未通过核验，请稍后重试"
        }
        asset = result
        return result
    }

    private fun findPart(partNumber: Int) = rows(ticket!!.getJSONObject("multipart"), "parts").first {
        it.getInt("partNumber") == partNumber
    }

    /**
     * A deadline under 30 seconds away counts as expired. The multipart expiresAt is used when
     * present, else the ticket's own. A missing or unparsable value also counts as expired.
     */
    private fun expired(): Boolean =
        runCatching {
                val current = ticket!!.optJSONObject("multipart") ?: ticket!!
                Instant.parse(current.str("expiresAt")).isBefore(Instant.now().plusSeconds(30))
            }
            .getOrDefault(true)

    /**
     * Replaces the ticket only if assetId, uploadId and every part's partNumber, offset and size
     * match, so recorded ETags stay valid.
     */
    private suspend fun refresh(api: NativeAdminApi, assetUrl: String, assetId: String) {
        val current =
            ticket!!.optJSONObject("multipart")
                ?: throw IllegalStateException("单文件凭证已过期，请取消后重新选择")
        val refreshed = api.obj("$assetUrl/refresh", "POST", JSONObject())
        val next = refreshed.optJSONObject("multipart") ?: throw IllegalStateException("续期响应缺少分片")
        require(
            refreshed.str("assetId") == assetId &&
                next.str("uploadId") == current.str("uploadId")
        ) {
            "续期任务与原文件不一致"
        }
        val old = rows(current, "parts")
        val renewed = rows(next, "parts")
        require(old.size == renewed.size) { "续期分片范围变化" }
        old.indices.forEach { index ->
            listOf("partNumber", "offset", "size").forEach { key ->
                require(old[index].getLong(key) == renewed[index].getLong(key)) { "续期分片范围变化" }
            }
        }
        ticket = refreshed
    }

    /**
     * PUTs the slice at fresh's offset and size to part's URL and returns the second value of
     * sendMedia as the ETag. index is the part number, shown over the total in progress.
     */
    private suspend fun send(
        api: NativeAdminApi,
        part: JSONObject,
        fresh: JSONObject,
        progress: (String) -> Unit,
        index: Int,
        parts: List<JSONObject>,
    ): String =
        api.sendMedia(
                ossRequest(api, part.str("url"))
                    .put(
                        slice(
                            api,
                            file,
                            fresh.getLong("offset"),
                            fresh.getLong("size"),
                        ) { progress("第$index/${parts.size}片 · $it") }
                    )
                    .build(),
            )
            .second

    companion object {
        /**
         * Parts must be numbered from 1 with no gaps, start at offset 0, and sit back to back.
         * Each must be positive, fit in the remaining bytes and have a URL, and the sizes must sum
         * to the file length. For 10 bytes, (1,0,4),(2,4,6) passes; (1,0,4),(2,5,5) fails on
         * offset.
         */
        fun validateParts(parts: List<JSONObject>, bytes: Long) {
            require(parts.isNotEmpty()) { "分片凭证为空" }
            var expected = 0L
            parts.forEachIndexed { index, part ->
                val size = part.getLong("size")
                require(
                    part.getInt("partNumber") == index + 1 &&
                        part.getLong("offset") == expected &&
                        size > 0 &&
                        size <= bytes - expected &&
                        part.str("url").isNotBlank()
                ) {
                    "分片范围与文件不一致"
                }
                expected += size
            }
            require(expected == bytes) { "分片大小与文件不一致" }
        }
    }
}

/** A request to a storage URL from a media ticket, while the admin session is still the current one. */
internal fun ossRequest(api: NativeAdminApi, url: String): Request.Builder {
    api.requireCurrent()
    return Request.Builder().url(url)
}

/**
 * [size] bytes of the file from [offset], streamed as a request body; progress gets the percentage
 * sent, and the session is checked before each chunk.
 */
internal fun slice(api: NativeAdminApi, file: AdminFile, offset: Long, size: Long, progress: ((String) -> Unit)? = null): RequestBody =
    object : RequestBody() {
        override fun contentType() = file.mime.toMediaType()
        override fun contentLength() = size
        override fun writeTo(sink: BufferedSink) {
            file.file.inputStream().use { input ->
                input.channel.position(offset)
                val buffer = ByteArray(64 * 1024)
                var sent = 0L
                while (sent < size) {
                    api.requireCurrent()
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - sent).toInt())
                    if (read < 0) throw IOException("文件长度已变化")
                    sink.write(buffer, 0, read)
                    sent += read
                    progress?.invoke("${sent * 100 / size}%")
                }
            }
        }
    }
