/*
 * Builds admin screens for video templates, douyinBase source videos, advertisement slots and
 * service configuration. Each screen is one load call: its first block fetches JSON from an admin
 * endpoint, and its second block adds captions, commands and lists to content. Changes go through
 * edit, confirm or runWrite against the same base paths the screens read from. A template upload
 * passes the picked video through templateCover before uploadTemplateJob sends both files. The source
 * screen reads and writes the activity's groupStatus to filter its query, and adminLabel turns
 * status codes into display labels.
 */
package com.elvozo.app.nativeapp.admin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Base path for the source video list; detail, analysis and withdraw paths are built by appending
 * the queried video id to it.
 */
private const val douyinBase = "/api/business/admin/douyin-source/v1/videos"

private const val templateBase = "/api/business/admin/video-bg-templates"

/**
 * Pairs of category key sent to the server and label shown to the admin; they are spread into
 * choice with *, so this order is the option order.
 */
private val templateCategories = arrayOf(
    "beauty" to "美女跳舞", "fortune-god" to "财神爷", "koi" to "锦鲤", "animal" to "动物",
    "comedy" to "搞笑对话", "luck" to "好运祝福", "handsome" to "帅哥短片",
)

/** Writes the first video frame as a JPEG cover; falls back to a generated placeholder when decoding fails. */
internal suspend fun NativeAdminActivity.templateCover(file: File, name: String): File = withContext(Dispatchers.IO) {
    try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            // At time 0, OPTION_CLOSEST_SYNC asks for the nearest sync frame; a null result means
            // no frame could be decoded, so the placeholder is returned instead.
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return@withContext fallbackCover(name)
            // Caps the longer side at 960 px and never upscales: a 1920x1080 frame gives factor
            // 0.5 and a 960x540 cover, while a 640x360 frame keeps factor 1.
            val scaling = minOf(1f, 960f / maxOf(frame.width, frame.height))
            val scaled = Bitmap.createScaledBitmap(
                frame,
                (frame.width * scaling).toInt().coerceAtLeast(1),
                (frame.height * scaling).toInt().coerceAtLeast(1),
                true,
            )
            // The cover is a temp file in cacheDir that is returned to the caller; nothing here
            // deletes it.
            File.createTempFile("native-admin-cover-", ".jpg", cacheDir).also { cover ->
                FileOutputStream(cover).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            }.also {
                // createScaledBitmap may return the source instance when the size is unchanged, so
                // the scaled bitmap is recycled only if it is a separate object; both are recycled
                // only after the JPEG is written.
                if (scaled !== frame) scaled.recycle()
                frame.recycle()
            }
        } finally {
            // Runs on the normal path, on the early placeholder return and when an exception is
            // thrown, so the retriever is always released.
            retriever.release()
        }
    } catch (_: Exception) {
        // Any exception, for example from setDataSource on an undecodable file, yields the
        // placeholder, so cover extraction alone never aborts an upload.
        fallbackCover(name)
    }
}

/**
 * Draws a 360x640 portrait placeholder with a dark background, a 14 px accent strip at the top,
 * and a centered title above the name, then saves it as a JPEG at quality 86 in cacheDir.
 */
private fun NativeAdminActivity.fallbackCover(name: String): File {
    val bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(19, 32, 42))
    val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(22, 130, 104) }
    canvas.drawRect(0f, 0f, bitmap.width.toFloat(), 14f, accent)
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(238, 247, 244); textAlign = Paint.Align.CENTER; textSize = 34f; typeface = Typeface.DEFAULT_BOLD
    }
    canvas.drawText("示例平台", bitmap.width / 2f, 294f, title)
    val subtitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(155, 180, 173); textAlign = Paint.Align.CENTER; textSize = 20f
    }
    // take(18) keeps a long name to one line within the 360 px width at text size 20.
    canvas.drawText(name.take(18), bitmap.width / 2f, 334f, subtitle)
    return File.createTempFile("native-admin-cover-", ".jpg", cacheDir).also { output ->
        FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 86, it) }
        bitmap.recycle()
    }
}

/**
 * Fetches the template rows once; the upload command and the list both use that snapshot.
 */
