/*
 * Builds the native admin screens for professional content (knowledge entries, information items
 * and AI answer feedback) and for learning articles and courses, as extensions on
 * NativeAdminActivity. Each render function fetches data inside load, then adds a section title,
 * command buttons and a list or detail view to content. Forms are assembled as AdminField lists
 * and handed to edit, whose callback sends POST or PATCH calls to admin endpoints; deletions go
 * through confirm with DELETE. The learning item screen also drives a resumable upload kept in
 * learningUpload: the upload runs, its asset id is bound to the course by a versioned PATCH, and
 * only then is the upload cleared.
 */
package com.elvozo.app.nativeapp.admin

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Lottery code and display label pairs for choice fields; information forms put an empty code in
 * front so that "" means no lottery restriction.
 */
private val lotteries = arrayOf("fc3d" to "福彩3D", "ssq" to "双色球", "kl8" to "快乐8", "pl3" to "排列3", "pl5" to "排列5", "dlt" to "大乐透", "jc" to "竞彩")

/**
 * Status values for professional content; professionalForm uses "draft" when the item has no
 * status.
 */
private val contentStates = arrayOf("draft" to "草稿", "pending" to "待审核", "published" to "已发布", "expired" to "已失效", "rejected" to "已驳回")

/**
 * Information categories, shared by the import form and the information edit form, both of which
 * default to "news".
 */
private val informationKinds = arrayOf("policy" to "政策", "regulation" to "法规", "news" to "新闻", "promotion" to "活动", "industry" to "行业", "hot-topic" to "热点")

/**
 * Source authority grades; forms default to "unverified" when the item records none.
 */
private val sourceGrades = arrayOf("unverified" to "尚未核验", "A" to "国家级官方来源", "B" to "省级官方来源", "C" to "权威官方媒体", "D" to "行业媒体", "internal" to "平台内部业务口径")

/**
 * Builds a DATE field and keeps only the first ten characters of the value, so a stored timestamp
 * shows as its yyyy-MM-dd part; an empty value stays empty.
 */
private fun day(key: String, label: String, value: String = "") = AdminField(
    key = key,
    label = label,
    value = value.take(10),
    kind = AdminKind.DATE,
)

/**
 * Reads all three arrays from one professional-content payload, so the counts and the combined
 * list come from the same fetch.
 */
