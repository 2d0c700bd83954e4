/*
 * SERVER REPLACEMENT: the professional marketing studio API (/marketing-reborn/api/…, read by
 * NativeProfessionalMarketingClient): the bootstrap (settings defaults, the account's draft and
 * its revision, inspiration templates, video styles, tasks and works), draft saves and automatic
 * video tasks, the account's materials and person/voice profiles (listing, deletes, real-person enrollment), cancelling and
 * resuming a task, the music library and the account's uploaded music (/api/local/marketing-studio/bgm).
 * The account center header of 我的 (/api/business/account-center). A task's progress is computed from the server clock since it was submitted
 * (RENDER_MS for the whole render). There is no video renderer: a finished task names its result
 * file, which answers 404 RENDERER_UNAVAILABLE.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class StudioTask(val id: String, val ownerId: Long, val requestId: String, val request: JSONObject, var createdAt: Long) {
    var cancelled = false
}

class StudioAccount {
    var draft = JSONObject()
    var draftRevision = 0L
    var epoch = 0L
    /** Materials and voice samples (kind voice), as the studio lists them under "assets". */
    val assets = ArrayList<JSONObject>()
    /** Real persons (profileId, name, status, readyAssetCount, assets[{uploadId}]). */
    val realProfiles = ArrayList<JSONObject>()
    /** Uploaded background music (id, name, duration). */
    val bgmAssets = ArrayList<JSONObject>()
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