fun NativeAdminActivity.renderVideoTemplates() = load({ api.rows(templateBase) }) { templates ->
    adminSectionTitle("视频模板", "上传后自动提取首帧；分类、排序和启用状态影响用户端模板库。")
    content.addView(caption("名称从视频文件名生成，排序自动接在当前模板末尾；视频最大30MB，封面由首帧自动生成，无法解码时使用平台占位封面。", 13))
    content.addView(command("上传新视频模板") {
        // The limit is 31,457,280 bytes, matching the caption. The name is the file name without
        // its last extension, with runs of whitespace collapsed to single spaces and the result
        // trimmed; a blank result is replaced by a default, and the whole is cut to 64 characters.
        // For example, "my  clip.mp4" becomes "my clip".
        chooseFile("video/*", 30L * 1024 * 1024) { file ->
            val generatedName = file.name.substringBeforeLast('.').replace(Regex("\\s+"), " ").trim()
                .ifBlank { "视频模板" }.take(64)
            // One past the highest existing sortOrder; rows without one count as -1. An empty list
            // therefore starts at 0, and rows with 0, 3 and 5 give 6.
            val nextSortOrder = (templates.maxOfOrNull { it.optInt("sortOrder", -1) } ?: -1) + 1
            edit(
                "上传视频模板",
                listOf(choice("category", "分类", "beauty", *templateCategories)),
                "模板名称：$generatedName\n排序：$nextSortOrder（自动生成，不需要手动填写）",
            ) { values ->
                // The cover is built first inside the save block, then sent with the video as file
                // parts next to the name, category and sortOrder fields.
                uploadTemplateJob(file, generatedName, nextSortOrder, values)
            }
        }
    })
    // Rows show their name and a facts summary; picking one opens a detail view of that same row
    // object without refetching it.
    list("视频模板", templates, { str(it, "name") }, {
        facts(it, "categoryLabel" to "分类", "enabled" to "启用", "sortOrder" to "排序", "updatedAt" to "更新时间")
    }) { template ->
        load({ template }) { value ->
            content.addView(caption(str(value, "name"), 18))
            content.addView(command("播放模板视频") { video(str(value, "videoUrl")) })
            content.addView(command("修改模板") {
                val category = str(value, "category")
                // Sends the edited fields as a PATCH to the template's id path; getLong throws if
                // the row has no id.
                edit("修改视频模板", listOf(
                    AdminField("name", "模板名称", str(value, "name"), required = true, maxLength = 60),
                    choice("category", "分类", category, *templateCategories),
                    number("sortOrder", "排序", value.optInt("sortOrder"), maximum = 9999L),
                    flag("enabled", "启用模板", value.optBoolean("enabled")),
                )) { values -> api.call("$templateBase/${value.getLong("id")}", "PATCH", values) }
            })
            content.addView(command("删除模板") {
                // Confirming sends a DELETE to the same id path used for editing.
                confirm("删除模板", "确认删除《${str(value, "name")}》及其素材？此操作不能恢复。", "$templateBase/${value.getLong("id")}", "DELETE")
            })
        }
    }
}

