/*
 * Exposes methods to page JavaScript for reading the current login, storing a session notice,
 * opening native conversation screens and saving page files into Downloads. WebView invokes these
 * methods off the UI thread, so the ones that touch the Activity hop to the main thread through
 * runOnUiThread or through the bridge's coroutine scope. openChat first resolves a conversation id
 * through ChatGraph.repo and navigates only if the login captured at call time is still current.
 * Saving decodes a base64 data URL into a cache file, passes it to FileSaver and reports the
 * outcome in a Toast.
 */
package com.elvozo.app.chat.bridge

import android.app.Activity
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.elvozo.app.MainActivity
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.media.FileSaver
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.chat.net.SessionRevocationNotice
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.ConversationListActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 注入到 WebView 的 JS bridge。
 */
class ChatNativeBridge(private val activity: Activity) {
    /**
     * Main-dispatched scope with a SupervisorJob, so one failed launch does not cancel other
     * pending bridge work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JavascriptInterface
    fun getNativeAuth(): String {
        val snap = AuthStore.snapshot()
        return try {
            // A null token or user name becomes an empty string; if building the JSON throws, the
            // page receives {}.
            JSONObject()
                .put("token", snap.token.orEmpty())
                .put("userId", snap.userId)
                .put("userName", snap.userName.orEmpty())
                .put("lotteryVersion", snap.lotteryVersion)
                .toString()
        } catch (e: Exception) {
            "{}"
        }
    }

    @JavascriptInterface
    fun setSessionNotice(message: String?) {
        SessionRevocationNotice.remember(message)
    }

    @JavascriptInterface
    fun openConversationList() {
        ChatLog.d("bridge:openConversationList")
        activity.runOnUiThread {
            try {
                // Inside MainActivity the list opens in place; from any other host a
                // ConversationListActivity on the chat tab is started.
                if (activity is MainActivity) {
                    activity.openNativeConversationList()
                } else {
                    activity.startActivity(
                        OperatingIdentity.inherit(
                            activity,
                            ConversationListActivity.intentForTab(activity, "chat"),
                        ),
                    )
                }
            } catch (e: Exception) {
                ChatLog.w("bridge:openConversationList failed: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun openChat(targetId: Long, chatType: String?, token: String?, userId: Long, focusMessageId: Long) {
        // 这是WebView JS 桥方法（非UI线程），不能直接触控 Activity/View；
        // openChat 经 scope.launch → withContext(Dispatchers.Main.immediate) → openResolvedChat。
        val snap = AuthStore.snapshot()
        // Without a token and a positive user id, the call is dropped silently.
        if (snap.token.isNullOrBlank() || snap.userId <= 0) return
        // Any value other than direct, including null, is treated as a group chat.
        val type = if (chatType == "direct") "direct" else "group"
        // Negative ids clamp to 0, which openResolvedChat turns into no focus.
        val focusId = focusMessageId.coerceAtLeast(0L)
        ChatLog.d("bridge:openChat target=$targetId type=$type focus=$focusId")
        scope.launch {
            try {
                val cid = ChatGraph.repo.resolveConversationId(targetId, type)
                // A non-positive id means nothing was resolved, so no screen opens.
                if (cid <= 0) return@launch
                withContext(Dispatchers.Main.immediate) {
                    openResolvedChat(snap, this@ChatNativeBridge, cid, focusId)
                }
            } catch (e: Exception) {
                ChatLog.w("bridge:openChat resolve failed: ${e.message}")
            }
        }
    }

    /** Opens the resolved chat, focused on a message when one is given, while the same login is current. */
    private fun openResolvedChat(snap: AuthStore.Snapshot, bridge: ChatNativeBridge, cid: Long, focusId: Long) {
        // If the login changed while the id was being resolved, navigation is dropped.
        if (!AuthStore.isCurrentIdentity(snap)) return
        val host = bridge.activity
        // A focusId of 0 becomes null, so the chat opens without a focused message.
        host.startActivity(OperatingIdentity.inherit(host, ChatActivity.intent(host, cid, focusId.takeIf { it > 0L })))
    }

    /**
     * web 层把文件读成 base64 dataUrl 交给 native，
     * 由 native 解码后写入公共下载目录，并 Toast 结果。
     */
    @JavascriptInterface
    fun saveFileToDownloads(name: String?, mime: String?, dataUrl: String?) {
        if (dataUrl.isNullOrBlank()) return
        val displayName = name?.takeIf { it.isNotBlank() } ?: "群文件"
        val mimeType = mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        // Logs an approximate decoded size; base64 yields 3 bytes per 4 characters, so a
        // 4,000-character string logs ~3000.
        ChatLog.d("bridge:saveFileToDownloads name=$displayName bytes~${dataUrl.length / 4 * 3}")
        scope.launch {
            val err = withContext(Dispatchers.IO) {
                try {
                    // Everything after the first comma is the payload; with no comma, or a comma
                    // at index 0, the whole string is decoded as is.
                    val comma = dataUrl.indexOf(',')
                    val b64 = if (comma > 0) dataUrl.substring(comma + 1) else dataUrl
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    val tmp = File(activity.cacheDir, "bridge-dl-${System.currentTimeMillis()}")
                    tmp.writeBytes(bytes)
                    // FileSaver's return value serves as the error message, with null meaning
                    // success.
                    val saved = FileSaver.saveToDownloads(activity, tmp, displayName, mimeType)
                    tmp.delete()
                    saved
                } catch (e: Exception) {
                    ChatLog.w("bridge:saveFile failed: ${e.message}")
                    "保存失败"
                }
            }
            // This runs back on the main dispatcher after the IO block, so the Toast is shown from
            // the UI thread.
            Toast.makeText(activity, err ?: "已保存到下载目录：$displayName", Toast.LENGTH_SHORT).show()
        }
    }
}
