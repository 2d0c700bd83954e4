/*
 * Shared runner of the chart engines that compute in Kotlin (desktop graphic, desktop trend and
 * personal lottery model): one computation at a time on a worker thread, its result handed to the
 * caller's callback on the main thread. Each render, cancel and destroy moves the sequence on, so
 * only the latest request's result is delivered, and none after cancel or destroy.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

abstract class NativeBackgroundEngine<T>(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "native-chart-engine").apply { isDaemon = true } }
    @Volatile private var sequence = 0
    @Volatile private var destroyed = false

    protected abstract fun compute(input: JSONObject): T

    fun render(input: JSONObject, callback: (Result<T>) -> Unit) {
        check(!destroyed) { "图表引擎已关闭" }
        val id = ++sequence
        // A copy, so later changes to the caller's JSON cannot reach the running computation.
        val request = JSONObject(input.toString())
        worker.execute {
            val result = runCatching { compute(request) }
            main.post { if (id == sequence && !destroyed) callback(result) }
        }
    }

    fun cancel() {
        sequence++
    }

    fun destroy() {
        destroyed = true
        sequence++
        worker.shutdownNow()
    }
}