fun NativeAdminActivity.renderDouyin() = load({
    // The status parameter is appended only for the three known values; an empty or any other
    // groupStatus omits it, which the filter labels as everything except withdrawn items.
    val path = "$douyinBase?limit=100${if (groupStatus in setOf("READY", "BLOCKED", "WITHDRAWN")) "&status=$groupStatus" else ""}"
    api.obj(path)
}) { data ->
    adminSectionTitle("抖音素材", "分析任务和播放地址都有时效；状态异常时先刷新，再决定是否重新分析。")
    content.addView(caption("采集素材使用短时效播放地址；地址过期后请刷新。内容分析会提交现有云端分析任务。", 13))
    content.addView(command("筛选素材") {
        // The dialog preselects groupStatus only when it is one of the three values, otherwise the
        // empty option; saving stores the chosen value for the next load.
        edit("筛选抖音素材", listOf(choice(
            "status", "状态", groupStatus.takeIf { it in setOf("READY", "BLOCKED", "WITHDRAWN") }.orEmpty(),
            "" to "全部（不含已下架）", "READY" to "可展示", "BLOCKED" to "已拦截", "WITHDRAWN" to "已下架",
        ))) { values -> groupStatus = str(values, "status") }
    })
    content.addView(command("分析未处理素材") {
        // Sends an empty JSON body to the batch path; the server picks which items count as
        // unprocessed.
        confirm("分析未处理素材", "确认批量提交未处理素材？将调用当前平台已配置的云端分析服务。", "$douyinBase/analysis/batch", body = JSONObject())
    })
    // Asks the server to refresh every running analysis; refreshDouyinAnalysis hands the batch
    // result to reportAnalysisBatch, which throws inside runWrite when any item failed.
    content.addView(command("刷新分析中") { runWrite { refreshDouyinAnalysis() } })
    // The fallback title is used only when an item has no video object; a video object without a
    // title gives whatever str returns.
    list("素材（当前最多100条，可搜索标题、作者与标签）", rows(data, "items"), { it.optJSONObject("video")?.let { video -> str(video, "title") } ?: "未命名素材" }, { item ->
        val video = item.optJSONObject("video") ?: JSONObject()
        val analysis = item.optJSONObject("analysis") ?: JSONObject()
        // summary and errorMessage are joined with no separator, so in practice only the one that
        // is present shows.
        facts(video, "authorName" to "作者", "externalVideoId" to "作品编号", "status" to "状态", "colorTag" to "彩种标签", "formatTags" to "形式标签", "sceneTags" to "场景标签") +
            "\n分析：${adminLabel(str(analysis, "status", "NONE"))}\n${str(analysis, "summary")}${str(analysis, "errorMessage")}"
    }) { item ->
        load({ item }) { value ->
            val video = value.getJSONObject("video")
            // The queried id is reused in the detail, analysis and withdraw paths; getJSONObject
            // above throws for an item without a video, which the list summary tolerated.
            val videoId = query(str(video, "id"))
            val analysis = value.optJSONObject("analysis") ?: JSONObject()
            content.addView(caption(str(video, "title"), 18))
            // A playback command appears only for a non-blank videoUrl; otherwise the server's
            // playbackError or a default message is shown.
            if (str(value, "videoUrl").isNotBlank()) content.addView(command("播放素材") { video(str(value, "videoUrl")) })
            else content.addView(caption(str(value, "playbackError", "暂无播放地址")))
            if (str(analysis, "status") == "READY") content.addView(command("查看内容分析") {
                // Detail is fetched fresh from the per-video path rather than taken from the list
                // row; scenes are numbered from 1.
                load({ api.obj("$douyinBase/$videoId") }) { detail ->
                    val result = detail.optJSONObject("analysis") ?: JSONObject()
                    content.addView(caption(str(result, "summary"), 17))
                    content.addView(caption(facts(detail, "model" to "模型", "version" to "版本", "completedAt" to "完成时间"), 13))
                    rows(result, "scenes").forEachIndexed { index, scene ->
                        card("第${index + 1}段 · ${str(scene, "start")}～${str(scene, "end")}秒",
                            facts(scene, "description" to "画面", "text" to "画面文字", "speech" to "口播"))
                    }
                }
            })
            // A running analysis gets only a refresh command, so it cannot be submitted again
            // while it runs.
            if (str(analysis, "status") == "RUNNING") content.addView(command("刷新此条分析") { runWrite { refreshDouyinAnalysis(videoId) } })
            else {
                // READY and SUBMISSION_UNKNOWN send force=true to overwrite the earlier result;
                // NONE, FAILED and any other status send force=false.
                val force = str(analysis, "status") in setOf("READY", "SUBMISSION_UNKNOWN")
                content.addView(command(if (force) "重新分析素材" else "分析素材") {
                    confirm(if (force) "重新分析素材" else "分析素材", if (force) "将覆盖已有分析结果并提交云端任务，确认继续？" else "确认提交该素材进行云端内容分析？",
                        "$douyinBase/$videoId/analysis", body = JSONObject().put("force", force))
                })
            }
            if (str(video, "status") != "WITHDRAWN") content.addView(command("下架素材") {
                confirm("下架素材", "确认下架《${str(video, "title")}》？下架后用户模板库不再展示。",
                    "$douyinBase/$videoId/withdraw", body = JSONObject().put("expectedRevision", video.getLong("revision")))
            })
        }
    }
}

/** Throws when any item of a batch analysis result failed or carries an error code. */
internal fun reportAnalysisBatch(result: JSONObject) {
    // Only the first failing item is reported; its errorMessage is used, or a refresh hint when it
    // has none.
    val failure = rows(result, "items").firstOrNull { str(it, "status") == "FAILED" || str(it, "errorCode").isNotBlank() }
    if (failure != null) throw IllegalArgumentException("部分分析未成功：${str(failure, "errorMessage", "请刷新检查各素材结果")}")
}

