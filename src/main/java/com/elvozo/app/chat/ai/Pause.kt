/*
 * Suspends the calling coroutine for the given milliseconds without blocking its thread.
 */
package com.elvozo.app.chat.ai

import kotlinx.coroutines.delay

internal suspend fun pause(millis: Long) {
    delay(millis)
}
