/*
 * SERVER REPLACEMENT: the simple AI promotional video (NativeMarketingVideoActivity, ChatApi's
 * marketing-video calls). Uploaded materials, estimates and jobs are kept per account. A job's
 * progress is computed from the server clock since it started (RENDER_MS for the whole render);
 * owner-speaking jobs wait for the three manual review checks first. There is no video renderer
 * here: a finished job's file is its first uploaded material, under the video's name.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class VideoAsset(val id: String, val ownerId: Long, val name: String, val mime: String, val bytes: ByteArray)

class VideoEstimate(val id: String, val ownerId: Long, val fingerprint: String, val request: JSONObject, val points: Int, val seconds: Int)

class VideoJob(val id: String, val ownerId: Long, val estimate: VideoEstimate, val requestId: String, val createdAt: Long) {
    var startedAt: Long? = null
    var reviewed = false
}

class MarketingVideoState {
    val assets = LinkedHashMap<String, VideoAsset>()
    val estimates = LinkedHashMap<String, VideoEstimate>()
    val jobs = LinkedHashMap<String, VideoJob>()
}

val ServerState.marketingVideo: MarketingVideoState get() = part { MarketingVideoState() }

/** How long the stand-in takes to "render" a job once it starts. */
const val RENDER_MS = 20_000L
private const val HISTORY_PAGE = 10

