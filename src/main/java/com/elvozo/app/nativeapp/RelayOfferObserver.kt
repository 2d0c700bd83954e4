/*
 * Bridges WebRTC offer creation to a coroutine, which resumes with the created description or
 * fails with the reported error. Set callbacks are ignored.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RelayOfferObserver(private val waiting: CancellableContinuation<SessionDescription>): SdpObserver {
    /**
     * The isActive check avoids a second resume.
     */
    override fun onCreateSuccess(description: SessionDescription) { if (waiting.isActive) waiting.resumeWith(Result.success(description)) }
    override fun onCreateFailure(error: String?) { if (waiting.isActive) waiting.resumeWith(Result.failure(IllegalStateException(error ?: "无法创建直播媒体会话"))) }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
