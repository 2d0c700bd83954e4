package com.elvozo.app.chat.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * 原生 → H5 单向事件发射，直接 `evaluateJavascript(onXxx)` 回调。
 *
 * 持有最后一个被 [register] 的 WebView；无 WebView 时调用静默。
 */
object H5EventEmitter {

    /**
     * Volatile because register and emit can run on different threads. Only the latest view is
     * kept, and registering null silences all events.
     */
    @Volatile @JvmStatic private var webView: WebView? = null
    private val main = Handler(Looper.getMainLooper())

    /** 持有 WebView，供原生→H5 发射 */
    @JvmStatic
    fun register(view: WebView?) {
        webView = view
    }

    /** 安全 evaluate：无 WebView / WebView 已销毁时静默（evaluateJavascript 在主线程调用） */
    private fun emit(js: String) {
        // The view is captured now, so a later register call does not affect scripts already
        // posted.
        val wv = webView ?: return
        // evaluateJavascript must run on the UI thread, so it is always posted to the main looper.
        main.post {
            try { wv.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    /** 未读变化：调 H5 `ElvoZoNativeBridge.onUnreadChanged(n)`（bridge 不存在则该链 no-op） */
    fun onUnreadChanged(total: Int) {
        // The && chain makes the call a no-op when the H5 object or method is undefined.
        emit("window.ElvoZoNativeBridge && window.ElvoZoNativeBridge.onUnreadChanged && window.ElvoZoNativeBridge.onUnreadChanged($total)")
    }

    /** token 失效：调 H5 `ElvoZoNativeBridge.onAuthExpired()`。 */
    fun onAuthExpired() {
        emit("window.ElvoZoNativeBridge && window.ElvoZoNativeBridge.onAuthExpired && window.ElvoZoNativeBridge.onAuthExpired()")
    }

    /** 主动登出成功：调 H5 `ElvoZoNativeBridge.onLoggedOut()`。 */
    fun onLoggedOut() {
        emit("window.ElvoZoNativeBridge && window.ElvoZoNativeBridge.onLoggedOut && window.ElvoZoNativeBridge.onLoggedOut()")
    }

    /** 打开会员详情：调 H5 `ElvoZoNativeBridge.openMemberDetail(targetId, chatType)`。可选回调，未实现则 no-op。 */
    fun openMemberDetail(targetId: Long, chatType: String) {
        // chatType 作为 JS 字符串字面量转义后拼入
        emit("window.ElvoZoNativeBridge && window.ElvoZoNativeBridge.openMemberDetail && window.ElvoZoNativeBridge.openMemberDetail('$targetId',${JSONObject.quote(chatType)})")
    }
}