/**
 * Copies the slot through a toString round trip, so the displayed object is untouched, and PATCHes
 * a slots object holding only this slot under its key.
 */
private fun NativeAdminActivity.saveAd(slot: JSONObject, values: JSONObject) = runWrite {
    api.call("/api/business/admin/advertisements", "PATCH", JSONObject().put("slots", JSONObject().put(str(slot, "key"), JSONObject(slot.toString()).apply {
        // Every edited value overwrites the field of the same name on the copy; fields that were
        // not edited keep their current values.
        val names = values.keys(); while (names.hasNext()) { val name = names.next(); put(name, values.get(name)) }
    })))
}

fun NativeAdminActivity.renderAdvertisements() = load({ api.rows("/api/business/admin/advertisements", "slots") }) { slots ->
    adminSectionTitle("广告位置", "每个位置单独保存；文字、样式、时间和图片均沿用平台展示规则。")
    content.addView(caption("每个广告位置单独保存，发布后沿用平台现有展示规则。图片最大2MB。", 13))
    list("广告位置", slots, { str(it, "label", str(it, "key")) }, { facts(it, "enabled" to "启用", "text" to "广告文字", "linkUrl" to "跳转地址", "speedLevel" to "速度", "startsAt" to "开始时间", "endsAt" to "结束时间") }) { slot ->
        load({ slot }) { value ->
            content.addView(caption(str(value, "label"), 18))
            val image = str(value, "imageData")
            // Decodes only data URLs shorter than 3,145,728 characters, taking the base64 text
            // after the first comma; a 2 MB image encodes to roughly 2.8 million characters, which
            // fits.
            if (image.startsWith("data:image/") && image.length < 3 * 1024 * 1024) {
                val bytes = Base64.decode(image.substringAfter(','), Base64.DEFAULT)
                // The preview fills the width (-1) at a fixed height of 160 converted by px.
                content.addView(ImageView(this).apply { setImageBitmap(adminBitmap(bytes)); adjustViewBounds = true },
                    LinearLayout.LayoutParams(-1, px(160)))
            }
            content.addView(command("编辑广告内容与样式") {
                edit("编辑${str(value, "label")}", listOf(
                    flag("enabled", "启用此广告位置", value.optBoolean("enabled")),
                    AdminField("text", "广告文字", str(value, "text"), AdminKind.LONG_TEXT, maxLength = 240),
                    AdminField("linkUrl", "跳转地址（https或站内路径）", str(value, "linkUrl"), maxLength = 1000),
                    AdminField("fontColor", "字体颜色（#RRGGBB）", str(value, "fontColor", "#f4f8fa"), required = true, maxLength = 7),
                    flag("backgroundEnabled", "展示背景颜色", value.optBoolean("backgroundEnabled", true)),
                    AdminField("backgroundColor", "背景颜色（#RRGGBB）", str(value, "backgroundColor", "#12232b"), required = true, maxLength = 7),
                    number("speedLevel", "速度（0最慢，50最快）", value.optInt("speedLevel", 26), maximum = 50L),
                    date("startsAt", "开始时间", str(value, "startsAt")), date("endsAt", "结束时间", str(value, "endsAt")),
                )) { values -> saveAdvertisement(value, values) }
            })
            // Images are limited to 2,097,152 bytes and saved through saveAd as the slot's
            // imageData field.
            content.addView(command("选择并上传广告图片") { chooseFile("image/*", 2L * 1024 * 1024) { file ->
                saveAd(value, JSONObject().put("imageData", file.imageData()))
            } })
            // Sends the full slot copy with imageData set to an empty string, so the text and
            // style fields are re-sent unchanged.
            content.addView(command("清除广告图片") { confirm("清除广告图片", "确认清除该广告位置的图片？广告文字保留。", "/api/business/admin/advertisements", "PATCH", JSONObject().put("slots", JSONObject().put(str(value, "key"), JSONObject(value.toString()).put("imageData", "")))) })
        }
    }
}

