/*
 * For each game, prewarms its trend graphics from the cached history, or otherwise fetches the
 * history on the IO dispatcher, decodes it on the Default dispatcher, caches it, and then
 * prewarms. A failure in one game is logged and skipped, while cancellation stops the loop.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PrefetchHistories(
    private val games: List<String>,
    private val warmContext: Context?,
    private val activity: NativeDesktopTrendActivity
) {
    suspend operator fun invoke() {
        games.forEach { game ->
            val warmHistory = NativeTrendWarmCache.history(game)
            if (warmHistory != null) {
                // warmContext must be non-null; this call sits outside the try, so a null stops
                // the whole loop.
                NativeDesktopGraphicWarmup.prewarm(warmContext!!, game, warmHistory)
                return@forEach
            }
            try {
                val historyResponse = withContext(Dispatchers.IO) { PrefetchResponseRequest(activity, game)() }
                val history = withContext(Dispatchers.Default) { PrefetchLoadedHistory(historyResponse, game)() }
                NativeTrendWarmCache.putHistory(game, history)
                NativeDesktopGraphicWarmup.prewarm(warmContext!!, game, history)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("NativeTrendWarmCache", "预热${game}历史失败", error)
            }
        }
    }
}
