/*
 * Keeps standalone QR state across lifecycle and capture. resume and pause advance a window
 * counter, while most state changes advance a generation counter, so older Capture or Request
 * marks stop matching. The expected order is resume, beginCapture, acceptCapture with the image
 * hash, then request. accepts checks a returned Request against the current generation, window,
 * identity and hash.
 */
package com.elvozo.app.chat.ui

/**
 * Tracks the selected standalone QR image and rejects results that belong to
 * an older capture, window or signed-in identity.
 */
internal class NativeStandaloneQrSession {
    data class Identity(
        val userId: Long,
        internal val token: String,
        val revision: Long,
    )

    data class Capture(
        val generation: Long,
        val identity: Identity,
        val kind: String,
    )

    data class Request(
        val generation: Long,
        val window: Long,
        val identity: Identity,
        val imageSha256: String,
    )

    private var foreground = false
    private var identity: Identity? = null
    private var window = 0L
    private var generation = 0L
    private var capture: Capture? = null
    private var imageHash: String? = null
    var returned = false
        private set

    fun resume(current: Identity) {
        require(current.userId > 0L && current.token.isNotBlank() && current.revision >= 0L)
        // Only a change of identity drops the capture and selected image; resuming as the same
        // identity keeps them but still opens a new window.
        if (identity != current) {
            capture = null
            imageHash = null
            generation += 1L
            returned = false
        }
        identity = current
        foreground = true
        window += 1L
    }

    /**
     * Pausing clears the image hash and advances both counters, so any in-flight Request fails
     * accepts after the next resume.
     */
    fun pause() {
        foreground = false
        window += 1L
        generation += 1L
        imageHash = null
    }

    fun clear() {
        cancelCapture()
        returned = false
    }

    fun beginCapture(kind: String, current: Identity): Capture {
        require(foreground && identity == current && kind in setOf("album", "camera"))
        generation += 1L
        imageHash = null
        returned = false
        return Capture(generation, current, kind).also { capture = it }
    }

    /**
     * Reference equality means an equal Capture built elsewhere is not treated as owned.
     */
    fun ownsCapture(mark: Capture, current: Identity): Boolean =
        capture === mark && identity == current && mark.identity == current

    fun acceptCapture(mark: Capture, current: Identity, hash: String): Boolean {
        require(hash.matches(Regex("[a-f0-9]{64}")))
        if (!foreground || !ownsCapture(mark, current)) {
            return false
        }
        capture = null
        imageHash = hash
        generation += 1L
        return true
    }

    fun cancelCapture() {
        capture = null
        imageHash = null
        generation += 1L
    }

    fun request(current: Identity): Request? {
        if (!foreground || identity != current) {
            return null
        }
        val hash = imageHash ?: return null
        // Each request takes a new generation, so only the latest Request can pass accepts.
        generation += 1L
        return Request(generation, window, current, hash)
    }

    fun accepts(mark: Request, current: Identity): Boolean =
        foreground && mark.generation == generation && mark.window == window &&
            mark.identity == identity && identity == current && mark.imageSha256 == imageHash

    /**
     * returned is set after clear because clear resets it to false.
     */
    fun returnedFromTarget() {
        clear()
        returned = true
    }
}
