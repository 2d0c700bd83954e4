/*
 * Loads avatar images for the conversation list and the recommendation pages: each URL is
 * downloaded once through the screen's chat session (so the operating identity applies), decoded
 * down to at most 256 px and kept for the life of the loader; concurrent requests for one URL share
 * one download.
 */
package com.elvozo.app.chat.ui.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.ChatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ConversationAvatarLoader(private val activity: Activity, private val scope: CoroutineScope) {
    private val loads = HashMap<String, Deferred<Bitmap?>>()
    private val api by lazy { OperatingChatSessions.forActivity(activity).api }

    /** The decoded image, or null when the server has none; a failed download throws. */
    suspend fun load(url: String): Bitmap? {
        val api = api
        val load = synchronized(loads) {
            loads[url]?.takeUnless { it.isCompleted && it.getCompletionExceptionOrNull() != null }
                ?: scope.async(Dispatchers.IO) { fetch(api, url) }.also { loads[url] = it }
        }
        return load.await()
    }

    suspend fun bitmap(url: String): Bitmap? = load(url)

    private fun fetch(api: ChatApi, url: String): Bitmap? =
        api.download(url).use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) error("头像加载失败（${response.code}）")
            val body = response.body?.bytes() ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(body, 0, body.size, bounds)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 256) sample *= 2
            BitmapFactory.decodeByteArray(body, 0, body.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }
}