internal fun NativeAdminActivity.renderProfessional() {
    load({ api.obj("/api/business/admin/professional-content") }) { content ->
        adminSectionTitle(
            "知识与资讯",
            "新增内容先保存为草稿，发布前需要核验来源、规则版本和生效日期。",
        )
        // Passing null makes professionalForm build a create form, and the flag false selects the
        // knowledge variant.
        this.content.addView(
            command("新增知识条目") {
                professionalForm(null, false)
            },
        )
        // Same create path as above, with the flag true selecting the information fields and
        // endpoint.
        this.content.addView(
            command("新增资讯") {
                professionalForm(null, true)
            },
        )
        this.content.addView(
            command("采集官方资讯") {
                // The import callback posts the form body to the import endpoint; the empty
                // lottery code stands for "not restricted".
                edit(
                    "采集官方资讯",
                    listOf(
                        AdminField("query", "采集关键词", required = true, maxLength = 300),
                        AdminField("province", "地区", value = "全国"),
                        choice("lottery", "彩种", "", *(arrayOf("" to "不限") + lotteries)),
                        choice("category", "分类", "news", *informationKinds),
                    ),
                    "采集结果进入现有资讯库，发布前仍须核验来源。",
                ) { body ->
                    api.obj("/api/business/admin/professional-information/import", "POST", body)
                }
            },
        )

        val overview = LinearLayout(this)
        overview.orientation = LinearLayout.VERTICAL
        // Each status row shows a count and an ok flag; the rule library counts as ok only when it
        // has at least one entry.
        overview.addView(
            adminStatusRow(
                "专业规则库",
                "${rows(content, "knowledgeEntries").size}条",
                rows(content, "knowledgeEntries").isNotEmpty(),
            ),
        )
        overview.addView(
            adminStatusRow(
                "政策与资讯",
                "${rows(content, "informationItems").size}条",
                rows(content, "informationItems").isNotEmpty(),
            ),
        )
        // The flag is inverted for feedback: the row is ok only when there are no correction
        // records.
        overview.addView(
            adminStatusRow(
                "AI回答纠错",
                "${rows(content, "feedback").size}条",
                rows(content, "feedback").isEmpty(),
            ),
        )
        card(
            "电脑版内容工作区",
            "规则库、政策资讯和 AI 纠错在电脑端分开管理；安卓先用同一目录承载，下面按类型显示统计和来源字段。",
        ).addView(overview)

        // Copies are tagged so the shared list can tell the three sources apart.
        val items = rows(content, "knowledgeEntries").map { JSONObject(it.toString()).put("nativeType", "knowledge") } +
            rows(content, "informationItems").map { JSONObject(it.toString()).put("nativeType", "information") } +
            rows(content, "feedback").map { JSONObject(it.toString()).put("nativeType", "feedback") }

        // The title lambda falls back to "#id" for feedback because feedback rows have no title;
        // the click handler opens a detail view for feedback and the edit form for the other two
        // types.
        list(
            "知识、资讯与回答纠错",
            items,
            { item -> if (str(item, "nativeType") == "feedback") "回答纠错 #${str(item, "id")}" else str(item, "title") },
            { item ->
                facts(
                    item,
                    "status" to "状态",
                    "lottery" to "彩种",
                    "sourceTitle" to "来源",
                    "summary" to "摘要",
                    "question" to "问题",
                    "reason" to "纠错说明",
                )
            },
        ) { item ->
            if (str(item, "nativeType") == "feedback") {
                // The item is already in memory, so load just hands it back without a network call
                // and reuses load's rendering path.
                load({ item }) { detail ->
                    this.content.addView(
                        caption(
                            facts(
                                detail,
                                "question" to "问题",
                                "answer" to "原回答",
                                "reason" to "纠错说明",
                                "reviewNote" to "处理说明",
                            ),
                        ),
                    )
                    // The status choice defaults to "processing" when the record has none, and the
                    // review note is required before the PATCH is sent by record id.
                    this.content.addView(
                        command("处理纠错") {
                            edit(
                                "处理回答纠错",
                                listOf(
                                    choice(
                                        "status",
                                        "处理状态",
                                        str(detail, "status", "processing"),
                                        "pending" to "待处理",
                                        "processing" to "处理中",
                                        "resolved" to "已解决",
                                        "rejected" to "已驳回",
                                    ),
                                    AdminField("reviewNote", "处理说明", str(detail, "reviewNote"), AdminKind.LONG_TEXT, required = true, maxLength = 2000),
                                ),
                            ) { edited ->
                                api.call("/api/business/admin/ai-answer-feedback/${detail.getLong("id")}", "PATCH", edited)
                            }
                        },
                    )
                    // getLong throws if the record has no numeric id, so the delete URL is never
                    // built without one.
                    this.content.addView(
                        command("删除纠错记录") {
                            confirm(
                                "删除纠错记录",
                                "删除后无法恢复，确认删除该纠错记录？",
                                "/api/business/admin/ai-answer-feedback/${detail.getLong("id")}",
                                "DELETE",
                            )
                        },
                    )
                }
            } else {
                // Passing the existing item makes professionalForm edit it with PATCH instead of
                // creating a new one; nativeType picks the form variant.
                professionalForm(item, str(item, "nativeType") == "information")
            }
        }
    }
}

/**
 * For a create, values is an empty object, so every str lookup falls back to its default value.
 */
private fun NativeAdminActivity.professionalForm(item: JSONObject?, information: Boolean) {
    val values = item ?: JSONObject()
    // Shared fields with limits that depend on the type: information allows a 240-character title
    // and a 2000-character summary, knowledge allows 200 and 1000, and only information offers the
    // unrestricted lottery option.
    val fields = mutableListOf(
        choice(
            "lottery",
            "彩种",
            str(values, "lottery", if (information) "" else "fc3d"),
            *(if (information) arrayOf("" to "不限") + lotteries else lotteries),
        ),
        AdminField("title", "标题", str(values, "title"), required = true, maxLength = if (information) 240 else 200),
        AdminField("summary", "摘要", str(values, "summary"), AdminKind.LONG_TEXT, required = true, maxLength = if (information) 2000 else 1000),
        choice("status", "状态", str(values, "status", "draft"), *contentStates),
        choice("sourceAuthority", "来源等级", str(values, "sourceAuthority", "unverified"), *sourceGrades),
        AdminField("sourceTitle", "来源名称", str(values, "sourceTitle"), required = true, maxLength = 200),
        AdminField("sourceUrl", "来源网址", str(values, "sourceUrl"), maxLength = 1000),
        day("effectiveFrom", "生效日期", str(values, "effectiveFrom")),
        day("effectiveTo", "失效日期", str(values, "effectiveTo")),
    )
    // Information-only fields: region defaults to the nationwide label and category defaults to
    // "news".
    if (information) {
        fields += listOf(
            AdminField("province", "地区", str(values, "province", "全国")),
            choice("category", "资讯分类", str(values, "category", "news"), *informationKinds),
            AdminField("interpretation", "解读", str(values, "interpretation"), AdminKind.LONG_TEXT, maxLength = 6000),
            day("publishedAt", "发布日期", str(values, "publishedAt")),
        )
    } else {
        // Knowledge-only fields; a keywords JSON array such as ["a","b"] is shown as "a,b", and a
        // plain string value is used as it stands.
        fields += listOf(
            AdminField("playKey", "玩法标识", str(values, "playKey", "basic-rules"), required = true, maxLength = 80),
            AdminField("ruleVersion", "规则版本", str(values, "ruleVersion"), required = true, maxLength = 80),
            AdminField(
                "keywords",
                "关键词（逗号分隔）",
                values.optJSONArray("keywords")?.let { array ->
                    List(array.length()) { array.getString(it) }.joinToString(",")
                } ?: str(values, "keywords"),
            ),
            AdminField("content", "知识正文（至少20字）", str(values, "content"), AdminKind.LONG_TEXT, required = true, maxLength = 20_000),
        )
    }
    // The note states that the server still validates source level, dates and rule conflicts, so
    // passing this form does not guarantee acceptance.
    edit(
        if (information) "编辑资讯" else "编辑知识条目",
        fields,
        "发布时须有可核验来源；来源级别、日期和规则冲突仍由服务器校验。",
    ) { body ->
        val endpoint = if (information) "professional-information" else "professional-knowledge"
        // With no item the body is POSTed to the base endpoint; otherwise it is PATCHed to the
        // item path. For example, information item 7 goes to .../professional-information/7.
        api.call(
            "/api/business/admin/$endpoint${if (item == null) "" else "/${item.getLong("id")}"}",
            if (item == null) "POST" else "PATCH",
            body,
        )
    }
}

