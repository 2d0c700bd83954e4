/*
 * Receives JSON strings from the page's JavaScript and handles them on the engine's main handler.
 * A message is dropped after destroy, when no request is pending, or when its id differs from the
 * current sequence.
 */
package com.elvozo.app.nativeapp

import android.webkit.JavascriptInterface
import org.json.JSONObject

internal class NativeMagicBridge(private val engine: NativeDesktopMagicEngine) {
    @JavascriptInterface
    fun post(raw: String) {
        engine.main.post {
            if (engine.destroyed || engine.callback == null) return@post
            runCatching { JSONObject(raw) }.onSuccess { response ->
                if (response.optInt("id") != engine.sequence) return@onSuccess
                runCatching {
                    // An error field, missing data, or a frame arriving without frameCallback all
                    // fail the request through finish.
                    if (response.has("error")) error(response.getString("error"))
                    val data = response.getJSONObject("data")
                    if (response.optBoolean("frame")) {
                        checkNotNull(engine.frameCallback)(data)
                    } else {
                        engine.finish(Result.success(data))
                    }
                }.onFailure { engine.finish(Result.failure(it)) }
            }.onFailure { error -> engine.finish(Result.failure(IllegalStateException("魔图响应无效", error))) }
        }
    }
}
