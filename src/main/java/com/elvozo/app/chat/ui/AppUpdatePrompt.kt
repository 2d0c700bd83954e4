/*
 * Checks the server's app-release.json once per process, at the first screen the user sees, the way
 * NativeAppUpdateActivity reads it (no redirects, no cache, at most 64 KB, AppRelease.parse). When
 * the release is newer than this build, the screen in front gets a dialog that opens
 * NativeAppUpdateActivity. A failed check stays silent: the update screen reports errors itself.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.elvozo.app.BuildConfig
import com.elvozo.app.chat.net.ServerConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object AppUpdatePrompt {
    private const val MAX_BYTES = 65536
    private val main = Handler(Looper.getMainLooper())
    private var checked = false
    private var resumed: Activity? = null
    private var pending: AppRelease? = null

    fun install(app: Application) {
        checked = false
        pending = null
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = activity
                if (!checked) { checked = true; check(app) }
                pending?.let { offer(activity, it) }
            }
            override fun onActivityPaused(activity: Activity) { if (resumed === activity) resumed = null }
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, out: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun check(app: Application) {
        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false).build()
        val request = Request.Builder().url("${ServerConfig.origin(app)}/app-release.json")
            .header("Cache-Control", "no-cache, no-store").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) {
                val release = response.use {
                    val body = it.body
                    if (!it.isSuccessful || body == null || body.contentLength() > MAX_BYTES) return
                    // request is true when more than the limit could be read.
                    val source = body.source()
                    if (source.request(MAX_BYTES + 1L)) return
                    runCatching { AppRelease.parse(JSONObject(source.buffer.readUtf8()), app.packageName) }.getOrNull()
                } ?: return
                if (!release.isNewerThan(BuildConfig.VERSION_CODE)) return
                main.post {
                    pending = release
                    resumed?.let { offer(it, release) }
                }
            }
        })
    }

    private fun offer(activity: Activity, release: AppRelease) {
        // The update screen shows the release itself; the prompt waits for the next screen.
        if (activity is NativeAppUpdateActivity || activity.isFinishing) return
        pending = null
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${release.versionName}")
            .setMessage(release.notes)
            .setNegativeButton("稍后", null)
            .setPositiveButton("立即更新") { _, _ -> activity.startActivity(NativeAppUpdateActivity.intent(activity)) }
            .show()
    }
}
