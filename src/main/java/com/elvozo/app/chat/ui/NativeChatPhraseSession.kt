package com.elvozo.app.chat.ui

/**
 * Tracks the chat draft and login context, and issues phrase requests stamped with a generation
 * counter so that a late reply can be checked against current state.
 */
class NativeChatPhraseSession {
    data class Request(
        val generation: Long,
        val userId: Long,
        internal val token: String,
        val cid: Long,
        val draft: String,
        val identityRevision: Long,
        val draftRevision: Long,
    )

    /**
     * Every state change and every request bumps this, so a request stays valid only until the
     * next call.
     */
    private var generation = 0L
    private var active = false
    private var actor = 0L
    private var credential = ""
    private var conversation = 0L
    private var draft = ""
    private var composing = false
    private var identityRevision = 0L
    private var draftRevision = 0L

    fun resume(
        actor: Long,
        token: String?,
        cid: Long,
        text: String,
        composing: Boolean,
        identityRevision: Long = 0L,
        draftRevision: Long = 0L,
    ) {
        // Bumping first makes any earlier request fail accepts.
        generation += 1L
        this.actor = actor
        credential = token.orEmpty()
        conversation = cid
        draft = text
        this.composing = composing
        this.identityRevision = identityRevision
        this.draftRevision = draftRevision
        // All three are needed: with actor 7, a blank token and cid 3, the session is inactive and
        // request returns null.
        active = actor > 0L && !token.isNullOrBlank() && cid > 0L
    }

    /**
     * Login fields and the active flag are kept, and an omitted draftRevision keeps the stored
     * one.
     */
    fun change(
        text: String,
        composing: Boolean,
        draftRevision: Long = this.draftRevision,
    ) {
        generation += 1L
        draft = text
        this.composing = composing
        this.draftRevision = draftRevision
    }

    /**
     * Moving the counter alone makes outstanding requests stale.
     */
    fun invalidate() {
        generation += 1L
    }

    fun pause() {
        generation += 1L
        active = false
    }

    fun request(): Request? {
        // No request is made while the session is inactive or the user is composing.
        if (!active || composing) return null
        generation += 1L
        return Request(
            generation,
            actor,
            credential,
            conversation,
            draft,
            identityRevision,
            draftRevision,
        )
    }

    /**
     * True only if the request is still the latest, matches the stored snapshot, and the caller's
     * live values match too; default revisions of 0 pass only when 0 is stored.
     */
    fun accepts(
        request: Request,
        actor: Long,
        token: String?,
        cid: Long,
        text: String,
        composing: Boolean,
        identityRevision: Long = 0L,
        draftRevision: Long = 0L,
    ): Boolean =
        active &&
            !this.composing &&
            !composing &&
            request.generation == generation &&
            request.userId == this.actor &&
            request.token == credential &&
            request.cid == conversation &&
            request.draft == draft &&
            actor == this.actor &&
            token == credential &&
            cid == conversation &&
            text == draft &&
            identityRevision == this.identityRevision &&
            draftRevision == this.draftRevision &&
            request.identityRevision == identityRevision &&
            request.draftRevision == draftRevision

    companion object {
        internal fun afterPermissionUpdate(
            expected: NativeInputAdoptionSession.Context,
            before: NativeInputAdoptionSession.Context,
            after: NativeInputAdoptionSession.Context,
        ): NativeInputAdoptionSession.Context? =
            after
                .takeIf {
                    // Gives after only if expected equals before and after differs from before in
                    // at most draftRevision and composing; otherwise null.
                    expected == before &&
                        before.copy(
                            draftRevision = it.draftRevision,
                            composing = it.composing,
                        ) == it
                }
    }
}
