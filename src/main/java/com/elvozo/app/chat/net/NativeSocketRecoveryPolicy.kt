package com.elvozo.app.chat.net

object NativeSocketRecoveryPolicy {
    const val BACKGROUND_RECONNECT_AFTER_MS = 1_500L

    enum class Phase { STOPPED, CONNECTING, OPEN, READY, WAITING }

    fun reconnectOnResume(
        hadBackground: Boolean,
        backgroundDurationMs: Long,
        phase: Phase,
    ): Boolean = when (phase) {
        Phase.STOPPED -> false
        Phase.READY -> hadBackground && backgroundDurationMs >= BACKGROUND_RECONNECT_AFTER_MS
        Phase.CONNECTING, Phase.OPEN, Phase.WAITING -> hadBackground || phase != Phase.CONNECTING
    }

    /**
     * Whether a connection torn down to be rebuilt is reported as disconnected. A rebuild on
     * returning to the foreground is quiet, so a short resume does not flash the offline state.
     */
    fun reportDisconnectedWhileReplacing(reason: String): Boolean = reason != "foreground_resume"

    fun retryDelayMs(attempt: Int): Long {
        val exponent = attempt.coerceAtLeast(1).minus(1).coerceAtMost(6)
        val base = minOf(60_000L, 1_000L shl exponent)
        return base + base / 5
    }
}