/**
 * Lists the products array, and a tap navigates to the learning-item screen with that product's
 * id.
 */
internal fun NativeAdminActivity.renderLearning() {
    load({ api.rows("/api/business/admin/learning-content", "products") }) { items ->
        adminSectionTitle("文章与课程", "文字内容、发布状态和媒体资产分开管理；视频课程上传完成后再发布。")
        content.addView(
            command("新建文章或课程") {
                learningForm(null)
            },
        )
        list(
            "文章与课程",
            items,
            { item -> str(item, "title") },
            { item -> facts(item, "productType" to "类型", "status" to "状态", "priceCoins" to "彩币价格", "summary" to "简介") },
        ) { item -> navigate("learning-item", item.getLong("id")) }
    }
}

internal fun NativeAdminActivity.renderLearningItem() {
    // The product is found by matching targetId in the full list, and error fails the load when it
    // is missing; the media settings are fetched in the same block and paired with it.
    load({
        val product = api.rows("/api/business/admin/learning-content", "products")
            .firstOrNull { value -> value.optLong("id") == targetId }
            ?: error("课程不存在或已删除")
        product to api.obj("/api/business/admin/learning-content/media-settings")
    }) { (product, settings) ->
        adminSectionTitle(
            str(product, "title"),
            "课程版本 ${product.optLong("version")} · ${adminLabel(str(product, "status", "未记录"))}",
        )
        content.addView(
            caption(
                facts(
                    product,
                    "productType" to "类型",
                    "status" to "状态",
                    "version" to "版本",
                    "priceCoins" to "彩币价格",
                    "summary" to "简介",
                    "content" to "正文",
                ),
            ),
        )
        content.addView(
            command("修改内容或发布状态") {
                learningForm(product)
            },
        )
        content.addView(
            caption(
                "先保存文字内容，再上传封面与视频。上传通过核验后绑定当前课程；上传失败可重试，未完成的课程仍保留。",
                13,
            ),
        )
        // Presence is judged only by whether the asset id strings are blank.
        content.addView(
            caption(
                "封面：${if (str(product, "coverAssetId").isBlank()) "未上传" else "已保存"}；视频：${if (str(product, "videoAssetId").isBlank()) "未上传" else "已保存"}",
            ),
        )
        // A retained upload is resumed or cancelled; otherwise fresh cover/video uploads are offered.
        learningUpload?.let { upload ->
            content.addView(caption("保留的上传：${upload.file.name}；再次执行会保留已完成分片。", 13))
            // Uploads with the server's multipart threshold, then binds the asset with the version
            // loaded on this screen. The temp file is deleted and learningUpload is cleared only
            // after both calls succeed, so a failure leaves the upload kept for another try.
            content.addView(
                command("继续上传并核验") {
                    runWrite {
                        val uploaded = upload.upload(api, settings.getLong("multipartThresholdBytes"), ::progress)
                        val patch = JSONObject().put("version", product.getLong("version"))
                            .put(if (upload.kind == "cover") "coverAssetId" else "videoAssetId", str(uploaded, "assetId"))
                        api.call("/api/business/admin/learning-content/$targetId", "PATCH", patch)
                        upload.file.file.delete()
                        learningUpload = null
                    }
                },
            )
            content.addView(
                command("取消保留的上传") {
                    // Cancels on the server side first and clears the local state only if that
                    // call returns.
                    runWrite {
                        upload.cancel(api)
                        learningUpload = null
                    }
                },
            )
        } ?: listOf("cover" to "课程封面", "video" to "课程视频")
            .filter { it.first != "video" || str(product, "productType") == "video_course" }
            .forEach { (kind, label) ->
                val maximum = settings.getLong(if (kind == "cover") "maxCoverBytes" else "maxVideoBytes")
                // The cover is always offered and the video only for video_course. The label size
                // uses integer division, so 524288000 bytes shows as 500MB.
                content.addView(
                    command("选择并上传$label（最大${maximum / 1024 / 1024}MB）") {
                        // An existing learningUpload is reused; otherwise a new one is stored
                        // before uploading, so an interrupted run can be resumed or cancelled
                        // through the buttons above.
                        chooseFile(if (kind == "cover") "image/*" else "video/*", maximum) { file ->
                            val upload = learningUpload ?: AdminLearningUpload(targetId, kind, file).also { learningUpload = it }
                            runWrite {
                                val uploaded = upload.upload(api, settings.getLong("multipartThresholdBytes"), ::progress)
                                val patch = JSONObject().put("version", product.getLong("version"))
                                    .put(if (upload.kind == "cover") "coverAssetId" else "videoAssetId", str(uploaded, "assetId"))
                                api.call("/api/business/admin/learning-content/$targetId", "PATCH", patch)
                                upload.file.file.delete()
                                learningUpload = null
                            }
                        }
                    },
                )
            }
        // The preview button appears only when the product has a media URL.
        if (str(product, "mediaUrl").isNotBlank()) {
            content.addView(
                command("预览已保存视频") {
                    video(str(product, "mediaUrl"))
                },
            )
        }
        // Confirmed deletion targets this screen's targetId.
        content.addView(
            command("删除文章或课程") {
                confirm(
                    "删除文章或课程",
                    "确认删除《${str(product, "title")}》？现有购买与数据处理规则由服务器执行。",
                    "/api/business/admin/learning-content/$targetId",
                    "DELETE",
                )
            },
        )
    }
}

