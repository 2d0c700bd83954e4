/*
 * Gates asynchronous corrections of a chat draft so a result lands only on the exact draft it was
 * computed from. request() stamps a Context snapshot with a new generation. resume, pause, cancel
 * and any real change then bump the counter, so accepts() rejects the older request. Only resume()
 * can set active to true.
 */
package com.elvozo.app.chat.ui

internal class NativeInputAdoptionSession {
  internal data class Context(
    val userId: Long,
    internal val credential: String,
    val identityRevision: Long,
    val conversationId: Long,
    val draftRevision: Long,
    val draft: String,
    val composing: Boolean = false
  )
  internal data class Request(
    val generation: Long,
    val context: Context
  )
  internal data class Preview(
    val request: Request,
    val originalText: String
  )

  // Bumped on every state change so that outstanding requests become stale.
  private var generation = 0L
  private var active = false
  private var context: Context? = null

  fun resume(current: Context) {
    generation += 1L
    context = current
    // Active only with a positive user id and a non-blank credential; otherwise request() returns
    // null.
    active = current.userId > 0L && current.credential.isNotBlank()
  }

  fun change(current: Context) {
    if (context != current) {
      generation += 1L
      context = current
    }
  }

  fun cancel() {
    generation += 1L
  }

  fun pause() {
    generation += 1L
    active = false
  }

  fun request(): Request? {
    // Also returns null when no context was set or when the draft is still composing.
    if (!active || context?.composing != false) return null
    val request = Request(generation + 1L, checkNotNull(context))
    generation = request.generation
    return request
  }

  fun accepts(request: Request, current: Context): Boolean =
    active && request.generation == generation && request.context == context && current == context

  fun preview(request: Request, original: String, current: Context): Preview? =
    original.takeIf(String::isNotBlank)?.takeIf { accepts(request, current) }?.let { Preview(request, it) }

  fun adopt(preview: Preview, corrected: String, current: Context): String? {
    if (corrected.isBlank() || !accepts(preview.request, current)) return null
    val draft = current.draft
    // A newline separates old and new text unless the draft already ends with one: "hi" plus "ok"
    // gives "hi\nok", and so does "hi\n" plus "ok".
    val result = if (draft.isEmpty()) corrected else draft + (if (draft.endsWith("\n")) "" else "\n") + corrected
    // Bumping the generation makes the same preview fail accepts() if it is adopted again.
    cancel()
    return result
  }
}
