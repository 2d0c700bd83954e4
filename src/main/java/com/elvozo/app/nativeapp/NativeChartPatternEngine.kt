/*
 * Runs a bundled JavaScript pattern-discovery script inside an offscreen WebView and delivers one
 * JSON result per request. analyze builds a page for the request and loads a URL tagged with the
 * sequence number. The request interceptor serves that page and the script from memory, and the
 * page posts its result back through the NativePattern bridge. cancel bumps sequence, so loads,
 * errors, posts and timeouts that carry an older number are ignored. finish clears the timeout and
 * invokes the stored callback at most once.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import org.json.JSONObject

/** 同一个临时引擎实例连续处理多批次 K 线的长任务调度器。 */
internal class NativeChartPatternEngine(context: Context) {
    /**
     * Bridge posts and the timeout run on this handler, so finish and every callback run on the
     * main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Read once at construction and served for every engine.js request.
     */
    private val source = context.assets.open(
        "native-chart-search/chart-pattern-discovery-engine.js",
    ).bufferedReader().use { it.readText() }
    private val web: WebView
    private var callback: ((Result<JSONObject>) -> Unit)? = null
    private var timeout: Runnable? = null
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread while
     * analyze writes it on the main thread.
     */
    @Volatile
    private var document = ""
    /**
     * Also read from the interceptor thread, which needs to see the latest value.
     */
    @Volatile
    internal var sequence = 0
    internal var destroyed = false

    /** WebView 只作为临时 JavaScript 计算环境，不允许网络导航。 */
    init {
        web = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.blockNetworkLoads = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val url = request.url
                    return when {
                        // Any request off the asset host gets an empty 403.
                        url.host != "appassets.androidplatform.net" ->
                            WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                        // The page is served only for the current sequence: if cancel moved it
                        // from 3 to 4, a late load of request=3 falls through to the 403 branch.
                        url.path == "/native-chart-search/index.html" &&
                            url.getQueryParameter("request") == sequence.toString() ->
                            WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(document.toByteArray()))
                        url.path == "/native-chart-search/engine.js" ->
                            WebResourceResponse("application/javascript", "UTF-8", ByteArrayInputStream(source.toByteArray()))
                        else -> WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                }

                // Returning true blocks every navigation away from the loaded page.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest,
                ): Boolean = true

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only a main-frame failure of the current request fails it; errors from older
                    // loads or subresources are ignored.
                    if (!destroyed && request.isForMainFrame &&
                        request.url.getQueryParameter("request") == sequence.toString()
                    ) {
                        finish(
                            Result.failure(
                                IllegalStateException("规律图形加载失败：${error.description}"),
                            ),
                        )
                    }
                }
            }
            addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun post(raw: String) {
                    // The bridge method runs on a WebView thread, so it reposts to the main thread
                    // before touching any state.
                    main.post {
                        if (destroyed) return@post
                        runCatching { JSONObject(raw) }
                            .onFailure {
                                // A payload that cannot be parsed has no readable id, so it fails
                                // whatever request is pending.
                                finish(
                                    Result.failure(
                                        IllegalStateException("规律图形响应无效", it),
                                    ),
                                )
                            }
                            .onSuccess { value ->
                                if (value.optInt("id") != sequence) return@onSuccess
                                // A matching response carries either an error message or data; a
                                // missing data field also becomes a failure through runCatching.
                                finish(
                                    if (value.has("error")) {
                                        Result.failure(
                                            IllegalStateException(value.getString("error")),
                                        )
                                    } else {
                                        runCatching { value.getJSONObject("data") }
                                    },
                                )
                            }
                    }
                }
            }, "NativePattern")
        }
    }

    /** done 始终在主线程调用，携带计算结果或失败异常。 */
    fun analyze(input: JSONObject, done: (Result<JSONObject>) -> Unit) {
        // Throws IllegalStateException once the engine has been destroyed.
        check(!destroyed)
        // cancel drops the previous callback without invoking it and advances sequence, so current
        // is a fresh number.
        cancel()
        val current = sequence
        callback = done
        val data = input.toString().replace("<", "\\u003c")
        document = """
            <!doctype html><meta charset="utf-8"><script src="engine.js"></script><script>
            try {const result=ChartPatternDiscoveryEngine.analyze($data);NativePattern.post(JSON.stringify({id:$current,data:result}));}
            catch(error){NativePattern.post(JSON.stringify({id:$current,error:String(error.message||error)}));}
            </script>
        """.trimIndent()
        // The query carries the sequence so that the interceptor and the error handler can match
        // this load to its request.
        web.loadUrl("https://appassets.androidplatform.net/native-chart-search/index.html?request=$current")
        // After 60 seconds this fails the request only if no newer one has replaced it.
        val deadline = Runnable {
            if (current == sequence) {
                finish(
                    Result.failure(
                        IllegalStateException("规律图形计算超时，请重试"),
                    ),
                )
            }
        }
        timeout = deadline
        main.postDelayed(deadline, 60_000)
    }

    private fun finish(result: Result<JSONObject>) {
        timeout?.let(main::removeCallbacks)
        val current = callback
        // Cleared before the call, so a callback that starts another analyze keeps its new
        // callback.
        callback = null
        current?.invoke(result)
    }

    /** 立即推进序号，旧批次回调不能再刷新状态。 */
    fun cancel() {
        sequence += 1
        timeout?.let(main::removeCallbacks)
        callback = null
        // Stops any page still loading; a result it still posts no longer matches sequence.
        web.stopLoading()
    }

    /** 彻底移除 WebView 与 JavaScript 接口。 */
    fun destroy() {
        // Cancel runs first so that the pending timeout is removed and any late bridge post sees a
        // newer sequence.
        cancel()
        destroyed = true
        web.removeJavascriptInterface("NativePattern")
        web.destroy()
    }
}
