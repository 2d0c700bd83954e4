/*
 * Computes digit frequency options on a background dispatcher, then applies them only if the
 * request is still current. A revision number, the mode and a context string together decide
 * whether a finished result is stale. Any deferred digit action runs only when every chosen
 * frequency is still available.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun NativeCalculatorActivity.requestDigitOptions(
    revision: Int,
    context: String,
    gameName: String,
    digitCount: Int,
    playType: String,
    scope: String,
    includedPositions: List<Int>,
    tail36Index: List<Int>
) {
    try {
        // The engine calls the lambda to check for cancellation, so a cancelled request stops
        // partway through.
        val metadata = withContext(Dispatchers.Default) {
            NativeCalculatorEngine.digitOptions(
                gameName,
                digitCount,
                playType,
                scope,
                includedPositions,
                tail36Index
            ) { coroutineContext.ensureActive() }
        }
        // Ignore results that belong to an outdated request or selection.
        if (
            revision != optionsRevision ||
            mode != NativeCalculatorActivity.Mode.DIGIT ||
            context != digitOptionContext()
        ) {
            return
        }
        availableFrequencies = metadata.frequencies
        // For example, chosen [3,5] with available [3,4] gives unsupported [5] and leaves
        // frequencies as [3].
        val unsupported = frequencies.filterNot { it in availableFrequencies }
        frequencies.retainAll(availableFrequencies.toSet())
        optionsReady = true
        val action = pendingDigitAction
        // The action is cleared before it is invoked, so it runs at most once.
        pendingDigitAction = null
        if (unsupported.isNotEmpty()) {
            statusText = "当前条件不支持${unsupported.joinToString("、")}次，请重新选择次数"
        }
        refreshDigitInlineOptionRanges()
        refreshDigitOptionSelections()
        // If any choice was dropped, the deferred action is discarded without running, and the
        // user is asked to choose again.
        if (unsupported.isEmpty()) {
            action?.invoke()
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a validation failure.
        throw error
    } catch (error: Exception) {
        // Failures from outdated requests are silently ignored.
        if (revision != optionsRevision) return
        pendingDigitAction = null
        statusText = "次数校验失败：${error.message ?: "未知错误"}"
        statusLabel?.text = statusText
        toast(statusText)
    }
}