fun ElvozoServer.installMarketingVideoRoutes() {
    val base = "/api/marketing-video"
    val video = state.marketingVideo
    fun jobJson(job: VideoJob): JSONObject {
        val started = job.startedAt
        val progress = if (started == null) 0 else ((state.now() - started) * 100 / RENDER_MS).toInt().coerceIn(0, 100)
        val status = when {
            started == null -> "awaiting_review"
            progress >= 100 -> "complete"
            progress == 0 -> "queued"
            else -> "running"
        }
        return JSONObject().put("id", job.id).put("title", job.estimate.request.optString("title"))
            .put("mode", job.estimate.request.optString("mode")).put("status", status).put("progress", progress)
            .put("stageMessage", when (status) { "running" -> "正在合成画面与配音"; "queued" -> "排队中"; else -> "" })
            .put("chargedPoints", job.estimate.points).put("createdAt", isoTime(job.createdAt))
            .put("asset", if (status == "complete") JSONObject().put("id", "${job.id}-video")
                .put("downloadUrl", "$base/jobs/${job.id}/video") else JSONObject.NULL)
    }
    fun ownJob(call: Call): VideoJob {
        val me = call.requireUser()
        return video.jobs[call.param("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "视频任务不存在")
    }

    route("POST", "$base/assets") { call ->
        val me = call.requireUser()
        val mime = call.header("Content-Type").orEmpty().substringBefore(';').trim()
        if (!mime.startsWith("image/") && !mime.startsWith("audio/") && !mime.startsWith("video/")) fail(400, "VALIDATION", "素材类型不支持")
        if (call.bodyBytes.isEmpty()) fail(400, "VALIDATION", "素材为空")
        val asset = VideoAsset("mva-${state.newId("video-asset")}", me.id, call.query("name").orEmpty(), mime, call.bodyBytes)
        video.assets[asset.id] = asset
        call.ok(JSONObject().put("id", asset.id).put("kind", mime.substringBefore('/')).put("name", asset.name)
            .put("previewUrl", "$base/assets/${asset.id}/content"))
    }
    route("GET", "$base/assets/{id}/content") { call ->
        val me = call.requireUser()
        val asset = video.assets[call.param("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "素材不存在")
        call.bytes(asset.bytes, asset.mime)
    }
    route("POST", "$base/estimates") { call ->
        val me = call.requireUser()
        val body = call.body
        val mode = body.optString("mode")
        if (mode !in setOf("store-promo", "owner-speaking")) fail(400, "VALIDATION", "视频模式无效")
        val script = body.optString("script").trim()
        if (body.optString("title").isBlank() || script.isEmpty()) fail(400, "VALIDATION", "请填写标题和口播文案")
        val ids = body.optJSONArray("assetIds") ?: JSONArray()
        if (ids.length() == 0) fail(400, "VALIDATION", "请先上传画面素材")
        for (i in 0 until ids.length()) video.assets[ids.optString(i)]?.takeIf { it.ownerId == me.id } ?: fail(400, "VALIDATION", "素材不存在")
        if (mode == "owner-speaking" && video.assets[body.optString("audioId")]?.ownerId != me.id) fail(400, "VALIDATION", "本人口播需要本人录音")
        // About four characters of speech a second; two points a second.
        val seconds = (script.length + 3) / 4
        val estimate = VideoEstimate("est-${state.newId("video-estimate")}", me.id, state.randomHex(8), JSONObject(body.toString()),
            seconds.coerceAtLeast(5) * 2, seconds.coerceAtLeast(5))
        video.estimates[estimate.id] = estimate
        call.ok(JSONObject().put("id", estimate.id).put("fingerprint", estimate.fingerprint)
            .put("points", estimate.points).put("durationSeconds", estimate.seconds))
    }
    route("POST", "$base/jobs") { call ->
        val me = call.requireUser()
        val body = call.body
        val estimate = video.estimates[body.optString("estimateId")]?.takeIf { it.ownerId == me.id }
            ?: fail(404, "ESTIMATE_NOT_FOUND", "估算已失效，请重新估算")
        if (estimate.fingerprint != body.optString("fingerprint") || !body.optBoolean("confirmed")) fail(409, "ESTIMATE_CHANGED", "估算已变化，请重新确认")
        val requestId = body.optString("requestId")
        video.jobs.values.firstOrNull { it.ownerId == me.id && it.requestId == requestId && requestId.isNotBlank() }
            ?.let { return@route call.ok(jobJson(it)) }
        val job = VideoJob("mvj-${state.newId("video-job")}", me.id, estimate, requestId, state.now())
        if (estimate.request.optString("mode") != "owner-speaking") job.startedAt = state.now()
        video.jobs[job.id] = job
        call.ok(jobJson(job))
    }
    route("GET", "$base/jobs") { call ->
        val me = call.requireUser()
        val page = call.query("page")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val mine = video.jobs.values.filter { it.ownerId == me.id }.sortedByDescending { it.createdAt }
        val slice = mine.drop(page * HISTORY_PAGE).take(HISTORY_PAGE)
        call.ok(JSONObject().put("jobs", call.array(slice.map(::jobJson))).put("page", page)
            .put("hasMore", mine.size > (page + 1) * HISTORY_PAGE))
    }
    // One route for both kinds of job: the assistant's video.render jobs (AI area) are read here too.
    route("GET", "$base/jobs/{id}") { call ->
        call.requireUser()
        state.ai.videoJobs[call.param("id")]?.let { return@route call.ok(it) }
        call.ok(jobJson(ownJob(call)))
    }
    route("POST", "$base/jobs/{id}/confirm") { call ->
        val job = ownJob(call)
        val body = call.body
        if (!body.optBoolean("visualPrivacy") || !body.optBoolean("voiceRights") || !body.optBoolean("platformReviewed")) fail(400, "VALIDATION", "请完成三项人工复核")
        if (job.startedAt == null) { job.reviewed = true; job.startedAt = state.now() }
        call.ok(jobJson(job))
    }
    route("POST", "$base/jobs/{id}/retry") { call ->
        val job = ownJob(call)
        if (jobJson(job).optString("status") != "failed") fail(409, "JOB_NOT_FAILED", "任务未失败，无需重试")
        call.ok(jobJson(job))
    }
    route("GET", "$base/jobs/{id}/video") { call ->
        val job = ownJob(call)
        if (jobJson(job).optString("status") != "complete") fail(409, "JOB_NOT_READY", "视频尚未完成")
        val first = video.assets[job.estimate.request.optJSONArray("assetIds")?.optString(0)] ?: fail(404, "NOT_FOUND", "素材不存在")
        call.bytes(first.bytes, "video/mp4")
    }
}
