/*
 * Pre-renders a game's relation and atlas graphics off its draw rows and stores each model that
 * renders successfully in NativeTrendWarmCache. prewarm drops duplicate requests, queues new ones
 * and calls drain. drain runs on the main looper and starts at most one request at a time. finish
 * destroys that request's engine, releases its key, clears the active flag and drains again. The
 * pending queue, the running key set and the active flag are shared state and only touched under
 * the object's lock.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object NativeDesktopGraphicWarmup {
    private data class Request(val context: Context, val game: String, val rows: List<NativeDrawRow>, val key: String)

    private val main = Handler(Looper.getMainLooper())
    private val pending = ArrayDeque<Request>()
    private val running = mutableSetOf<String>()
    private var active = false

    fun prewarm(context: Context, game: String, rows: List<NativeDrawRow>) {
        // Requests with the same game, row count and period range are only queued once at a time
        val key = "$game|${rows.size}|${rows.firstOrNull()?.period.orEmpty()}|${rows.lastOrNull()?.period.orEmpty()}"
        synchronized(this) {
            // add returns false while the same key is still queued or rendering, so a repeat call
            // returns without queuing or draining.
            if (!running.add(key)) return
            // toList gives a new list, so later changes to the caller's list don't alter what gets
            // rendered.
            pending.addLast(Request(context, game, rows.toList(), key))
        }
        drain()
    }

    private fun drain() {
        main.post {
            val request = synchronized(this) {
                // A drain posted while a request is still rendering returns here; that request's
                // finish posts the next drain.
                if (active || pending.isEmpty()) return@post
                active = true
                pending.removeFirst()
            }
            val engine = NativeDesktopGraphicEngine(request.context)
            val game = request.game
            val rows = request.rows
            val relationPayload = JSONObject()
                .put("game", game).put("kind", "relation").put("mode", "number")
                .put("numbers", "258").put("focusKey", "").put("detailKey", "").put("variants", JSONObject())
            val atlasPayload = JSONObject()
                .put("game", game).put("kind", "atlas").put("mode", "number")
                .put("numbers", "258").put("focusKey", "").put("detailKey", "").put("variants", JSONObject())
                .put("rows", JSONArray(rows.map { row ->
                    JSONObject().put("period", row.period).put("date", row.date)
                        .put("values", JSONArray(row.values.map { it.toInt() }))
                }))
            val relationKey = NativeTrendWarmCache.key(relationPayload)
            val atlasKey = NativeTrendWarmCache.key(atlasPayload)
            try {
                // The atlas render starts only inside the relation callback, so the two renders on
                // this engine never overlap. A failed relation render is only logged, and the
                // atlas still renders.
                engine.render(relationPayload) { relationResult ->
                    relationResult.getOrNull()?.let { NativeTrendWarmCache.putGraphicModel(relationKey, it) }
                    try {
                        engine.render(atlasPayload) { atlasResult ->
                            atlasResult.getOrNull()?.let { NativeTrendWarmCache.putGraphicModel(atlasKey, it) }
                            atlasResult.exceptionOrNull()?.let {
                                Log.w("NativeGraphicWarmup", "预热${game}图谱失败", it)
                            }
                            // finish is reached from this callback or from either catch block,
                            // which releases the key and moves the queue on.
                            finish(engine, request)
                        }
                    } catch (error: Exception) {
                        Log.w("NativeGraphicWarmup", "预热${game}图谱启动失败", error)
                        finish(engine, request)
                    }
                    relationResult.exceptionOrNull()?.let {
                        Log.w("NativeGraphicWarmup", "预热${game}关系图失败", it)
                    }
                }
            } catch (error: Exception) {
                Log.w("NativeGraphicWarmup", "预热${game}关系图启动失败", error)
                finish(engine, request)
            }
        }
    }

    private fun finish(engine: NativeDesktopGraphicEngine, request: Request) {
        // drain builds a new engine for each request, so this one is destroyed once its renders
        // end or fail to start.
        engine.destroy()
        synchronized(this) {
            running.remove(request.key)
            active = false
        }
        drain()
    }
}