/** The music library: id, title, category, seconds. */
private val studioTracks = listOf(
    listOf("bgm-bright-1", "轻快开场", "欢快", "30"), listOf("bgm-warm-1", "温暖午后", "温馨", "45"), listOf("bgm-news-1", "播报节奏", "资讯", "28"),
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
        val status = when { task.cancelled -> "cancelled"; progress >= 100 -> "completed"; progress == 0 -> "queued"; else -> "running" }
        val source = task.request.optJSONObject("settings")?.optString("source").orEmpty()
        return JSONObject().put("id", task.id).put("status", status).put("progress", progress)
            .put("stage", when (status) { "queued" -> "排队中"; "running" -> "正在生成画面与配音"; else -> "已完成" })
            .put("title", source.take(16)).put("createdAt", isoTime(task.createdAt)).put("updatedAt", isoTime(state.now()))
            .put("settings", task.request.optJSONObject("settings") ?: JSONObject())
            .put("result", if (status == "completed") JSONObject().put("taskId", task.id).put("title", source.take(16))
                .put("video", "/marketing-reborn/results/${task.id}/video.mp4").put("adoptedCopy", source) else JSONObject.NULL)
    }
    fun resources(account: StudioAccount) = JSONObject().put("assets", JSONArray(account.assets))
        .put("realProfiles", JSONArray(account.realProfiles)).put("draftRevision", account.draftRevision)
    fun ownTask(call: Call, me: User) = state.studio.tasks[call.param("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "任务不存在")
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
            .put("jobs", jobs(me)).put("works", JSONArray())
            .put("assets", JSONArray(account.assets)).put("realProfiles", JSONArray(account.realProfiles))
            .put("bgmAssets", JSONArray(account.bgmAssets))
            .put("bgmCatalog", JSONArray(studioTracks.map { (id, title, category, seconds) ->
                JSONObject().put("id", id).put("title", title).put("categoryLabel", category).put("duration", seconds.toInt()).put("source", "library")
            })))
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
        // A video is made only after its quote is paid; payments answer unpaid here, so every request is refused.
        fail(402, "PAYMENT_REQUIRED", "视频制作需先完成支付")
    }
    route("POST", "$base/jobs/{id}/cancel") { call ->
        val task = ownTask(call, call.requireUser())
        if (taskJson(task).optString("status") == "completed") fail(409, "TASK_FINISHED", "任务已结束")
        task.cancelled = true
        call.json(JSONObject().put("job", taskJson(task)))
    }
    route("POST", "$base/jobs/{id}/resume") { call ->
        val task = ownTask(call, call.requireUser())
        if (!task.cancelled) fail(409, "TASK_NOT_RESUMABLE", "任务无需继续")
        task.cancelled = false
        task.createdAt = state.now()
        call.json(taskJson(task))
    }
    route("GET", "$base/assets") { call -> call.json(resources(account(call.requireUser()))) }
    route("POST", "$base/assets/{id}/delete") { call ->
        val account = account(call.requireUser())
        if (call.body.optLong("revision", -1) != account.draftRevision) fail(409, "DRAFT_REVISION_CONFLICT", "草稿已在其他设备更新")
        if (!account.assets.removeIf { it.optString("id") == call.param("id") }) fail(404, "NOT_FOUND", "素材不存在")
        call.json(resources(account))
    }
    route("GET", "$base/profiles") { call -> call.json(resources(account(call.requireUser()))) }
    route("DELETE", "$base/profiles/{id}") { call ->
        val account = account(call.requireUser())
        if (call.body.optLong("revision", -1) != account.draftRevision) fail(409, "DRAFT_REVISION_CONFLICT", "草稿已在其他设备更新")
        val id = call.param("id")
        val removed = account.realProfiles.removeIf { it.optString("profileId") == id } or account.assets.removeIf { it.optString("id") == id }
        if (!removed) fail(404, "NOT_FOUND", "人物档案不存在")
        if (account.draft.optString("realProfileId") == id) { account.draft.put("realProfileId", ""); account.draftRevision++ }
        call.json(resources(account))
    }
    route("GET", "/api/local/marketing-studio/bgm") { call -> call.json(JSONObject().put("assets", JSONArray(account(call.requireUser()).bgmAssets))) }
    route("DELETE", "/api/local/marketing-studio/bgm/{id}") { call ->
        val account = account(call.requireUser())
        if (!account.bgmAssets.removeIf { it.optString("id") == call.param("id") }) fail(404, "NOT_FOUND", "音乐不存在")
        call.json(JSONObject().put("deleted", call.param("id")))
    }
    // Real-person enrollment: the person joins the account's real profiles while the identity check is open.
    route("POST", "$base/profiles/real/enrollments") { call ->
        val account = account(call.requireUser())
        val body = call.body
        val upload = body.optJSONArray("assets")?.optJSONObject(0)?.optString("uploadId").orEmpty()
        if (upload.isBlank() || body.optString("returnAddress").isBlank()) fail(400, "VALIDATION", "缺少人物照片或返回地址")
        val profile = account.realProfiles.firstOrNull { it.optJSONArray("assets")?.optJSONObject(0)?.optString("uploadId") == upload }
            ?: JSONObject().put("profileId", "rp-${state.newId("studio-profile")}").put("name", body.optString("name").ifBlank { "未命名人物" })
                .put("assets", JSONArray().put(JSONObject().put("uploadId", upload))).also { account.realProfiles += it }
        val enrollment = "en-${state.newId("studio-enrollment")}"
        profile.put("status", "AUTH_IN_PROGRESS").put("enrollmentId", enrollment)
        call.json(JSONObject().put("profileId", profile.getString("profileId")).put("enrollmentId", enrollment)
            .put("url", "$origin/marketing-reborn/real-profile-verify.html?enrollment=$enrollment&return=${java.net.URLEncoder.encode(body.getString("returnAddress"), "UTF-8")}"))
    }
    // The account center as the studio's 我的 header reads it (the user with id, code and avatar).
    route("GET", "/api/business/account-center") { call ->
        val me = call.requireUser()
        call.ok(JSONObject().put("user", JSONObject().put("id", me.id).put("displayName", me.displayName).put("username", me.username ?: "")
            .put("elvozoId", me.elvozoId ?: "").put("avatarUrl", me.avatarUrl ?: JSONObject.NULL)))
    }
    route("GET", "/marketing-reborn/results/{id}/video.mp4") { call ->
        val me = call.requireUser()
        state.studio.tasks[call.param("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "任务不存在")
        fail(404, "RENDERER_UNAVAILABLE", "服务替身没有视频渲染器")
    }
}
