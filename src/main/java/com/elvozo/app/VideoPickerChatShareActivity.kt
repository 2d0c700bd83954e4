/*
 * Takes an MP4 sent with ACTION_SEND, checks its duration off the main thread, lets the signed-in
 * user pick a conversation and passes the URI to ChatActivity with read permission. All the work
 * runs in a coroutine scope owned by the activity and cancelled in onDestroy. The identity
 * snapshot taken at the start is checked again after each suspension and inside the picker
 * callback, so an account switch partway through ends the share. Any failure is shown as a toast
 * and then the activity finishes.
 */
package com.elvozo.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.widget.SheetViews

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPickerChatShareActivity : Activity() {
    /**
     * SupervisorJob on Main.immediate: launched work starts on the main thread, and cancelling the
     * scope ends all of it together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this).apply {
            text = "正在准备彩枢汇群聊、私聊…"
            setPadding(24, 48, 24, 24)
        }
        setContentView(status)

        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // Only accept MP4 content shared through this app's own provider.
        if (intent.action != Intent.ACTION_SEND ||
            intent.type != "video/mp4" ||
            uri == null ||
            uri.scheme != ContentResolver.SCHEME_CONTENT ||
            uri.authority != "$packageName.share"
        ) {
            // Any mismatch closes the activity silently, without a toast.
            finish()
            return
        }
        ChatGraph.ensure(this)
        // The share stays tied to the user and identity revision captured here.
        val identity = AuthStore.snapshot()
        // Stale when no user is signed in (userId of 0 or less) or the current identity no longer
        // matches the snapshot.
        fun stale() = identity.userId <= 0L || !AuthStore.isCurrentIdentity(identity)
        scope.launch {
            try {
                if (stale()) throw IllegalStateException("请先登录再分享视频")
                // Metadata extraction runs on the IO dispatcher, and the finally block releases
                // the retriever even when the check fails.
                withContext(Dispatchers.IO) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(this@VideoPickerChatShareActivity, uri)
                        // A missing or unparseable duration becomes 0, which then fails the range
                        // check.
                        val durationMillis = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull()
                            ?: 0L
                        // Accepts 1 to 10050 ms, so a 10-second clip that runs up to 50 ms long
                        // still passes, while 0 or 10051 throws with this message.
                        check(durationMillis in 1..<10_051) {
                            "彩枢汇聊天限10秒，请生成5秒、8秒或10秒视频后分享"
                        }
                    } finally {
                        retriever.release()
                    }
                }
                val repo = OperatingChatSessions.forActivity(this@VideoPickerChatShareActivity).repo
                val conversations = repo.conversationsOnce()
                // Checked again after the suspending loads, because the account may have changed
                // while they ran.
                if (stale()) throw IllegalStateException("账号已切换，请重新分享视频")
                check(conversations.isNotEmpty()) { "暂无可选择的聊天，请先创建群聊或私聊" }
                SheetViews.showForwardPicker(
                    this@VideoPickerChatShareActivity,
                    conversations
                ) { conversationId ->
                    if (!AuthStore.isCurrentIdentity(identity)) {
                        Toast.makeText(
                            this@VideoPickerChatShareActivity,
                            "账号已切换，请重新分享",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        return@showForwardPicker
                    }
                    val chat = ChatActivity.intent(this@VideoPickerChatShareActivity, conversationId)
                    // The extras carry the URI together with the user and revision it was shared
                    // under; clipData and the read grant let ChatActivity open the content URI.
                    chat.putExtra("video_picker_shared_uri", uri)
                    chat.putExtra("video_picker_shared_user", identity.userId)
                    chat.putExtra("video_picker_shared_revision", identity.identityRevision)
                    chat.clipData = ClipData.newRawUri("彩枢汇视频", uri)
                    chat.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(chat)
                    finish()
                }.setOnCancelListener { finish() }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from onDestroy is not shown as a share failure.
                throw error
            } catch (error: Exception) {
                // The exception's message, such as the duration-limit text, becomes the toast.
                Toast.makeText(
                    this@VideoPickerChatShareActivity,
                    error.message ?: "分享失败",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Cancels any work still running from onCreate before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
