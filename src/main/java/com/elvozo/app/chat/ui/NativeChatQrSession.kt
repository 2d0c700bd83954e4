/*
 * Tracks one native chat QR session bound to a user, token, conversation id, message id, version
 * and identity revision, and numbers each piece of work with a generation so stale results can be
 * told apart. resume stores the identity and activates the session; pause, invalidate,
 * sourceUpdated and each request() advance the generation, so accepts only passes the newest
 * request. Source updates are debounced: sourceUpdated marks a pending check, sourceCheckDelay
 * waits SOURCE_QUIET_MS after the latest update, beginSourceCheck allows one check in flight, and
 * finishSourceCheck classifies its result. A separate handoff status adds the returned wording to
 * notices.
 */
package com.elvozo.app.chat.ui

/** 原生聊天二维码会话状态机；跟踪交接、返回与换源检查。 */
internal class NativeChatQrSession {
    data class Request(
        val generation: Long,
        val userId: Long,
        internal val token: String,
        val cid: Long,
        val mid: Long,
        val version: Long,
        val identityRevision: Long = 0,
    )

    data class SourceCheck(
        val request: Request,
        internal val revision: Long,
        internal val previous: NativeQrInspection?,
    )

    enum class SourceCheckOutcome { ACCEPT, CHANGED, DENIED, RECHECK, DROPPED }

    enum class Handoff { NONE, HANDED_OFF, FAILED, CANCELLED, RETURNED }

    private var generation = 0L
    private var actor = 0L
    private var credential = ""
    private var cid = 0L
    private var mid = 0L
    private var version = 0L
    private var identityRevision = 0L
    private var active = false
    private var sourceRevision = 0L
    private var sourcePending = false
    private var sourceObservedAtMs = 0L
    private var sourceBaseline: NativeQrInspection? = null
    private var sourceInFlight: SourceCheck? = null
    var handoff = Handoff.NONE
        private set
    val paymentState: String get() = "unknown"

    fun resume(
        userId: Long,
        token: String?,
        cid: Long,
        mid: Long,
        version: Long,
        identityRevision: Long = 0,
    ) {
        generation++
        resetSourceChecks()
        actor = userId
        credential = token.orEmpty()
        this.cid = cid
        this.mid = mid
        this.version = version
        // Every id must be positive and the token non-blank; for example, version 0 leaves the
        // session inactive, so request() returns null.
        active = userId > 0 && credential.isNotBlank() && cid > 0 && mid > 0 && version > 0
        this.identityRevision = identityRevision
    }

    fun request(): Request? = if (active) {
        // Pre-incrementing the generation makes every earlier request stale for accepts.
        Request(++generation, actor, credential, cid, mid, version, identityRevision)
    } else null

    /**
     * Checks the request and the caller's current values against the stored session; a null token
     * never matches, because the stored credential is a non-null string.
     */
    fun accepts(
        request: Request,
        userId: Long,
        token: String?,
        cid: Long,
        mid: Long,
        version: Long,
        identityRevision: Long = 0,
    ): Boolean =
        active && request.generation == generation && request.userId == actor &&
            request.token == credential && request.cid == this.cid &&
            request.mid == this.mid && request.version == this.version &&
            request.identityRevision == this.identityRevision &&
            userId == actor && token == credential && cid == this.cid &&
            mid == this.mid && version == this.version &&
            identityRevision == this.identityRevision

    fun pause() {
        generation++
        active = false
        resetSourceChecks()
    }

    fun invalidate() {
        generation++
    }

    fun markHandoff(value: Handoff) {
        handoff = value
    }

    fun returned() {
        // Only HANDED_OFF becomes RETURNED; FAILED, CANCELLED and NONE stay as they are.
        if (handoff == Handoff.HANDED_OFF) handoff = Handoff.RETURNED
    }

    fun sourceChangedNotice(): String =
        if (handoff == Handoff.RETURNED) "已返回；会话有更新，请重新识别。款项状态未确认。"
        else "会话消息或权限有更新，请重新识别。"

    fun notice(text: String): String =
        if (handoff == Handoff.RETURNED) "已返回；$text 款项状态未确认。" else text

    fun sourceUpdated(previous: NativeQrInspection?, observedAtMs: Long) {
        require(observedAtMs >= 0)
        sourceObservedAtMs = observedAtMs
        invalidate()
        sourceRevision++
        sourcePending = true
        // Keeps the first previous inspection since the last completed check, so a burst of
        // updates is compared against the state before the burst.
        if (sourceBaseline == null) sourceBaseline = previous
    }

    fun sourceCheckDelay(nowMs: Long): Long {
        require(nowMs >= 0)
        if (!active || !sourcePending) return 0L
        // Example: an update at 1000 and now 1150 gives 300 - 150 = 150 ms left; at 1400 or later
        // the delay is 0.
        return (SOURCE_QUIET_MS - (nowMs - sourceObservedAtMs)).coerceAtLeast(0L)
    }

    fun beginSourceCheck(nowMs: Long): SourceCheck? {
        if (!active || !sourcePending || sourceInFlight != null ||
            sourceCheckDelay(nowMs) > 0L
        ) return null
        val value = SourceCheck(
            request = request() ?: return null,
            revision = sourceRevision,
            previous = sourceBaseline,
        )
        sourceInFlight = value
        return value
    }

    fun finishSourceCheck(
        check: SourceCheck,
        fresh: NativeQrInspection?,
    ): SourceCheckOutcome {
        // The reference comparison accepts only the exact object from beginSourceCheck; an equal
        // copy is still DROPPED.
        if (sourceInFlight !== check) return SourceCheckOutcome.DROPPED
        sourceInFlight = null
        if (!active) return SourceCheckOutcome.DROPPED
        // A newer update arrived during the check; pending and baseline are kept so the caller can
        // start another check.
        if (check.revision != sourceRevision) return SourceCheckOutcome.RECHECK
        sourcePending = false
        sourceBaseline = null
        // Fails when request() or invalidate() ran after the check began, because the check's
        // generation is then old.
        if (!accepts(
                check.request,
                actor,
                credential,
                cid,
                mid,
                version,
                identityRevision,
            )
        ) return SourceCheckOutcome.DROPPED
        if (fresh == null) return SourceCheckOutcome.DENIED
        return if (
            fresh.source.conversationId == cid &&
            fresh.source.messageId == mid &&
            fresh.source.version == version &&
            (check.previous == null || check.previous == fresh)
        ) {
            SourceCheckOutcome.ACCEPT
        } else {
            SourceCheckOutcome.CHANGED
        }
    }

    fun mayShowRevalidatedChoices(): Boolean = handoff == Handoff.NONE

    private fun resetSourceChecks() {
        // Bumping the revision and dropping the in-flight check makes a later finishSourceCheck
        // return DROPPED.
        sourceRevision++
        sourcePending = false
        sourceBaseline = null
        sourceInFlight = null
    }

    fun sameConfirmedTarget(
        first: NativeQrResolution,
        second: NativeQrResolution,
    ): Boolean = first == second

    companion object {
        const val SOURCE_QUIET_MS = 300L
    }
}
