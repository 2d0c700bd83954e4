/*
 * SERVER REPLACEMENT: the professional marketing studio API (/marketing-reborn/api/…, read by
 * NativeProfessionalMarketingClient): the bootstrap (settings defaults, the account's draft and
 * its revision, inspiration templates, video styles, tasks and works), draft saves and automatic
 * video tasks, the account's materials and person/voice profiles (listing, deletes, real-person enrollment), its actors
 * (created, edited by id, deleted at the draft's revision), cancelling and
 * resuming a task, the music library and the account's uploaded music (/api/local/marketing-studio/bgm).
 * Copy jobs answer at once with a scene plan cut from the source at its sentence ends, written into the
 * draft. A video is quoted from the duration pricing (/video/quote); the job made with that quote waits
 * for its payment, whose Alipay order is never paid here (a test seeds a paid task). The delivery card
 * follows the account's latest task. Uploads are prepared, but their presigned target has nothing
 * listening, so complete answers UPLOAD_INCOMPLETE. Errors come as {code, error} as the studio client reads them.
 * The account center header of 我的 (/api/business/account-center). A task's progress is computed from the server clock since it was submitted
 * (RENDER_MS for the whole render). There is no video renderer: a finished task names its result
 * file, which answers 404 RENDERER_UNAVAILABLE.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class StudioTask(val id: String, val ownerId: Long, val requestId: String, val request: JSONObject, var createdAt: Long) {
    var cancelled = false
    /** The video's payment order; a task with one still AWAITING_PAYMENT waits and does not render. */
    var payment: JSONObject? = null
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
    /** Actors (id, name, role owner for the lead). */
    val actors = ArrayList<JSONObject>()
    /** Prepared uploads by id: what prepare was told; none is ever received. */
    val uploads = LinkedHashMap<String, JSONObject>()
    /** Tasks whose delivery card was closed. */
    val acknowledged = HashSet<String>()
}

/** A quote for one video request: the account and the amount it was given. */
class StudioQuote(val ownerId: Long, val amount: Double, val seconds: Int)

class ProfessionalMarketingState {
    val accounts = HashMap<Long, StudioAccount>()
    val tasks = LinkedHashMap<String, StudioTask>()
    val quotes = HashMap<String, StudioQuote>()
}

/** Per-second price of a studio video, and the watermark removal uplift rate (bounded 0.50..2.00). */
private const val STUDIO_UNIT_PRICE = 1.5
private const val STUDIO_LOGO_RATE = 0.10