fun NativeAdminActivity.renderConfiguration() = load({
    // The two requests run one after another in the load block, and both results reach the view as
    // a pair.
    val overview = api.obj("/api/business/admin/overview")
    val edition = api.obj("/api/business/admin/product-edition")
    overview to edition
}) { (overview, edition) ->
    adminSectionTitle("服务配置", "先确认全站开通版本，再分别检查短信、社交、支付和在线AI配置。")
    content.addView(caption("当前平台版本：${str(edition, "name", str(edition, "edition"))}", 18))
    content.addView(command("修改全站开通版本") { editEdition(edition) })
    // A missing configuration object throws after the edition caption and command have already
    // been added.
    val configuration = overview.optJSONObject("configuration") ?: throw IllegalStateException("服务配置数据缺失")
    listOf("sms" to "短信验证码", "wechat" to "微信开放平台", "qq" to "QQ互联", "payment" to "支付服务", "ai" to "在线AI连续对话").forEach { (key, title) ->
        val item = configuration.optJSONObject(key) ?: JSONObject()
        val card = card(title, str(item, "provider"))
        card.addView(adminStatusRow("配置状态", if (item.optBoolean("configured")) "已配置" else "待配置", item.optBoolean("configured")))
        if (key == "ai") {
            card.addView(command("配置在线AI连续对话") { editAiChat(item) })
            // The connection test is offered only for a configured AI section and posts an empty
            // body.
            if (item.optBoolean("configured")) card.addView(command("测试AI连接") { runWrite { testAiConfiguration() } })
        }
    }
}

private fun NativeAdminActivity.editEdition(edition: JSONObject) = edit("全站开通版本", listOf(
    choice("edition", "开通版本", str(edition, "edition", "dual"), "welfare" to "福彩版", "sports" to "体彩版", "jingcai" to "竞彩版", "sports-full" to "体彩全套版", "dual" to "双彩版"),
), "保存后全站按所选版本隔离，已打开的页面刷新后生效。") { values ->
    api.call("/api/business/admin/product-edition", "PATCH", values)
}

private fun NativeAdminActivity.editAiChat(item: JSONObject) = edit("配置在线AI连续对话", listOf(
    flag("enabled", "启用在线AI", item.optBoolean("enabled")),
    AdminField("endpoint", "API地址", str(item, "endpoint"), required = true, maxLength = 1000),
    AdminField("model", "模型名称", str(item, "provider").takeIf { it != "not-configured" }.orEmpty(), maxLength = 160),
    AdminField("apiKey", "API密钥（留空保留）", kind = AdminKind.PASSWORD, maxLength = 1000),
    flag("clearKey", "清除服务器已保存的密钥"),
), if (str(item, "source") == "server-environment") "当前服务器环境变量优先生效。" else "密钥只提交到当前平台服务器，留空保留已保存密钥。") { config ->
    saveAiConfiguration(config)
}

/**
 * Lookup is exact and case-sensitive, so "ready" is not matched by "READY"; unknown values are
 * returned unchanged.
 */
internal fun adminLabel(value: String): String = mapOf(
    "true" to "是", "false" to "否", "system_admin" to "最高管理员", "owner" to "店主", "staff" to "登记员",
    "user" to "普通用户", "salesperson" to "业务员",
    "real" to "真实身份", "simulated" to "模拟身份", "transferred" to "原转移用户",
    "general" to "一般用户", "important" to "重点用户", "disabled" to "已禁封",
    "active" to "有效", "inactive" to "未启用", "suspended" to "已暂停", "expired" to "已过期",
    "draft" to "草稿", "pending" to "待处理", "approved" to "已通过", "published" to "已发布",
    "rejected" to "已驳回", "revoked" to "已撤销", "processing" to "处理中", "resolved" to "已解决",
    "completed" to "已完成", "changes_requested" to "需修改",
    "confirmed" to "已确认",
    "welfare" to "福彩版", "sports" to "体彩版", "dual" to "双彩版",
    "fc3d" to "福彩3D", "ssq" to "双色球", "kl8" to "快乐8", "pl3" to "排列3",
    "pl5" to "排列5", "dlt" to "大乐透", "jc" to "竞彩",
    "article" to "技术文章", "text_course" to "图文课程", "video_course" to "视频课程",
    "READY" to "已就绪", "BLOCKED" to "已拦截", "WITHDRAWN" to "已下架",
    "NONE" to "未分析", "RUNNING" to "分析中", "FAILED" to "分析失败", "SUBMISSION_UNKNOWN" to "提交结果待核对",
)[value] ?: value
