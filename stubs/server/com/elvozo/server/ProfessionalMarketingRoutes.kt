/*
 * SERVER REPLACEMENT: the professional marketing studio API (/marketing-reborn/api/…, read by
 * NativeProfessionalMarketingClient): the bootstrap (settings defaults, the account's draft and
 * its revision, inspiration templates, video styles, tasks and works), draft saves and automatic
 * video tasks. A task's progress is computed from the server clock since it was submitted
 * (RENDER_MS for the whole render). There is no video renderer: a finished task names its result
 * file, which answers 404 RENDERER_UNAVAILABLE.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class StudioTask(val id: String, val ownerId: Long, val requestId: String, val request: JSONObject, val createdAt: Long)

class StudioAccount {
    var draft = JSONObject()
    var draftRevision = 0L
    var epoch = 0L
}

class ProfessionalMarketingState {
    val accounts = HashMap<Long, StudioAccount>()
    val tasks = LinkedHashMap<String, StudioTask>()
}

val ServerState.studio: ProfessionalMarketingState get() = part { ProfessionalMarketingState() }

private val studioStyles = listOf(
    "AUTO" to "智能匹配", "NATURAL_TALK" to "自然口播", "FAST_TALK" to "快节奏口播", "KNOWLEDGE_EXPLAINER" to "知识讲解",
    "LIGHT_HUMOR" to "轻松幽默", "WARM_RESONANCE" to "温暖共鸣", "PLOT_PERFORMANCE" to "剧情演绎", "LIFE_RECORD" to "生活记录",
    "QUALITY_ATMOSPHERE" to "质感氛围",
)

/** The inspiration templates; their reviewed media come from the app's bundled catalogue. */
private val studioTemplates = listOf(
    listOf("store-opening", "新店开业", "opening", "开业活动", "记录新店开业的热闹场面，邀请街坊进店。"),
    listOf("draw-night", "开奖之夜", "draw", "开奖播报", "开奖之夜，带大家一起关注最新开奖，理性购彩。"),
)

fun ElvozoServer.installProfessionalMarketingRoutes() {
    val base = "/marketing-reborn/api"
    fun account(user: User) = state.studio.accounts.getOrPut(user.id) { StudioAccount() }
    fun taskJson(task: StudioTask): JSONObject {
        val progress = ((state.now() - task.createdAt) * 100 / RENDER_MS).toInt().coerceIn(0, 100)
        val status = when { progress >= 100 -> "completed"; progress == 0 -> "queued"; else -> "running" }
        val source = task.request.optJSONObject("settings")?.optString("source").orEmpty()
        return JSONObject().put("id", task.id).put("status", status).put("progress", progress)
            .put("stage", when (status) { "queued" -> "排队中"; "running" -> "正在生成画面与配音"; else -> "已完成" })
            .put("title", source.take(16)).put("createdAt", isoTime(task.createdAt)).put("updatedAt", isoTime(state.now()))
            .put("settings", task.request.optJSONObject("settings") ?: JSONObject())
            .put("result", if (status == "completed") JSONObject().put("taskId", task.id).put("title", source.take(16))
                .put("video", "/marketing-reborn/results/${task.id}/video.mp4").put("adoptedCopy", source) else JSONObject.NULL)
    }
    fun jobs(user: User) = JSONArray(state.studio.tasks.values.filter { it.ownerId == user.id }.sortedByDescending { it.createdAt }.map(::taskJson))

    route("GET", "$base/bootstrap") { call ->
        val me = call.requireUser()
        val account = account(me)
        call.json(JSONObject()
            .put("defaults", JSONObject().put("source", "").put("duration", 12).put("videoStyleId", "AUTO").put("speechRate", 1.0))
            .put("draft", account.draft).put("draftRevision", account.draftRevision).put("taskHistoryEpoch", account.epoch)
            .put("videoStyles", JSONArray(studioStyles.map { (id, label) -> JSONObject().put("id", id).put("label", label).put("summary", "${label}风格的成片") }))
            .put("inspirationTemplates", JSONArray(studioTemplates.map { (id, title, category, categoryLabel, prompt) ->
                JSONObject().put("id", id).put("version", "1").put("title", title).put("categoryId", category)
                    .put("categoryLabel", categoryLabel).put("hot", true).put("prompt", prompt).put("durationSeconds", 12)
            }))
            .put("jobs", jobs(me)).put("works", JSONArray()))
    }
    route("PUT", "$base/draft") { call ->
        val me = call.requireUser()
        val account = account(me)
        if (call.body.optLong("revision", -1) != account.draftRevision) fail(409, "DRAFT_REVISION_CONFLICT", "草稿已在其他设备更新")
        account.draft = call.body.optJSONObject("draft") ?: fail(400, "VALIDATION", "缺少草稿")
        account.draftRevision++
        call.json(JSONObject().put("draftRevision", account.draftRevision))
    }
    route("GET", "$base/jobs") { call -> call.json(JSONObject().put("jobs", jobs(call.requireUser()))) }
    route("POST", "$base/jobs") { call ->
        val me = call.requireUser()
        val account = account(me)
        val body = call.body
        if (body.optString("kind") != "video") fail(400, "VALIDATION", "任务类型无效")
        val settings = body.optJSONObject("settings") ?: fail(400, "VALIDATION", "缺少制作设置")
        if (settings.optString("source").isBlank()) fail(400, "VALIDATION", "请先填写内容")
        if (settings.optString("videoStyleId") !in studioStyles.map { it.first }) fail(400, "VALIDATION", "视频风格无效")
        if (body.optLong("revision", -1) != account.draftRevision || body.optLong("taskHistoryEpoch", -1) != account.epoch) {
            fail(409, "DRAFT_REVISION_CONFLICT", "制作设置已在其他设备更新，请刷新")
        }
        val requestId = body.optString("requestId")
        val task = state.studio.tasks.values.firstOrNull { it.ownerId == me.id && it.requestId == requestId }
            ?: StudioTask("pm-${state.newId("studio-task")}", me.id, requestId, body, state.now()).also { state.studio.tasks[it.id] = it }
        account.draft = JSONObject(settings.toString())
        account.draftRevision++
        call.json(JSONObject().put("job", taskJson(task)).put("draftRevision", account.draftRevision))
    }
    route("GET", "/marketing-reborn/results/{id}/video.mp4") { call ->
        val me = call.requireUser()
        state.studio.tasks[call.param("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "任务不存在")
        fail(404, "RENDERER_UNAVAILABLE", "服务替身没有视频渲染器")
    }
}