private fun round2(value: Double) = Math.round(value * 100) / 100.0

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
    // The studio client reads a failure as {code, error: message}, so this file's routes answer their errors so.
    fun route(method: String, pattern: String, handler: (Call) -> okhttp3.mockwebserver.MockResponse) = this.route(method, pattern) { call ->
        try { handler(call) } catch (error: ApiError) { call.json(JSONObject().put("code", error.code).put("error", error.message), error.status) }
    }
    fun account(user: User) = state.studio.accounts.getOrPut(user.id) { StudioAccount() }
    fun taskJson(task: StudioTask): JSONObject {
        val progress = ((state.now() - task.createdAt) * 100 / RENDER_MS).toInt().coerceIn(0, 100)
        val unpaid = task.payment?.optString("status") == "AWAITING_PAYMENT"
        val status = when { task.cancelled -> "cancelled"; unpaid -> "awaiting_payment"; progress >= 100 -> "completed"; progress == 0 -> "queued"; else -> "running" }
        val source = task.request.optJSONObject("settings")?.optString("source").orEmpty()
        return JSONObject().put("id", task.id).put("status", status).put("progress", progress)
            .put("stage", when (status) { "queued" -> "排队中"; "running" -> "正在生成画面与配音"; "awaiting_payment" -> "付款后开始制作"; else -> "已完成" })
            .put("payment", task.payment ?: JSONObject.NULL)
            .put("title", source.take(16)).put("createdAt", isoTime(task.createdAt)).put("updatedAt", isoTime(state.now()))
            .put("settings", task.request.optJSONObject("settings") ?: JSONObject())
            .put("result", if (status == "completed") JSONObject().put("taskId", task.id).put("title", source.take(16))
                .put("video", "/marketing-reborn/results/${task.id}/video.mp4").put("adoptedCopy", source) else JSONObject.NULL)
    }
    fun resources(account: StudioAccount) = JSONObject().put("assets", JSONArray(account.assets))
        .put("realProfiles", JSONArray(account.realProfiles)).put("draftRevision", account.draftRevision)
    fun ownTask(call: Call, me: User) = state.studio.tasks[call.param("id")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "任务不存在")
    fun jobs(user: User) = JSONArray(state.studio.tasks.values.filter { it.ownerId == user.id }.sortedByDescending { it.createdAt }.map(::taskJson))
    fun amount(settings: JSONObject): Double {
        val base = round2(STUDIO_UNIT_PRICE * settings.optInt("duration", 12))
        val logo = settings.optJSONObject("marking")?.optBoolean("removeLogo") == true
        return round2(base + if (logo) round2(base * STUDIO_LOGO_RATE).coerceIn(0.5, 2.0) else 0.0)
    }
    /** The delivery card of the account's latest task. */
    fun delivery(user: User): JSONObject {
        val own = state.studio.tasks.values.filter { it.ownerId == user.id }
        val latest = own.maxByOrNull { it.createdAt } ?: return JSONObject().put("state", "IDLE")
        val job = taskJson(latest)
        val deliveryState = when (job.getString("status")) {
            "awaiting_payment" -> "PAYMENT"; "queued", "running" -> "RUNNING"; "completed" -> "DELIVERED"; else -> "ATTENTION"
        }
        return JSONObject().put("state", deliveryState).put("jobId", latest.id).put("title", job.optString("title"))
            .put("progress", job.optInt("progress")).put("durationSeconds", job.getJSONObject("settings").optDouble("duration", 0.0))
            .put("runningCount", own.count { taskJson(it).optString("status") in setOf("queued", "running") })
            .put("acknowledged", latest.id in account(user).acknowledged).put("error", if (deliveryState == "ATTENTION") "任务已取消" else "")
    }
    fun validVideo(body: JSONObject, account: StudioAccount): JSONObject {
        val settings = body.optJSONObject("settings") ?: fail(400, "VALIDATION", "缺少制作设置")
        if (settings.optString("source").isBlank()) fail(400, "VALIDATION", "请先填写内容")
        if (settings.optString("videoStyleId") !in studioStyles.map { it.first }) fail(400, "VALIDATION", "视频风格无效")
        if (body.optLong("revision", -1) != account.draftRevision || body.optLong("taskHistoryEpoch", -1) != account.epoch) {
            fail(409, "DRAFT_REVISION_CONFLICT", "制作设置已在其他设备更新，请刷新")
        }
        return settings
    }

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
            .put("bgmAssets", JSONArray(account.bgmAssets)).put("actors", JSONArray(account.actors)).put("delivery", delivery(me))
            .put("durationPricing", JSONObject().put("unitPrice", STUDIO_UNIT_PRICE).put("removeLogoUpliftRate", STUDIO_LOGO_RATE)
                .put("removeLogoPricingProtocol", "remove-brand-watermark-uplift-v2"))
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
    route("GET", "$base/jobs") { call -> call.requireUser().let { call.json(JSONObject().put("jobs", jobs(it)).put("delivery", delivery(it))) } }
    route("POST", "$base/video/quote") { call ->
        val me = call.requireUser()
        val settings = validVideo(call.body, account(me))
        val quote = StudioQuote(me.id, amount(settings), settings.optInt("duration", 12))
        val id = "q-${state.newId("studio-quote")}"
        state.studio.quotes[id] = quote
        call.json(JSONObject().put("amount", quote.amount).put("durationSeconds", quote.seconds)
            .put("paymentConfirmation", JSONObject().put("quoteId", id).put("amount", quote.amount)))
    }
    route("POST", "$base/jobs") { call ->
        val me = call.requireUser()
        val account = account(me)
        val body = call.body
        val settings = validVideo(body, account)
        if (body.optString("kind") == "copy") {
            // The copy is the source itself; its scenes are its sentences, timed over the duration by length.
            val copy = settings.getString("source").trim()
            val sentences = copy.split(Regex("(?<=[。！？!?；;])")).filter(String::isNotEmpty)
            val duration = settings.optDouble("duration", 12.0)
            var start = 0.0
            val scenes = JSONArray(sentences.mapIndexed { index, sentence ->
                val end = if (index == sentences.lastIndex) duration else round2(start + duration * sentence.length / copy.length)
                JSONObject().put("speech", sentence).put("start", start).put("end", end).put("duration", round2(end - start))
                    .put("description", "第${index + 1}段口播配门店画面").also { start = end }
            })
            val headline = sentences.first().trimEnd('。', '！', '？', '!', '?', '；', ';').take(16)
            val realProfile = settings.optString("realProfileId")
            (settings.optJSONObject("versions") ?: JSONObject().also { settings.put("versions", it) }).put("autoCopyBody", copy).put("mobileApprovedCopy", copy).put("autoCopyHeadline", headline)
                .put("autoCopySourceInput", settings.getString("source")).put("autoCopyBusiness", settings.optString("business"))
                .put("autoCopyLotteryPlay", settings.optString("lotteryPlay")).put("autoCopyVideoStyle", settings.getString("videoStyleId"))
                .put("autoCopyCast", if (realProfile.isBlank()) "NONE::" else "SELECTED:$realProfile:").put("autoCopyDuration", duration)
                .put("autoCopySpeechRate", settings.optDouble("speechRate", 1.0)).put("autoPlanPending", false)
                .put("mobileCopyRegenerationRequired", false).put("mobileDurationFitRequired", false)
                .put("autoVisualPlan", JSONObject().put("schemaVersion", 2).put("spokenCopy", copy).put("scenes", scenes))
            account.draft = settings
            account.draftRevision++
            val job = JSONObject().put("id", "copy-${state.newId("studio-copy")}").put("kind", "auto-copy").put("status", "done")
                .put("result", JSONObject().put("copy", copy).put("headline", headline))
            return@route call.json(JSONObject().put("job", job).put("draft", settings).put("draftRevision", account.draftRevision))
        }
        if (body.optString("kind") != "video") fail(400, "VALIDATION", "任务类型无效")
        // A video is made only after its quote is paid: the quote's confirmation makes the task and its payment order.
        val confirmation = body.optJSONObject("paymentConfirmation") ?: fail(402, "PAYMENT_REQUIRED", "视频制作需先确认费用")
        val quote = state.studio.quotes.remove(confirmation.optString("quoteId"))?.takeIf { it.ownerId == me.id }
            ?: fail(409, "QUOTE_EXPIRED", "报价已失效，请重新报价")
        if (quote.amount != amount(settings)) fail(409, "QUOTE_CHANGED", "制作设置已变化，请重新报价")
        val task = StudioTask("pm-${state.newId("studio-task")}", me.id, body.optString("requestId"), body, state.now())
        task.payment = JSONObject().put("orderNo", "V${state.now()}${state.newId("studio-order")}").put("jobId", task.id)
            .put("status", "AWAITING_PAYMENT").put("channel", "ALIPAY").put("canPay", true).put("amount", quote.amount)
            .put("expiresAt", java.time.Instant.ofEpochMilli(state.now() + 30 * 60_000L).toString())
            .put("video", JSONObject().put("status", "AWAITING_PAYMENT").put("title", settings.getString("source").take(16)).put("duration", quote.seconds))
        state.studio.tasks[task.id] = task
        call.json(JSONObject().put("job", taskJson(task)).put("delivery", delivery(me)))
    }
    route("GET", "$base/jobs/{id}/payment") { call -> call.json(ownTask(call, call.requireUser()).payment ?: fail(404, "NOT_FOUND", "任务没有订单")) }
    route("GET", "$base/payments") { call ->
        val me = call.requireUser()
        // All accounts' orders only for a platform admin; anyone else sees their own.
        val everyone = call.query("mine") == "false" && me.role == "system_admin"
        call.json(JSONObject().put("payments", JSONArray(state.studio.tasks.values.filter { everyone || it.ownerId == me.id }
            .mapNotNull { it.payment }.filter { call.query("status").isNullOrBlank() || it.optString("status") == call.query("status") })))
    }
    route("POST", "$base/jobs/{id}/pay") { call ->
        val payment = ownTask(call, call.requireUser()).payment ?: fail(404, "NOT_FOUND", "任务没有订单")
        if (payment.optString("status") != "AWAITING_PAYMENT") fail(409, "ORDER_NOT_PAYABLE", "订单当前不可支付")
        // An Alipay app-pay order string in the real layout; nothing here can sign it for Alipay, so it never comes back paid.
        val content = JSONObject().put("out_trade_no", payment.getString("orderNo")).put("total_amount", "%.2f".format(payment.getDouble("amount")))
            .put("subject", "营销视频制作").put("product_code", "QUICK_MSECURITY_PAY")
        val params = linkedMapOf("app_id" to "2021000000000000", "biz_content" to content.toString(), "charset" to "utf-8",
            "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to isoTime(state.now()), "version" to "1.0")
        params["sign"] = state.randomHex(64)
        call.json(JSONObject().put("mode", "ALIPAY_APP").put("orderNo", payment.getString("orderNo"))
            .put("orderString", params.entries.joinToString("&") { (key, value) -> key + "=" + java.net.URLEncoder.encode(value, "UTF-8") }))
    }
    route("POST", "$base/delivery/ack") { call ->
        val me = call.requireUser()
        val task = state.studio.tasks[call.body.optString("jobId")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "任务不存在")
        account(me).acknowledged += task.id
        call.json(delivery(me))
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
    // Uploads: prepare answers a ticket whose presigned HTTPS target has nothing listening (the replacement
    // holds no object storage), so no file arrives and complete refuses.
    for (kind in listOf("assets", "profiles")) route("POST", "$base/$kind/upload") { call ->
        val account = account(call.requireUser())
        val body = call.body
        when (body.optString("phase")) {
            "prepare" -> {
                if (body.optString("name").isBlank() || body.optLong("size") <= 0) fail(400, "VALIDATION", "缺少文件名或大小")
                if (body.optLong("revision", -1) != account.draftRevision) fail(409, "DRAFT_REVISION_CONFLICT", "草稿已在其他设备更新")
                val id = "up-${state.newId("studio-upload")}"
                account.uploads[id] = JSONObject(body.toString()).put("id", id).put("received", false)
                call.json(JSONObject().put("id", id).put("upload", JSONObject().put("url", "https://127.0.0.1:1/marketing-reborn/uploads/$id")
                    .put("fields", JSONObject().put("key", "uploads/$id/${body.getString("name")}"))))
            }
            "complete" -> {
                val upload = account.uploads[body.optString("id")] ?: fail(404, "NOT_FOUND", "上传不存在")
                if (!upload.getBoolean("received")) fail(409, "UPLOAD_INCOMPLETE", "文件尚未上传完成")
                call.json(resources(account))
            }
            else -> fail(400, "VALIDATION", "上传步骤无效")
        }
    }
    route("POST", "$base/actors") { call ->
        val account = account(call.requireUser())
        val name = call.body.optString("name").trim().ifBlank { fail(400, "VALIDATION", "请填写主角名称") }
        // An actor named by id is edited in place; one without an id is added.
        val id = call.body.optString("id")
        val actor = if (id.isBlank()) JSONObject().put("id", "actor-${state.newId("studio-actor")}").also { account.actors += it }
            else account.actors.firstOrNull { it.optString("id") == id } ?: fail(404, "NOT_FOUND", "演员不存在")
        if (call.body.optBoolean("isDefaultLead")) account.actors.forEach { it.put("isDefaultLead", false) }
        actor.put("name", name).put("isDefaultLead", call.body.optBoolean("isDefaultLead")).put("rightsConfirmed", call.body.optBoolean("rightsConfirmed"))
        call.json(JSONObject().put("actors", JSONArray(account.actors)))
    }
    route("POST", "$base/actors/{id}/delete") { call ->
        val account = account(call.requireUser())
        if (call.body.optLong("expectedRevision", -1) != account.draftRevision) fail(409, "DRAFT_REVISION_CONFLICT", "草稿已在其他设备更新")
        if (!account.actors.removeIf { it.optString("id") == call.param("id") }) fail(404, "NOT_FOUND", "演员不存在")
        call.json(JSONObject().put("actors", JSONArray(account.actors)))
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
    // The account center as the studio's 我的 header reads it (the user with id, code and avatar), in the envelope ChatGraph reads.
    this.route("GET", "/api/business/account-center") { call ->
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
