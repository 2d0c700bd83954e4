/*
 * Tracks which private-panel session is current so stale results can be dropped. A generation
 * counter rises on every resume, pause, invalidate and request. accepts passes only the newest
 * request while the guard is active and the user, auth and identity revision still match.
 */
package com.elvozo.app.chat.ui

internal class NativePrivatePanelGuard {
    private var active = false
    private var generation = 0L
    private var userId = 0L
    private var auth = ""
    private var identityRevision = 0L

    fun resume(userId: Long, auth: String?, identityRevision: Long = 0L) {
        generation += 1
        this.userId = userId
        this.auth = auth.orEmpty()
        // A null auth becomes empty, so a missing or blank auth, or a non-positive user, leaves
        // the guard inactive.
        active = userId > 0L && this.auth.isNotBlank()
        this.identityRevision = identityRevision
    }

    fun invalidate() { generation += 1 }
    fun pause() {
        generation += 1
        active = false
    }

    fun request(): Request {
        check(active)
        // Example: at generation 3 a request gets 4. A later request, invalidate or pause moves it
        // to 5, so accepts rejects the first request.
        generation += 1
        return Request(generation, userId, auth, identityRevision)
    }

    fun accepts(
        request: Request,
        currentUser: Long,
        currentAuth: String?,
        identityRevision: Long = 0L,
    ) = active &&
        request.generation == generation &&
        request.userId == userId &&
        request.auth == auth &&
        currentUser == userId &&
        currentAuth == auth &&
        request.identityRevision == identityRevision &&
        this.identityRevision == identityRevision

    fun owns(
        currentUser: Long,
        currentAuth: String?,
        identityRevision: Long = 0L,
    ) = active &&
        currentUser == userId &&
        currentAuth == auth &&
        this.identityRevision == identityRevision

    data class Request(
        val generation: Long,
        val userId: Long,
        internal val auth: String,
        val identityRevision: Long,
    )
}