/**
 * Used for both create (null product) and edit; a new item defaults to video_course with pending
 * status.
 */
private fun NativeAdminActivity.learningForm(product: JSONObject?) {
    val values = product ?: JSONObject()
    edit(
        if (product == null) "新建文章或课程" else "修改文章或课程",
        listOf(
            choice(
                "productType",
                "内容类型",
                str(values, "productType", "video_course"),
                "article" to "技术文章",
                "text_course" to "图文课程",
                "video_course" to "视频课程",
            ),
            AdminField("title", "标题（至少2字）", str(values, "title"), required = true, maxLength = 100),
            AdminField("summary", "简介", str(values, "summary"), AdminKind.LONG_TEXT, required = true, maxLength = 1000),
            AdminField("content", "正文（至少10字）", str(values, "content"), AdminKind.LONG_TEXT, required = true, maxLength = 12_000),
            number("priceCoins", "彩币价格（0为免费）", values.optInt("priceCoins"), maximum = 1_000_000L),
            choice(
                "status",
                "发布状态",
                str(values, "status", "pending"),
                "pending" to "待发布",
                "approved" to "立即发布",
            ),
        ),
        "视频课程先保存为待发布，上传视频后再发布；免费、收费及购买访问规则与电脑端一致。",
    ) { body ->
        require(str(body, "title").length >= 2 && str(body, "content").length >= 10) {
            "标题至少2字，正文至少10字"
        }
        // A new video course cannot start as approved. Creation always sends a copy with status
        // pending; for example, an approved article is first created as pending and then PATCHed
        // to approved using the version the server returned.
        if (product == null) {
            require(str(body, "status") != "approved" || str(body, "productType") != "video_course") {
                "新视频课程请先选择待发布，上传并核验视频后再发布"
            }
            val created = api.obj(
                "/api/business/admin/learning-content",
                "POST",
                JSONObject(body.toString()).put("status", "pending"),
            )
            if (str(body, "status") == "approved" && str(body, "productType") != "video_course") {
                api.call(
                    "/api/business/admin/learning-content/${created.getLong("id")}",
                    "PATCH",
                    body.put("version", created.getLong("version")),
                )
            }
            navigate("learning-item", created.getLong("id"))
        } else {
            // The update carries the version loaded with the product, and switching away from
            // video_course clears videoAssetId with a JSON null.
            body.put("version", product.getLong("version"))
            if (str(body, "productType") != "video_course" && str(product, "videoAssetId").isNotBlank()) {
                body.put("videoAssetId", JSONObject.NULL)
            }
            api.call("/api/business/admin/learning-content/${product.getLong("id")}", "PATCH", body)
        }
    }
}
