/*
 * Fetches a phrase resolution from the chat API and applies its text as the draft only when
 * verification shows the request is still current.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast

import com.elvozo.app.chat.ChatGraph

import java.util.concurrent.CancellationException

private suspend fun ChatActivity.resolvePhraseTask(id: String, version: Long, operation: String?, store: Long?, learningRevision: Long, request: NativeChatPhraseSession.Request) {
    try {
        val resolution = ChatGraph.api.resolveChatPhrase(cid, id, version, operation, store, learningRevision)
        if (verifyPhraseStillCurrent(resolution, request, store)) applyPhraseDraft(request, resolution.text)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of clearing candidates or showing a
        // toast.
        throw e
    } catch (e: Exception) {
        if (!phraseCurrent(request)) return
        clearPhraseCandidates()
        Toast.makeText(this@resolvePhraseTask, e.message ?: "短句已变化，请重新选择", Toast.LENGTH_LONG).show()
    }
}
