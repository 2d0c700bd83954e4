/*
 * Runs one turn through to a single finished envelope. Identity and cancellation are checked
 * first. An init command runs under a timeout, while any other command is marked submitted and
 * then run. Every outcome is reported through finish, and the turn's exchange is aborted
 * afterwards on every path.
 */
package com.elvozo.app.chat.ai

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal suspend fun NativeAiEngine.sendTurn(turn: NativeAiEngine.Turn) {
    try {
        checkIdentity(turn.owner)
        acknowledgeCancellation()
        val result = if (turn.command.optString("action") == "ai.init") {
            // Agent initialisation is bounded to 30 seconds.
            withTimeout(30_000L) { initPayload(turn) }
        } else {
            turn.submitted = true
            runCommand(turn)
        }
        // Rechecking cancellation and identity here stops a turn that was cancelled or reassigned
        // during the call from being reported as a success.
        coroutineContext.ensureActive()
        checkIdentity(turn.owner)
        finish(turn, NativeAiProtocol.success(result))
    } catch (timeout: TimeoutCancellationException) {
        val failure = NativeAiFailure("TIMEOUT", "AI请求超时，请稍后重试", retryable = true)
        finish(turn, failure.envelope(turn.command.optString("turnId")))
    } catch (cancelled: CancellationException) {
        // When the cancel was requested, no envelope is sent from here.
        if (!turn.cancelRequested) {
            finish(turn, NativeAiProtocol.cancelled(turn.command.optString("turnId")).envelope())
        }
    } catch (exc: Exception) {
        val failure = exc as? NativeAiFailure
            ?: NativeAiFailure("INVALID_RESPONSE", exc.message ?: "AI响应格式异常，请稍后重试")
        finish(turn, failure.envelope(turn.command.optString("turnId")))
    } finally {
        turn.exchange.abort()
    }
}
