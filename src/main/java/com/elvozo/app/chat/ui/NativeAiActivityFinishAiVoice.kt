/*
 * Uploads a recorded voice file, transcribes it, and shows the text as a preview only while the
 * activity is in the foreground and the session still accepts this request; the file is deleted on
 * every path.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatGraph
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun NativeAiActivity.finishAiVoice(file: File, request: NativeInputAdoptionSession.Request) {
    try {
        val bytes = file.readBytes()
        val uploaded = ChatGraph.api.uploadAiAsset(bytes, "audio/mp4", "AI语音输入", "voice")
        val text = NativePrivatePanelData.text(
            ChatGraph.api.transcribeAiAsset(uploaded.getString("id"), uploaded.getLong("revision")),
            "text"
        )
        if (!foreground || !inputAdoption.accepts(request, voiceContext())) return
        if (text.isBlank()) {
            cancelVoiceInput()
            showCenterNotice("没有识别到文字，请重新录音")
            return
        }
        inputAdoption.preview(request, text, voiceContext())?.let { showVoicePreview(it) }
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported to the user as a recognition
        // failure.
        throw exception
    } catch (exception: Exception) {
        file.delete()
        if (foreground && inputAdoption.accepts(request, voiceContext())) {
            cancelVoiceInput()
            showCenterNotice(exception.message ?: "语音识别未完成，请重试")
        }
    } finally {
        file.delete()
        // This is an identity check, so a newer recording keeps its own busy flag and job.
        if (voiceRequest === request) {
            voiceBusy = false
            voiceJob = null
        }
    }
}
