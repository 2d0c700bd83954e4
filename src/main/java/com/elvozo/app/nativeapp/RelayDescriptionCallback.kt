/*
 * Turns WebRTC's callback-based session-description setting into a suspended wait: a successful
 * set resumes it, a failed set resumes it with an exception, and the creation callbacks are
 * ignored.
 */
package com.elvozo.app.nativeapp

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RelayDescriptionCallback(
    private val waiting: CancellableContinuation<Unit>
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) = Unit
    override fun onCreateFailure(message: String?) = Unit
    override fun onSetSuccess() {
        // The isActive check skips a continuation that was already cancelled or completed.
        if (waiting.isActive) waiting.resume(Unit)
    }

    override fun onSetFailure(message: String?) {
        if (waiting.isActive) {
            waiting.resumeWithException(
                IllegalStateException(message ?: "无法设置直播媒体会话")
            )
        }
    }
}
