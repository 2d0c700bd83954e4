/*
 * The AI media studio: the owner consents under the current legal document, uploads source
 * material, builds voice and persona profiles from it, and turns a draft (opened from the AI
 * assistant's video command) into a video job that is prechecked, confirmed and generated. Each
 * step is one tab; every change goes through the ai-media API, with an idempotency key on the
 * writes that create or delete something, and provider and video jobs are polled until they
 * settle. Opened by NativeAiToolRouter with the draft as JSON.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor

import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class NativeAiMediaActivity : ComponentActivity() {
    private val api by lazy { NativeApiClient(this) }
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("native-ai-media-${AuthStore.userId()}", Context.MODE_PRIVATE) }
    /** The review fixture answers locally; this screen always talks to the server. */
    internal val reviewFixture = false
    internal val studioMode get() = intent.hasExtra(EXTRA_STUDIO)
    internal var capabilities = JSONObject()
    internal var legal = JSONObject()
    internal var consents = mutableListOf<JSONObject>()
    internal var rights = mutableListOf<JSONObject>()
    internal var assets = mutableListOf<JSONObject>()
    internal var profiles = mutableListOf<JSONObject>()
    internal var jobs = mutableListOf<JSONObject>()
    internal var currentJob: JSONObject? = null
    internal var step = "consent"
    internal var busyKind = ""
    internal var reloadAfterProviderRefresh = false
    private var draft = NativeAiMediaDraft()
    private var providerPoll: Job? = null
    private var videoPoll: Job? = null
    internal lateinit var status: TextView
    private lateinit var tabs: LinearLayout
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val raw = intent.getStringExtra(EXTRA_DRAFT)
        draft = NativeAiMediaDraft.fromLegacyJson(raw)?.takeIf { JSONObject(raw!!).has("targetPlatform") } ?: NativeAiMediaDraft.fromJson(raw)
        if (raw != null) step = "draft"
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
            setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        root.addView(LinearLayout(this).apply {
            addView(button("返回") { finish() })
            addView(label("AI数字人视频", 20f))
        })
        tabs = LinearLayout(this)
        root.addView(HorizontalScrollView(this).apply { addView(tabs) })
        status = label("正在读取…", 13f)
        root.addView(status)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        updateTabs()
        loadAll()
    }

    internal fun loadAll() {
        if (busyKind.isNotEmpty()) return
        busyKind = "load"
        lifecycleScope.launch {
            runAction("load") {
                loadAllData()
                currentJob = prefs.getString("activeJobId", null)?.let { id -> jobs.firstOrNull { it.optString("id") == id } } ?: currentJob
                status.text = if (capabilities.optBoolean("available", true)) "" else capabilities.optString("message", "AI视频暂不可用")
                renderStep()
                resumeProviderJobs()
                resumePolling()
            }
        }
    }

    internal fun objects(array: JSONArray?): MutableList<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }.toMutableList()

    internal suspend fun request(path: String, method: String = "GET", payload: JSONObject? = null): JSONObject {
        val root = api.request(path, method, payload).json as? JSONObject ?: error("服务响应格式无效")
        return root.optJSONObject("data") ?: root
    }

    internal suspend fun idempotentRequest(key: String, kind: String, path: String, method: String, payload: JSONObject? = null): JSONObject {
        val root = api.request(path, method, payload, mapOf("Idempotency-Key" to NativeAiMediaPolicy.idempotency(kind, AuthStore.userId(), key))).json
            as? JSONObject ?: error("服务响应格式无效")
        return root.optJSONObject("data") ?: root
    }

    /** Puts the newer copy of an item in place of the one with its id, or adds it. */
    internal fun replace(list: MutableList<JSONObject>, item: JSONObject, prepend: Boolean = false) {
        val index = list.indexOfFirst { it.optString("id") == item.optString("id") }
        if (index >= 0) list[index] = item else if (prepend) list.add(0, item) else list.add(item)
    }

    internal fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    internal fun fixtureVideoJob(draft: NativeAiMediaDraft): JSONObject = JSONObject().put("id", UUID.randomUUID().toString())
        .put("status", "READY_TO_CONFIRM").put("revision", 1L).put("title", draft.title).put("confirmationHash", sha256(draft.toJson()))

    internal fun fixtureProfile(type: String, assetId: String): JSONObject = JSONObject()
        .put("profile", JSONObject().put("id", UUID.randomUUID().toString()).put("type", type).put("status", "READY").put("assetIds", JSONArray().put(assetId)))

    internal fun persistFixtureJob(job: JSONObject) {
        if (reviewFixture) prefs.edit().putString("fixtureJob", job.toString()).apply()
    }

    internal fun rememberProviderJob(job: JSONObject) {
        val pending = prefs.getStringSet("providerJobs", emptySet())!!.toMutableSet()
        if (NativeAiMediaPolicy.shouldPollProvider(job.optString("status"))) pending += job.getString("id") else pending -= job.getString("id")
        prefs.edit().putStringSet("providerJobs", pending).apply()
    }

    internal fun forgetProviderJob(id: String) {
        prefs.edit().putStringSet("providerJobs", prefs.getStringSet("providerJobs", emptySet())!! - id).apply()
    }

    internal fun resumeProviderJobs() {
        val pending = prefs.getStringSet("providerJobs", emptySet())!!.toList()
        if (pending.isEmpty() || providerPoll?.isActive == true) return
        providerPoll = lifecycleScope.launch { runProviderJobResume(pending) }
    }

    internal fun refreshProviderStateWhenIdle() {
        if (busyKind.isEmpty() && reloadAfterProviderRefresh) {
            reloadAfterProviderRefresh = false
            loadAll()
        }
    }

    /** Follows the current video job while it generates, is checked or is being cancelled. */
    internal fun resumePolling() {
        val job = currentJob ?: return
        if (!NativeAiMediaPolicy.shouldPollVideo(job.optString("status")) || videoPoll?.isActive == true) return
        videoPoll = lifecycleScope.launch {
            var latest: JSONObject = job
            while (NativeAiMediaPolicy.shouldPollVideo(latest.optString("status"))) {
                delay(3_000)
                latest = runCatching { request("/api/business/ai-media/v1/video-jobs/${latest.getString("id")}") }.getOrNull() ?: continue
                replace(jobs, latest); currentJob = latest
                status.text = "生成：${NativeAiMediaPolicy.statusLabel(latest.optString("status"))}"
                if (latest.optString("status") in setOf("EXPORT_READY", "QUARANTINED")) step = "review"
                updateTabs(); if (step != "draft") renderStep()
            }
        }
    }

    internal fun message(error: Exception): String = (error as? NativeApiException)?.error?.message ?: error.message ?: "请重试"

    internal fun showProblem(title: String, text: String) {
        android.app.AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("知道了", null).show()
    }

    internal fun updateTabs() {
        tabs.removeAllViews()
        STEPS.forEach { (key, title) ->
            tabs.addView(button(title) { step = key; updateTabs(); renderStep() }.apply { alpha = if (key == step) 1f else 0.6f })
        }
    }

    private fun act(kind: String, block: suspend () -> Unit) {
        if (busyKind.isNotEmpty()) return
        busyKind = kind
        lifecycleScope.launch { runAction(kind, block) }
    }

    private fun activeConsent(): JSONObject? = consents.firstOrNull { it.optString("status") == "ACTIVE" }

    private fun readyProfile(type: String): JSONObject? =
        profiles.firstOrNull { it.optString("type") == type && it.optString("status") in setOf("READY", "SUCCEEDED", "APPROVED") }

    internal fun renderStep() {
        content.removeAllViews()
        when (step) {
            "consent" -> {
                content.addView(label("${legal.optString("title")} · 版本 ${legal.optString("version")}", 15f))
                content.addView(label(legal.optString("summary"), 13f))
                consents.forEach { consent ->
                    content.addView(label("授权 ${consent.optString("subjectName")} · ${NativeAiMediaPolicy.statusLabel(consent.optString("status"))}", 14f))
                    if (consent.optString("status") == "ACTIVE") content.addView(button("撤回授权") { act("revoke") { revokeConsent(consent) } })
                }
                if (activeConsent() == null) content.addView(button("同意并授权本人形象与声音") {
                    act("consent") {
                        val consent = idempotentRequest("consent-${legal.optString("id")}", "consent", "/api/business/ai-media/v1/consents", "POST",
                            JSONObject().put("legalDocumentId", legal.optString("id")).put("legalVersion", legal.optString("version")))
                        replace(consents, consent, true)
                        status.text = "授权：${NativeAiMediaPolicy.statusLabel(consent.optString("status"))}"
                        renderStep()
                    }
                })
            }
            "assets" -> {
                assets.forEach { asset ->
                    val right = rights.firstOrNull { it.optString("assetId") == asset.optString("id") }
                    content.addView(label("${asset.optString("name")} · ${asset.optString("mime")}${right?.let { " · 权利：" + NativeAiMediaPolicy.statusLabel(it.optString("status")) }.orEmpty()}", 14f))
                }
                content.addView(button("上传素材（图片、视频或录音）") {
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_ASSET)
                })
            }
            "profiles" -> {
                profiles.forEach { profile ->
                    content.addView(label("${if (profile.optString("type") == "VOICE") "声音档案" else "人物档案"} · ${NativeAiMediaPolicy.profileSummary(profile)}", 14f))
                    if (profile.optString("status") != "DELETED") content.addView(button("删除档案") { act("delete") { deleteProfile(profile) } })
                }
                listOf("VOICE" to "audio/", "PERSONA" to "image/").forEach { (type, prefix) ->
                    content.addView(button(if (type == "VOICE") "用最新录音建声音档案" else "用最新图片建人物档案") {
                        val consent = activeConsent() ?: return@button showProblem("尚未授权", "请先在授权页同意并授权")
                        val asset = assets.lastOrNull { it.optString("mime").startsWith(prefix) } ?: return@button showProblem("缺少素材", "请先上传素材")
                        act("profile") { submitProfile(type, consent, asset) }
                    })
                }
            }
            "draft" -> {
                val title = EditText(this).apply { hint = "标题"; setText(draft.title) }
                val script = EditText(this).apply { hint = "口播文案"; setText(draft.script) }
                content.addView(title)
                content.addView(script)
                content.addView(label("${draft.label} · ${draft.notice} · ${draft.channel}", 12f))
                content.addView(button("提交预检") {
                    val next = draft.copy(
                        title = title.text.toString(), script = script.text.toString(),
                        subtitles = draft.subtitles.ifBlank { script.text.toString() },
                        voiceProfileId = readyProfile("VOICE")?.optString("id").orEmpty(),
                        personaProfileId = readyProfile("PERSONA")?.optString("id").orEmpty(),
                        sourceAssetId = assets.lastOrNull { !it.optString("mime").startsWith("audio/") }?.optString("id").orEmpty(),
                    )
                    draft = next
                    val problems = NativeAiMediaPolicy.validateDraft(next)
                    val consent = activeConsent()
                    if (problems.isNotEmpty() || consent == null) return@button showProblem("草稿未完成", (problems + listOfNotNull(if (consent == null) "请先授权" else null)).joinToString("\n"))
                    act("precheck") { createVideoJobRequest(consent, next); step = "review"; updateTabs(); renderStep() }
                })
            }
            else -> {
                val job = currentJob
                if (job == null) content.addView(label("还没有视频任务", 14f)) else {
                    content.addView(label("${job.optString("title")} · ${NativeAiMediaPolicy.statusLabel(job.optString("status"))}", 15f))
                    if (job.optString("status") == "READY_TO_CONFIRM") {
                        content.addView(button("确认生成") { act("confirm") { confirmGenerateRequest(job) } })
                        content.addView(button("取消任务") { act("cancel") { confirmCancelGenerationRequest(job) } })
                    }
                    if (NativeAiMediaPolicy.shouldPollVideo(job.optString("status"))) {
                        content.addView(button("取消生成") { act("cancel") { confirmCancelGenerationRequest(job) } })
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_ASSET || resultCode != RESULT_OK || uri == null) return
        act("upload") {
            val mime = contentResolver.getType(uri).orEmpty().ifBlank { "application/octet-stream" }
            val file = copyPickedUriToFile(uri)
            try {
                if (mime.startsWith("audio/")) NativeAiMediaPolicy.audioError(probeAudioFile(file, mime))?.let { error(it) }
                val asset = ChatGraph.api.uploadAiAsset(file.readBytes(), mime, uri.lastPathSegment ?: "素材", "ai-media")
                replace(assets, asset)
                status.text = "素材已上传"
                renderStep()
            } finally {
                file.delete()
            }
        }
    }

    /** A finished video goes to the shared album, as the marketing video screen saves its own. */
    internal fun saveGallery(file: java.io.File) = copyVideoToAlbum(this, file)

    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun label(value: String, size: Float) = TextView(this).apply {
        text = value; textSize = size; setTextColor(AppColors.text); setPadding(0, dp(4), 0, dp(4))
    }

    private fun button(value: String, action: () -> Unit) = Button(this).apply { text = value; setOnClickListener { action() } }

    companion object {
        private const val EXTRA_DRAFT = "ai_media_draft"
        private const val EXTRA_STUDIO = "ai_media_marketing_job"
        private const val REQUEST_ASSET = 741
        private val STEPS = listOf("consent" to "授权", "assets" to "素材", "profiles" to "档案", "draft" to "视频草稿", "review" to "生成与审核")

        fun intent(context: Context, draft: String? = null): Intent =
            Intent(context, NativeAiMediaActivity::class.java).apply { if (draft != null) putExtra(EXTRA_DRAFT, draft) }
    }
}
