/*
 * Runs a locked-down WebView that executes bundled JavaScript to render chart images, and turns
 * its replies into suspend-function results. Each request cancels the previous one, which bumps
 * sequence. It then embeds the request JSON into the index.html template and loads that page with
 * the sequence number as a query parameter. The interceptor serves only allowlisted assets, and
 * serves the page only for the current sequence. The page answers through NativeMagicBridge: frame
 * messages go to frameCallback, and the final message goes to finish, which resumes the waiting
 * coroutine. Timeout, cancel and destroy all clear callback before invoking it, so each request
 * completes at most once.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

class NativeDesktopMagicEngine(private val context: Context) {
    /**
     * Bridge messages, timeouts and coroutine cancellations are all posted to this main-looper
     * handler, so the shared request state is updated from one thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Generation number of the current request, incremented by every cancel. Pages, messages,
     * timeouts and cancellations tagged with an older number are ignored. For example, a reply
     * with id 3 that arrives after sequence became 4 is dropped.
     */
    @Volatile internal var sequence = 0
    internal var destroyed = false
    private var timeout: Runnable? = null
    /**
     * Resumes the pending caller; it is null when no request is in flight.
     */
    internal var callback: ((Result<JSONObject>) -> Unit)? = null
    internal var frameCallback: ((JSONObject) -> Unit)? = null
    /**
     * HTML of the current request, returned whenever index.html is fetched.
     */
    @Volatile private var document = ""
    private val files = setOf("index.html", "host.js", "magic-chart-data.js", "magic-chart-renderer.js", "recommendation-engine.js", "lottery-period.js", "fc3d-relation-engine.js", "desktop-context.js")
    private val web = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        // With network, file and content access off, the page can only reach assets through
        // shouldInterceptRequest below.
        settings.blockNetworkLoads = true
        addJavascriptInterface(NativeMagicBridge(this@NativeDesktopMagicEngine), "NativeMagic")
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
                val name = request.url.path.orEmpty().removePrefix("/native-magic/")
                // A name is allowed if it is one of the listed files or a dan image with a
                // single-digit index, such as assets/magic-chart/dan/dan-7.png.
                val safe = name in files || Regex("assets/magic-chart/dan/dan-[0-9]\\.png").matches(name)
                // The path must equal the prefix plus the name, so a path that never carried the
                // "/native-magic/" prefix is rejected even if its tail matches a listed name.
                if (request.url.scheme != "https" || request.url.host != "appassets.androidplatform.net"
                    || request.url.path != "/native-magic/$name" || !safe
                ) return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                if (name == "index.html") {
                    // Only the page belonging to the current request is served.
                    if (request.url.getQueryParameter("request") != sequence.toString()) {
                        // A stale URL, such as ?request=3 after sequence moved to 4, gets an empty
                        // 410 response instead of the new document.
                        return WebResourceResponse("text/plain", "UTF-8", 410, "Gone", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                    return WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(document.toByteArray(Charsets.UTF_8)))
                }
                // PNGs are served as images without a charset, and everything else as UTF-8
                // JavaScript, streamed from the assets folder native-magic.
                val image = name.endsWith(".png")
                return WebResourceResponse(if (image) "image/png" else "application/javascript", if (image) null else "UTF-8", this@apply.context.assets.open("native-magic/$name"))
            }
            // Returning true blocks every navigation, so the page can never leave the loaded
            // document.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean = true
        }
    }
    suspend fun render(input: JSONObject): NativeMagicImage = decode(request(input))

    /**
     * Each streamed frame is decoded and handed to display. If display throws, the bitmap was not
     * taken over, so it is recycled before the error propagates and fails the request.
     */
    suspend fun renderThumbnails(entries: List<NativeMagicEntry>, rows: JSONArray, display: (NativeMagicImage) -> Unit) {
        val ids = entries.map { it.id }
        val response = request(JSONObject().put("thumbnailIds", JSONArray(ids)).put("rows", rows)) { frame ->
            val image = decode(frame)
            try {
                display(image)
            } catch (error: Exception) {
                image.recycle()
                throw error
            }
        }
        // The final response must report exactly one preview per entry.
        check(response.getInt("count") == entries.size) { "魔图预览数量不完整" }
    }

    suspend fun renderOriginals(entries: List<NativeMagicEntry>, rows: JSONArray, progress: (Int) -> Unit): List<NativeMagicOriginal> {
        val ids = entries.map { it.id }
        val images = ArrayList<NativeMagicOriginal>()
        val response = request(JSONObject().put("originalIds", JSONArray(ids)).put("rows", rows)) { frame ->
            val entryId = frame.getString("entryId")
            // Frames must arrive in entry order. After two images have been stored, the next frame
            // must carry ids[2].
            check(entryId == ids.getOrNull(images.size)) { "魔图原图顺序不一致" }
            val bytes = Base64.decode(frame.getString("png"), Base64.DEFAULT)
            // inJustDecodeBounds reads only the dimensions without allocating a bitmap; the raw
            // PNG bytes are what get stored.
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            check(bounds.outWidth == frame.getInt("width") && bounds.outHeight == frame.getInt("height")) { "魔图原图无效" }
            images.add(NativeMagicOriginal(entryId, frame.getString("period"), bytes))
            progress(images.size)
        }
        // Both the page's reported count and the number of frames actually received must match the
        // requested ids.
        check(response.getInt("count") == ids.size && images.size == ids.size) { "魔图原图数量不完整" }
        return images
    }

    /**
     * The png field is required and exportPng is optional. Both base64 fields are removed so the
     * metadata JSON kept in NativeMagicImage does not hold the encoded data. On any failure the
     * main bitmap is recycled.
     */
    private fun decode(result: JSONObject): NativeMagicImage {
        val bytes = Base64.decode(result.getString("png"), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("魔图图片无效")
        return try {
            check(bitmap.width == result.getInt("width") && bitmap.height == result.getInt("height")) { "魔图尺寸不一致" }
            val export = if (result.has("exportPng")) {
                val exportBytes = Base64.decode(result.getString("exportPng"), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(exportBytes, 0, exportBytes.size) ?: error("魔图导出图片无效")
            } else null
            result.remove("png")
            result.remove("exportPng")
            NativeMagicImage(bitmap, result, export)
        } catch (error: Exception) {
            bitmap.recycle()
            throw error
        }
    }

    private suspend fun request(
        input: JSONObject,
        frame: ((JSONObject) -> Unit)? = null
    ): JSONObject = suspendCancellableCoroutine { next ->
        check(!destroyed) { "魔图引擎已关闭" }
        // Fails any previous pending request and bumps sequence, so current is a fresh number.
        cancel()
        val current = sequence
        input.put("id", current)
        // The template is re-read per request and its __REQUEST__ placeholder is replaced with the
        // request JSON.
        val html = context.assets.open("native-magic/index.html").bufferedReader().use(BufferedReader::readText)
        // The request JSON is embedded in the page, so "<" is escaped to keep it from closing the script.
        document = html.replace("__REQUEST__", input.toString().replace("<", "\\u003c"))
        frameCallback = frame
        callback = RequestResultCallback(next)
        // Cancellation may come from another thread, so it is posted to main. CancelIfCurrent then
        // skips it if a newer request has already started.
        next.invokeOnCancellation { main.post(CancelIfCurrent(current, this@NativeDesktopMagicEngine)) }
        web.loadUrl("https://appassets.androidplatform.net/native-magic/index.html?request=$current")
        // After 60 seconds the request fails, unless it has already been superseded or the engine
        // destroyed.
        val limit = Runnable { if (!destroyed && current == sequence) finish(Result.failure(IllegalStateException("魔图生成超时，请重试"))) }
        main.postDelayed(limit, 60_000L)
        timeout = limit
    }

    /**
     * Callbacks are cleared before the pending one is invoked, so a reply that arrives later finds
     * callback null and is ignored.
     */
    fun cancel() {
        sequence += 1
        timeout?.let(main::removeCallbacks)
        val pending = callback
        callback = null
        frameCallback = null
        web.stopLoading()
        pending?.invoke(Result.failure(CancellationException("魔图生成已取消")))
    }

    /**
     * destroyed is set after cancel, so any later request fails its check immediately.
     */
    fun destroy() {
        cancel()
        destroyed = true
        web.removeJavascriptInterface("NativeMagic")
        web.destroy()
    }

    /**
     * Unlike cancel, this leaves sequence unchanged; further messages with the same id are dropped
     * by the bridge because callback is now null.
     */
    internal fun finish(result: Result<JSONObject>) {
        timeout?.let(main::removeCallbacks)
        val pending = callback
        callback = null
        frameCallback = null
        pending?.invoke(result)
    }
}
