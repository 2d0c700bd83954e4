/*
 * Plays a fixed three-tone alert, checking before each tone that the identity is still current and
 * stopping early if not. It returns how many tones were started.
 */
package com.elvozo.app.chat.data

import kotlinx.coroutines.delay

internal object NativeHandoffAlertPlan {
    data class Step(val durationMs: Int, val pauseAfterMs: Long)

    val steps = listOf(
        Step(180, 550),
        Step(180, 550),
        Step(180, 190)
    )

    suspend fun play(
        identityIsCurrent: () -> Boolean,
        startTone: (durationMs: Int) -> Unit,
        wait: suspend (Long) -> Unit = { delay(it) }
    ): Int {
        var completed = 0
        steps.forEach { step ->
            if (!identityIsCurrent()) return completed
            startTone(step.durationMs)
            // The tone is counted as soon as it starts, so a stop during the pause after it still
            // includes it.
            completed++
            wait(step.pauseAfterMs)
        }
        return completed
    }
}
