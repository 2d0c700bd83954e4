/*
 * Keeps a short in-memory trail of what the login screen did (shown, hidden, resumed, focus, first
 * touch, main-thread stalls) so that a user whose login page does not respond can copy it from the
 * About page (NativeAboutActivity) and send it. The stall watchdog runs on the main thread while
 * the login page is visible: a tick scheduled every second that arrives more than a second late
 * means the main thread was blocked, and the delay is recorded.
 */
package com.elvozo.app.login

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.elvozo.app.BuildConfig
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig

object LoginDiagnostics {
    private const val MAX_EVENTS = 80
    private const val TICK_MS = 1_000L
    private const val STALL_MS = 1_000L

    private val events = ArrayDeque<String>()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var startedAt = SystemClock.elapsedRealtime()
    @Volatile private var shownAt = 0L
    @Volatile private var firstTouchRecorded = false
    private var watching = false
    private var expectedTick = 0L
    private val tick = object : Runnable {
        override fun run() {
            val late = SystemClock.uptimeMillis() - expectedTick
            if (late > STALL_MS) record("stall:main ${late}ms")
            expectedTick = SystemClock.uptimeMillis() + TICK_MS
            main.postDelayed(this, TICK_MS)
        }
    }

    fun install(app: Application) {
        startedAt = SystemClock.elapsedRealtime()
        record("app:start ${app.packageName}")
    }

    /** Each entry carries the milliseconds since the app started. */
    fun record(event: String) {
        val line = "+${SystemClock.elapsedRealtime() - startedAt}ms $event"
        synchronized(events) {
            if (events.size == MAX_EVENTS) events.removeFirst()
            events.addLast(line)
        }
    }

    /** Main thread only, like the login screen that calls it. */
    fun startStallWatchdog() {
        if (watching) return
        watching = true
        expectedTick = SystemClock.uptimeMillis() + TICK_MS
        main.postDelayed(tick, TICK_MS)
    }

    fun stopStallWatchdog() {
        watching = false
        main.removeCallbacks(tick)
    }

    /** Called when the login page is shown; the next touch is then measured from here. */
    fun resetFirstTouch() {
        shownAt = SystemClock.elapsedRealtime()
        firstTouchRecorded = false
    }

    fun recordFirstTouch() {
        if (firstTouchRecorded) return
        firstTouchRecorded = true
        record("touch:first ${SystemClock.elapsedRealtime() - shownAt}ms after show")
    }

    /** Plain text for the clipboard: app, device, server, sign-in state and the trail. */
    fun snapshot(context: Context): String {
        val trail = synchronized(events) { events.toList() }
        return buildString {
            appendLine("登录诊断 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("设备 ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("服务器 ${ServerConfig.origin(context)}")
            appendLine("已登录 ${!AuthStore.token().isNullOrBlank()}")
            appendLine("已首次触摸 $firstTouchRecorded")
            trail.forEach { appendLine(it) }
        }
    }
}
