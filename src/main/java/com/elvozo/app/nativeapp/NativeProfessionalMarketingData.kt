/*
 * Turns the marketing service's bootstrap JSON and the user's editable settings into validated
 * request bodies, and derives display text, cost quotes and speech-timing estimates from them.
 * Settings pass through settingsSnapshot, which merges defaults with the draft, and then
 * singleCastSnapshot, which reduces the cast to at most one real profile. autoRequest and
 * generationSettings both start from that single-cast form and build the outgoing JSON from it.
 * Most helpers that return new JSON work on a deep copy made by copy(), while
 * applyRealProfileSelection, clearTemplateCast and updateMaterialSelection change the object they
 * are given. Invalid input is reported as IllegalArgumentException through require, with a
 * user-facing message.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingEditableFieldType
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileAction
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource
import com.elvozo.app.nativeapp.marketing.NativeMarketingTemplate
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.time.Instant
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

/**
 * Stateless helpers; the only state is the constant lookup tables declared at the end.
 */
internal object NativeProfessionalMarketingData {
    const val BASE = "/marketing-reborn/api"
    const val TITLE = "专业营销"
    const val SINGLE_CAST_PROTOCOL = "single-real-profile-newpcdev001"
    const val COPY_DUPLICATE_PROTOCOL = "duplicate-video-copy-tgwappdev298"
    const val DEFAULT_SPEECH_RATE = 1.0
    const val SPEECH_RATE_USER_SET = "speechRateUserSet"
    const val VIDEO_STYLE_PROTOCOL = "marketing-video-style-v3"

    /**
     * videoStyles compares the served catalog to this list by equality, so both the ids and their
     * order must match exactly.
     */
    val VIDEO_STYLE_IDS = listOf(
        "AUTO",
        "NATURAL_TALK",
        "FAST_TALK",
        "KNOWLEDGE_EXPLAINER",
        "LIGHT_HUMOR",
        "WARM_RESONANCE",
        "PLOT_PERFORMANCE",
        "LIFE_RECORD",
        "QUALITY_ATMOSPHERE",
    )

    /**
     * Deep copy by serialising and re-parsing, so later puts on the result never reach the
     * caller's object.
     */
    fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    /**
     * A template counts as present only when versions.sourceTemplate has a non-blank id.
     */
    fun hasTemplate(settings: JSONObject): Boolean =
        settings.optJSONObject("versions")?.optJSONObject("sourceTemplate")?.optString("id").orEmpty().isNotBlank()

    /** 模板时长仅在 4–60 秒内有效。 */
    fun templateDuration(settings: JSONObject): Int? =
        settings.optJSONObject("versions")?.optJSONObject("sourceTemplate")
            ?.optInt("durationSeconds", 0)
            ?.takeIf { it in 4..60 }

    /**
     * Mutates settings in place and reports whether anything differed. The id is trimmed,
     * supporting profiles are always emptied, and rightsConfirmed is tied to having a selection.
     * Example: mode "selected", id " p1 " and no supporting ids gives mode "SELECTED", id "p1" and
     * returns true because the stored id still had spaces.
     */
    fun applyRealProfileSelection(settings: JSONObject, profileId: String?): Boolean {
        val id = profileId?.trim().orEmpty()
        val mode = if (id.isBlank()) "NONE" else "SELECTED"
        // The mode is compared ignoring case, so a stored "selected" alone does not count as a
        // change.
        val changed = !settings.optString("realProfileMode").equals(mode, ignoreCase = true) ||
            settings.optString("realProfileId") != id ||
            (settings.optJSONArray("supportingRealProfileIds")?.length() ?: 0) > 0 ||
            settings.optBoolean("rightsConfirmed") != id.isNotBlank()
        settings.put("realProfileMode", mode).put("realProfileId", id)
            .put("supportingRealProfileIds", JSONArray())
            .put("rightsConfirmed", id.isNotBlank())
        return changed
    }

    /**
     * Only real person profiles are considered; any other kind is ignored.
     */
    internal fun leadActorEntryTarget(
        profiles: List<NativeMarketingProfileResource>,
    ): NativeLeadActorEntryTarget {
        val realPersons = profiles.filter { it.kind == "person" && it.realProfile }
        val readyProfiles = realPersons.filter { it.enrollmentReady }
        // A profile that is not ready but still offers an action can be finished from the picker,
        // so it also keeps the user out of profile creation.
        val verifiableIncomplete = realPersons.any {
            !it.enrollmentReady && it.action != NativeMarketingProfileAction.NONE
        }
        // CREATE_PROFILE only when nothing is ready and nothing can be completed; an empty list
        // therefore goes to CREATE_PROFILE.
        return if (readyProfiles.isEmpty() && !verifiableIncomplete) {
            NativeLeadActorEntryTarget.CREATE_PROFILE
        } else {
            NativeLeadActorEntryTarget.PICKER
        }
    }

    // 模板成片清空真人档案并恢复原声配音。
    fun clearTemplateCast(settings: JSONObject): Boolean {
        // Missing voice or dubbing keys default to "native", so an absent value does not count as
        // a change.
        val previousVoice = settings.optString("voice", "native")
        val previousDubbingMode = settings.optString("dubbingMode", "native")
        // Passing an empty id switches the mode to NONE and clears rightsConfirmed and the
        // supporting list.
        val castChanged = applyRealProfileSelection(settings, "")
        settings.put("voice", "native").put("dubbingMode", "native")
        val changed = castChanged || previousVoice != "native" || previousDubbingMode != "native"
        // Any change makes the approved copy and the visual plan stale, so the plan is marked
        // pending and copy regeneration is required.
        if (changed) {
            settings.optJSONObject("versions")?.apply {
                put("autoPlanPending", true)
                put("mobileCopyRegenerationRequired", true)
                put("mobileApprovedCopy", "")
                remove("autoVisualPlan")
            }
        }
        return changed
    }

    // 收敛为单一真人档案；配角档案一律丢弃。
    fun singleCastSnapshot(settings: JSONObject): NativeMarketingSingleCastSnapshot {
        // Works on a copy; the caller's settings stay unchanged and the normalised object comes
        // back in the snapshot.
        val normalized = copy(settings)
        val mode = normalized.optString("realProfileMode")
        val requestedId = normalized.optString("realProfileId")
        val supporting = rowsOfStrings(normalized.optJSONArray("supportingRealProfileIds"))
        // An id is kept only in SELECTED mode (any case) and only when it is non-blank. Example:
        // mode "NONE" with realProfileId "p1" gives id "" and mode NONE.
        val id = requestedId.takeIf { mode.equals("SELECTED", ignoreCase = true) }?.takeIf(String::isNotBlank).orEmpty()
        val requestedMode = if (id.isBlank()) "NONE" else "SELECTED"
        // In that example castChanged is true because the stored id "p1" differs from the kept "".
        val castChanged = !mode.equals(requestedMode, ignoreCase = true) ||
            requestedId != id ||
            supporting.isNotEmpty()
        // Records whether data was dropped during the reduction: supporting profiles, or an id
        // left behind by a non-SELECTED mode.
        val hadSingleOnlyData = supporting.isNotEmpty() || (requestedId.isNotBlank() && id.isBlank())
        normalized.put("realProfileMode", requestedMode).put("realProfileId", id)
        normalized.put("supportingRealProfileIds", JSONArray())

        var templateChanged = false
        // With a template the cast is cleared again and the voice reset to native, so template
        // output never keeps a real profile.
        if (hasTemplate(normalized)) templateChanged = clearTemplateCast(normalized) || templateChanged
        val changed = templateChanged || castChanged
        // Repeats the invalidation from clearTemplateCast so that a cast change without a template
        // also marks the plan and copy stale.
        if (changed) {
            normalized.optJSONObject("versions")?.apply {
                put("autoPlanPending", true)
                put("mobileCopyRegenerationRequired", true)
                put("mobileApprovedCopy", "")
                remove("autoVisualPlan")
            }
        }
        return NativeMarketingSingleCastSnapshot(
            normalized,
            changed,
            hadSingleOnlyData,
        )
    }

    /**
     * Expects a full bootstrap response; if any of defaults, draft, draftRevision, jobs or works
     * is missing, it fails before anything is merged.
     */
    fun settingsSnapshot(bootstrap: JSONObject): NativeMarketingSingleCastSnapshot {
        require(
            bootstrap.optJSONObject("defaults") != null &&
                bootstrap.optJSONObject("draft") != null &&
                bootstrap.has("draftRevision") &&
                bootstrap.optJSONArray("jobs") != null &&
                bootstrap.optJSONArray("works") != null,
        ) {
            "专业营销初始化响应不完整"
        }
        val settings = copy(bootstrap.getJSONObject("defaults"))
        val draft = bootstrap.getJSONObject("draft")
        // Draft keys overwrite the defaults one key at a time. Nested objects are replaced whole,
        // not merged.
        draft.keys().forEach { key -> settings.put(key, draft.get(key)) }
        // A missing or blank videoStyleId is inferred from the old tone text.
        if (!settings.has("videoStyleId")) {
            settings.put("videoStyleId", legacyVideoStyleId(settings.optString("tone")))
        } else if (settings.optString("videoStyleId").isBlank()) {
            settings.put("videoStyleId", legacyVideoStyleId(settings.optString("tone")))
        }
        return singleCastSnapshot(settings)
    }

    /**
     * Discards the change flags and keeps only the normalised settings.
     */
    fun settings(bootstrap: JSONObject): JSONObject = settingsSnapshot(bootstrap).settings

    /**
     * A missing catalog gives an empty list, but a malformed one throws: a non-object entry, ids
     * that differ from VIDEO_STYLE_IDS in content or order, or a blank label or summary.
     */
    fun videoStyles(bootstrap: JSONObject): List<NativeMarketingVideoStyle> {
        val rows = bootstrap.optJSONArray("videoStyles") ?: return emptyList()
        val styles = (0 until rows.length()).map { index ->
            val entry = rows.optJSONObject(index)
                ?: throw IllegalArgumentException("视频风格目录格式无效")
            NativeMarketingVideoStyle(
                id = entry.optString("id").trim(),
                label = entry.optString("label").trim(),
                summary = entry.optString("summary").trim(),
            )
        }
        require(
            styles.map { it.id } == VIDEO_STYLE_IDS &&
                styles.all { it.label.isNotBlank() && it.summary.isNotBlank() },
        ) { "视频风格目录无效" }
        return styles
    }

    /** 新字段为空时按旧风格值推断。 */
    fun videoStyleId(settings: JSONObject): String {
        // Surrounding spaces are trimmed. A value outside VIDEO_STYLE_IDS, for example "CUSTOM",
        // throws instead of falling back to AUTO.
        val id = settings.optString("videoStyleId").trim()
            .ifBlank { legacyVideoStyleId(settings.optString("tone")) }
        require(id in VIDEO_STYLE_IDS) { "视频风格无效" }
        return id
    }

    fun selectedVideoStyle(
        bootstrap: JSONObject,
        settings: JSONObject,
    ): NativeMarketingVideoStyle {
        val styles = videoStyles(bootstrap)
        // An absent catalog counts as a load failure here, even though videoStyles itself accepts
        // it.
        require(styles.isNotEmpty()) { "视频风格加载失败" }
        val id = videoStyleId(settings)
        return styles.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("视频风格无效")
    }

    /**
     * The branches are tested in order and the first match wins. Example: a tone containing both
     * 专业 and 活泼 gives FAST_TALK, because that pattern is checked first. A tone that matches
     * nothing gives AUTO.
     */
    private fun legacyVideoStyleId(tone: String): String = when {
        Regex("网红|短视频|活泼|明快|快讲").containsMatchIn(tone) -> "FAST_TALK"
        Regex("知识|科普|专业").containsMatchIn(tone) -> "KNOWLEDGE_EXPLAINER"
        Regex("纪实").containsMatchIn(tone) -> "LIFE_RECORD"
        Regex("严肃").containsMatchIn(tone) -> "NATURAL_TALK"
        Regex("温暖|温情|共情").containsMatchIn(tone) -> "WARM_RESONANCE"
        Regex("搞笑|幽默").containsMatchIn(tone) -> "LIGHT_HUMOR"
        else -> "AUTO"
    }

    /**
     * Extracts exactly one supported public HTTPS video link from pasted share text. It returns
     * the link without its fragment and throws with a user-facing message otherwise.
     */
    fun sourceUrl(text: String): String {
        require(text.length <= 10_000) { "分享内容过长，请粘贴单条视频的分享内容" }
        // A match stops at whitespace, quotes, brackets and common Chinese punctuation. The next
        // map then removes trailing ASCII punctuation such as a final period.
        val urls = Regex("""https?://[^\s<>"'“”‘’（）()【】\[\]，。！？；、]+""", RegexOption.IGNORE_CASE)
            .findAll(text.trim())
            .map { it.value.replace(Regex("""[.,;!?]+$"""), "") }
            .map { url ->
                Regex("""^(https?)://v\.kuaishou\.com/([a-z0-9_-]+)""", RegexOption.IGNORE_CASE)
                    .find(url)?.let {
                        "${it.groupValues[1].lowercase()}://v.kuaishou.com/${it.groupValues[2]}"
                    } ?: url
            }
            .distinct()
            .toList()
        // Because of distinct, pasting the same link twice still counts as one; two different
        // links are rejected.
        require(urls.size == 1) {
            when {
                urls.isEmpty() -> "未识别到链接，请粘贴视频分享内容或完整 HTTPS 链接"
                else -> "检测到多个链接，请一次粘贴一条视频的分享内容"
            }
        }
        val url = urls.single()
        val uri = runCatching { URI(url) }.getOrElse { throw IllegalArgumentException("分享内容中的链接格式不完整") }
        val host = uri.host?.lowercase().orEmpty()
        // A colon can only appear in an IPv6 literal host, and four dot-separated numbers from 0
        // to 255 form an IPv4 literal; both are rejected along with unlisted hosts.
        val ipv6Literal = host.contains(':')
        val ipv4Literal = host.split('.').let { parts ->
            parts.size == 4 && parts.all { it.toIntOrNull()?.let { value -> value in 0..255 } == true }
        }
        // A host matches when it equals a listed domain or ends with a dot plus that domain. A
        // host that only shares the trailing letters does not match.
        val supported = referencePlatforms.keys.any { host == it || host.endsWith(".$it") }
        require(
            uri.scheme.equals("https", ignoreCase = true) &&
                host.isNotBlank() &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                !ipv6Literal &&
                !ipv4Literal &&
                supported,
        ) { "支持抖音、小红书、快手及视频号的公开 HTTPS 视频链接" }
        return url.substringBefore('#')
    }

    /**
     * Runs full sourceUrl validation first, so it throws the same errors. The platform name comes
     * from the first matching entry in the table's order.
     */
    fun sourcePlatform(url: String): String {
        val host = URI(sourceUrl(url)).host.lowercase()
        return referencePlatforms.entries.first { host == it.key || host.endsWith(".${it.key}") }.value
    }

    /**
     * Both accepted groups of intents give "FIXED", and currentMode does not affect the result.
     * Any other intent throws.
     */
    fun copyDurationMode(copyIntent: String, currentMode: String = "FIXED"): String = when (copyIntent) {
        "replan" -> "FIXED"
        "recommend", "fit-duration", "plan-only" -> "FIXED"
        else -> throw IllegalArgumentException("文案适配方式无效")
    }

    /**
     * Builds the body for an automatic copy or video request. It starts from a single-cast copy,
     * so the caller's settings object is not modified.
     */
    fun autoRequest(
        settings: JSONObject,
        revision: Long,
        epoch: Long,
        kind: String,
        mode: String,
        operation: String = "",
        requestId: String = UUID.randomUUID().toString(),
        policyAcknowledgement: JSONObject? = null,
        copyIntent: String = "recommend",
    ): JSONObject {
        // Only kind copy/video and mode prompt/link are accepted; anything else throws.
        require(kind in listOf("copy", "video") && mode in listOf("prompt", "link"))
        val requestSettings = singleCastSnapshot(settings).settings
        require(requestSettings.optString("source").isNotBlank()) { "请先填写内容" }
        require(revision >= 0 && epoch >= 0)
        val versions = requestSettings.optJSONObject("versions")
            ?: JSONObject().also { requestSettings.put("versions", it) }
        // In link mode a link saved earlier in versions.autoSourceUrl wins over the source text,
        // and both are checked by sourceUrl. Prompt mode sends an empty URL.
        val sourceUrl = if (mode == "link") {
            sourceUrl(versions.optString("autoSourceUrl").ifBlank { requestSettings.getString("source") })
        } else ""
        // versions is the object held inside requestSettings, so these flags and the later
        // durationMode and copyAutoFit writes all end up in the outgoing settings.
        versions.put("simpleInputMode", mode).put("autoSourceUrl", sourceUrl).put("automaticWorkflow", true)
        requestSettings.put("autoVideo", false)
        return JSONObject()
            .put("requestId", requestId)
            .put("settings", requestSettings)
            .put("revision", revision)
            .put("taskHistoryEpoch", epoch)
            .put("sourceMode", mode)
            .put("sourceUrl", sourceUrl)
            .apply {
                if (kind == "copy") {
                    // copyDurationMode throws for an unknown copyIntent, so a bad intent fails
                    // while the body is being built.
                    val durationMode = copyDurationMode(copyIntent, versions.optString("durationMode", "FIXED"))
                    versions.put("durationMode", durationMode)
                    if (copyIntent == "plan-only") versions.put("copyAutoFit", "native-v1")
                    put("copyOperation", operation)
                    put("copyIntent", copyIntent)
                    put("durationMode", durationMode)
                }
                // A policy acknowledgement is attached only to video requests; copy requests
                // ignore it.
                if (kind == "video" && policyAcknowledgement != null) {
                    put("policyAcknowledgement", copy(policyAcknowledgement))
                }
                // A stored source reference and visual plan are sent as copies under new names,
                // and only when present.
                versions.optJSONObject("autoSourceReference")?.let { put("sourceReference", copy(it)) }
                versions.optJSONObject("autoVisualPlan")?.let { put("sourceVisualPlan", copy(it)) }
            }
    }

    /** 复制视频仅继承文案与成片形态（系列成片另带系列编号与集数）。 */
    fun duplicateVideoRequest(settings: JSONObject): JSONObject = JSONObject()
        .put("copy", settings.optString("source"))
        .put("productionMode", settings.optString("productionMode", "single"))
        .apply {
            // productionMode is read back from the body being built; a missing value is "single",
            // so only series output gets the series fields. A missing episodeNumber is sent as 0.
            if (optString("productionMode") == "series") {
                put("seriesId", settings.optString("seriesId"))
                put("episodeNumber", settings.optInt("episodeNumber"))
            }
        }

    internal fun policySources(settings: JSONObject): NativeMarketingPolicyPresentation.Sources {
        val versions = settings.optJSONObject("versions")
        // The prompt text is sent only when the input mode is "prompt"; otherwise it is empty.
        val prompt = versions?.takeIf {
            it.optString("simpleInputMode") == "prompt"
        }?.optString("simpleSourceInput")?.trim().orEmpty()
        return NativeMarketingPolicyPresentation.Sources(
            title = settings.optString("customTitle").ifBlank { settings.optString("title") },
            copy = settings.optString("source"),
            prompt = prompt,
        )
    }

    fun policyCheckRequest(settings: JSONObject): JSONObject {
        val sources = policySources(settings)
        return JSONObject()
            .put("title", sources.title)
            .put("copy", sources.copy)
            .put("prompt", sources.prompt)
    }

    /**
     * Unknown platform codes give an empty name.
     */
    fun policyPlatformName(platform: String): String = when (platform) {
        "douyin" -> "抖音"
        "kuaishou" -> "快手"
        "xiaohongshu" -> "小红书"
        "wechat_channels" -> "视频号"
        else -> ""
    }

    /**
     * Each finding becomes "“quote”：reason", or just the reason when there is no quote. A blank
     * reason gets a default request to check the wording, and identical lines are shown once.
     */
    fun policyWarnings(check: JSONObject): List<String> {
        return rows(check.optJSONArray("findings")).map { item ->
            val quote = item.optString("quote").trim()
            val reason = item.optString("reason").trim().ifBlank { "请核对这处表达" }
            if (quote.isBlank()) reason else "“$quote”：$reason"
        }.distinct()
    }

    // POLICY_EXPIRED findings get a fixed user-facing reason; an empty finding list is shown as PASS.
    fun policyPresentation(check: JSONObject, @Suppress("UNUSED_PARAMETER") sourcePlatform: String): JSONObject {
        // Rewritten findings are copies; findings with other codes pass through unchanged and keep
        // all their other fields.
        val findings = rows(check.optJSONArray("findings")).map { item ->
            if (item.optString("code") == "POLICY_EXPIRED") {
                JSONObject(item.toString()).put("reason", "视频过期或者不存在")
            } else item
        }
        // The input check is copied before findings and decision are replaced, so the caller's
        // object is left as it was.
        return JSONObject(check.toString()).put("findings", JSONArray(findings)).apply {
            if (findings.isEmpty() && optString("decision") != "PASS") {
                put("decision", "PASS")
            }
        }
    }

    /**
     * Builds a check result for when checking is unavailable: decision UNKNOWN with canContinue
     * true and one finding that carries the message. A blank message is replaced by a default
     * asking for manual review.
     */
    fun policyUnavailable(message: String): JSONObject {
        return JSONObject()
            .put("protocol", "advisory-policy-v1")
            .put("decision", "UNKNOWN")
            .put("canContinue", true)
            .put("copyHash", "")
            .put("checkedAt", "")
            .put(
                "findings",
                JSONArray().put(
                    JSONObject().put("quote", "生成前检查暂不可用")
                        .put("reason", message.ifBlank { "请人工核对文案后决定是否继续" }),
                ),
            )
    }

    /**
     * Echoes the decision, hash, time and findings of a check and records the user's choice.
     * acknowledgedAt is the current instant in ISO-8601 form, or JSON null when not acknowledged.
     */
    fun policyAcknowledgement(check: JSONObject, acknowledged: Boolean): JSONObject {
        return JSONObject()
            .put("protocol", "advisory-policy-v1")
            .put("decision", check.optString("decision", "UNKNOWN"))
            .put("copyHash", check.optString("copyHash"))
            .put("checkedAt", check.optString("checkedAt"))
            .put("userAcknowledged", acknowledged)
            .put("acknowledgedAt", if (acknowledged) Instant.now().toString() else JSONObject.NULL)
            .put("findings", check.optJSONArray("findings") ?: JSONArray())
    }

    /**
     * Ids not found in bootstrap assets are skipped. Status is compared in upper case against
     * processingStatuses.
     */
    fun processingMaterialNames(settings: JSONObject, bootstrap: JSONObject): List<String> {
        val byId = rows(bootstrap.optJSONArray("assets")).associateBy { it.optString("id") }
        return rowsOfStrings(settings.optJSONArray("materialIds")).mapNotNull { id ->
            val material = byId[id] ?: return@mapNotNull null
            val status = material.optString("status").uppercase()
            if (status in processingStatuses) material.optString("name", "未命名素材") else null
        }
    }

    /** 去重后只保留素材库中仍存在且状态为空或 READY 的素材。 */
    fun generationMaterialIds(settings: JSONObject, bootstrap: JSONObject): List<String> {
        val materials = rows(bootstrap.optJSONArray("assets")).associateBy { it.optString("id") }
        return rowsOfStrings(settings.optJSONArray("materialIds")).distinct().filter { id ->
            val material = materials[id] ?: return@filter false
            val status = material.optString("status").uppercase()
            status.isBlank() || status == "READY"
        }
    }

    /**
     * Validates settings just before generation and returns a normalised copy ready to send.
     * Checks run in this order: video style, price quote, failed materials, material rights,
     * real-profile readiness; the first failure throws its message.
     */
    fun generationSettings(settings: JSONObject, bootstrap: JSONObject): JSONObject {
        val normalized = singleCastSnapshot(settings).settings
        // The resolved style id replaces any stored one and the old tone field is removed.
        normalized.put("videoStyleId", selectedVideoStyle(bootstrap, normalized).id).remove("tone")
        // Missing pricing for the selected duration is an unavailable quote, not
        // permission to silently create an unpriced video.
        val effectiveDuration = normalized.optInt("duration", 0)
        val marking = normalized.optJSONObject("marking")
            ?: JSONObject().also { normalized.put("marking", it) }
        val removeLogo = marking.optBoolean("removeLogo", false)
        // hideAiLabel is always forced to false, while removeLogo keeps the user's choice and
        // defaults to false.
        marking.put("removeLogo", removeLogo).put("hideAiLabel", false)
        // With duration 0 or missing, durationPricing returns null, so the require below fails.
        val pricing = durationBudget(bootstrap, effectiveDuration, removeLogo)
        require(pricing != null) { "当前视频时长暂时无法估价，请调整时长后重试" }
        normalized.put("budget", pricing)
        val versions = normalized.optJSONObject("versions")
            ?: JSONObject().also { normalized.put("versions", it) }
        versions.put("budgetMode", "duration-estimate-214")
            .put("automaticWorkflow", true)
        // The original selection is kept because generationMaterialIds drops FAILED items. Without
        // this list a failed material would vanish silently instead of being reported.
        val selectedMaterialIds = rowsOfStrings(normalized.optJSONArray("materialIds")).distinct()
        val freshMaterialIds = generationMaterialIds(normalized, bootstrap)
        normalized.put("materialIds", JSONArray(freshMaterialIds))
        val materialById = rows(bootstrap.optJSONArray("assets")).associateBy { it.optString("id") }
        val failedMaterials = selectedMaterialIds.mapNotNull { id ->
            val material = materialById[id] ?: return@mapNotNull null
            material.takeIf { it.optString("status").uppercase() == "FAILED" }?.optString("name")
        }
        // The message gives the total count but names at most three materials.
        require(failedMaterials.isEmpty()) {
            "本次选择的素材有${failedMaterials.size}份未通过（${failedMaterials.take(3).joinToString("、")}），请移出后重新生成"
        }
        // The number in the message is the position in the filtered list, not in the user's
        // original selection.
        freshMaterialIds.forEachIndexed { index, id ->
            val material = requireNotNull(materialById[id]) {
                "本次第${index + 1}份素材已不存在，请在素材页移出后重新上传"
            }
            val meta = material.optJSONObject("meta")
            // Rights confirmation is accepted either in meta or at the top level of the asset.
            val rightsConfirmed = meta?.optBoolean("rightsConfirmed") == true ||
                material.optBoolean("rightsConfirmed")
            require(rightsConfirmed) {
                "本次第${index + 1}份素材“${material.optString("name", "未命名素材")}”缺少上传时的使用授权确认"
            }
        }
        val roleIds = listOf(normalized.optString("realProfileId"))
            .filter(String::isNotBlank)
        if (roleIds.isNotEmpty()) {
            // A profile is keyed by profileId, falling back to id when that is blank.
            val profilesById = rows(bootstrap.optJSONArray("realProfiles")).associateBy {
                it.optString("profileId").ifBlank { it.optString("id") }
            }
            roleIds.forEach { id ->
                val profile = requireNotNull(profilesById[id]) { "已选真人档案已不存在，请重新选择人物" }
                val enrollmentStatus = profile.optString("enrollmentStatus")
                    .ifBlank { profile.optString("status") }
                    .uppercase()
                val availability = profile.optString("availability").uppercase()
                // The profile is usable when its enrollment status (or status) is READY or ACTIVE,
                // or when its availability is HOT.
                require(enrollmentStatus in setOf("READY", "ACTIVE") || availability == "HOT") {
                    "含真人，需要完成认证后才能生成"
                }
            }
        }
        // Set only after every check above has passed.
        normalized.put("rightsConfirmed", true)
        return normalized
    }

    /**
     * Validates the id, removes every copy of it, and appends it once when selected, so a
     * reselected item moves to the end. Mutates settings and returns the new array.
     */
    fun updateMaterialSelection(settings: JSONObject, materialId: String, selected: Boolean): JSONArray {
        val id = id(materialId)
        val current = rowsOfStrings(settings.optJSONArray("materialIds")).filter { it != id }
        val next = JSONArray(if (selected) current + id else current)
        settings.put("materialIds", next)
        return next
    }

    /**
     * Lines are trimmed and blank ones dropped, so an empty text gives an empty list.
     */
    fun editableFieldRows(text: String): List<String> =
        text.split("\n").map(String::trim).filter(String::isNotEmpty)

    internal fun editableValuesJson(
        template: NativeMarketingTemplate,
        values: Map<String, String>,
    ): JSONObject = JSONObject().apply {
        // Only fields defined by the template are written. A missing value becomes "" or an empty
        // array, depending on the field type.
        template.editableFields.forEach { field ->
            val value = values[field.id].orEmpty()
            if (field.type == NativeMarketingEditableFieldType.LINES) {
                put(field.id, JSONArray(editableFieldRows(value)))
            } else {
                put(field.id, value)
            }
        }
    }

    /** 数组值按行合并为文本并忽略空行；其余值取其字符串形式。 */
    fun restoredEditableValues(stored: JSONObject?): Map<String, String> {
        if (stored == null) return emptyMap()
        // The map keeps the order in which keys() returned the stored ids.
        return linkedMapOf<String, String>().apply {
            stored.keys().forEach { id ->
                put(
                    id,
                    when (val value = stored.opt(id)) {
                        is JSONArray -> (0 until value.length()).map { index -> value.optString(index) }
                            .filter(String::isNotBlank)
                            .joinToString("\n")
                        null, JSONObject.NULL -> ""
                        else -> value.toString()
                    },
                )
            }
        }
    }

    /**
     * Accepts only root-relative paths without backslashes, "..", fragments or a leading "//".
     * Percent-encoded dot, slash, backslash or percent is rejected before the query string.
     */
    fun mediaPath(raw: String): String {
        require(
            raw.startsWith("/") && !raw.startsWith("//") &&
                '\\' !in raw && ".." !in raw && '#' !in raw &&
                !Regex("%(?:2e|2f|5c|25)", RegexOption.IGNORE_CASE).containsMatchIn(raw.substringBefore('?')),
        ) { "媒体地址不在授权范围" }
        // Paths already under the marketing prefix pass through unchanged; bare /api/, /results/
        // and /uploads/ paths get the prefix. Example: "/api/x" becomes "/marketing-reborn/api/x".
        // Any other root is rejected.
        return when {
            raw.startsWith("$BASE/") -> raw
            raw.startsWith("/api/local/marketing-studio/") -> raw
            raw.startsWith("/marketing-reborn/results/") || raw.startsWith("/marketing-reborn/uploads/") -> raw
            raw.startsWith("/api/") -> "/marketing-reborn$raw"
            raw.startsWith("/results/") || raw.startsWith("/uploads/") -> "/marketing-reborn$raw"
            else -> throw IllegalArgumentException("媒体地址不在授权范围")
        }
    }

    fun id(value: String): String {
        // Accepts 1 to 100 letters, digits, underscores or hyphens and returns the value
        // unchanged.
        require(value.matches(Regex("[A-Za-z0-9_-]{1,100}"))) { "营销资源编号无效" }
        return value
    }

    /**
     * Null gives an empty list; an element that is not an object makes getJSONObject throw.
     */
    fun rows(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    fun rowsOfStrings(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    /**
     * Only String values are returned; numbers, booleans and missing keys all give "".
     */
    fun text(value: JSONObject?, key: String): String = value?.opt(key) as? String ?: ""

    /**
     * Unknown statuses are shown as their raw code; a missing status gets a placeholder text.
     */
    fun status(job: JSONObject): String = when (job.optString("status")) {
        "queued" -> "排队中"
        "running" -> "制作中"
        "blocked", "attention" -> "需要处理"
        "done" -> "已完成"
        "failed" -> "失败"
        "cancelled" -> "已取消"
        "awaiting_payment" -> "待付款"
        else -> job.optString("status", "状态待确认")
    }

    /**
     * Statuses that wait on the user, such as blocked, attention and awaiting_payment, count as
     * terminal along with done, failed and cancelled.
     */
    fun terminal(job: JSONObject): Boolean = job.optString("status") in
        listOf("done", "failed", "cancelled", "attention", "blocked", "awaiting_payment")

    /**
     * A job counts as a finished work only when it is done and its result has a non-blank video
     * string.
     */
    fun isWork(job: JSONObject): Boolean =
        job.optString("status") == "done" && text(job.optJSONObject("result"), "video").isNotBlank()

    /** 仅当失败的文案任务与当前可见输入一致时返回其错误信息。 */
    fun currentCopyError(
        job: JSONObject?,
        currentSettings: JSONObject,
        sourceInput: String,
        visibleCopy: String,
    ): String = job?.takeIf {
        // Only failed, attention or blocked auto-copy jobs are considered. In every other case,
        // including a null job, the result is "".
        it.optString("kind") == "auto-copy" && it.optString("status") in listOf("failed", "attention", "blocked")
    }?.takeIf { copyResultMatches(it, currentSettings, sourceInput, visibleCopy) }
        ?.let { text(it, "error").trim() }
        .orEmpty()

    /**
     * Matched by error code, case-insensitively, or by wording in the error text.
     */
    fun realProfileRelatedFailure(job: JSONObject, error: String): Boolean =
        job.optString("errorCode").trim().contains("REAL_PROFILE", ignoreCase = true) ||
            job.optString("errorCode").trim().equals("InvalidParameter", ignoreCase = true) ||
            error.trim().let {
                it.contains("真人档案") || it.contains("真人素材") || (
                    it.contains("asset", ignoreCase = true) &&
                        it.contains("not found", ignoreCase = true)
                )
            }

    /**
     * Asset-not-found and InvalidParameter errors get the detailed re-check advice; anything else
     * gets the general notice.
     */
    fun realProfileFailureNotice(error: String): String =
        if ((error.contains("asset", ignoreCase = true) && error.contains("not found", ignoreCase = true)) ||
            error.contains("InvalidParameter", ignoreCase = true)
        ) {
            "真人素材或视频服务账号需要检查；请点“检查真人档案”确认，必要时复用原照片重新认证。"
        } else {
            "本次真人任务失败；请检查真人档案是否仍可用。"
        }

    /**
     * Checks that a copy job was made for exactly what the user sees now: same request id, input,
     * copy, business, lottery play, style, cast protocol, cast, duration and speech rate.
     */
    fun copyResultMatches(
        job: JSONObject,
        currentSettings: JSONObject,
        sourceInput: String,
        visibleCopy: String,
    ): Boolean {
        // Missing versions on either side means no match.
        val versions = currentSettings.optJSONObject("versions") ?: return false
        val jobSettings = job.optJSONObject("settings") ?: return false
        val jobVersions = jobSettings.optJSONObject("versions") ?: return false
        val currentRequest = versions.optString("mobileCopyRequestId")
        // A blank current request id never matches, even if the job's id is also blank.
        return currentRequest.isNotBlank() &&
            jobVersions.optString("mobileCopyRequestId") == currentRequest &&
            jobVersions.optString("mobileCopyRequestInput") == sourceInput &&
            jobVersions.optString("mobileCopyRequestCopy") == visibleCopy &&
            jobVersions.optString("mobileCopyRequestBusiness") == currentSettings.optString("business") &&
            jobVersions.optString("mobileCopyRequestLotteryPlay") == currentSettings.optString("lotteryPlay") &&
            jobVersions.optString("mobileCopyRequestVideoStyle") == videoStyleId(currentSettings) &&
            jobVersions.optString("mobileCopyRequestCastProtocol") == SINGLE_CAST_PROTOCOL &&
            jobVersions.optString("mobileCopyRequestCast") == copyCastSignature(currentSettings) &&
            jobVersions.optDouble("mobileCopyRequestDuration").let {
                // A missing job duration reads as NaN and fails isFinite. Durations may differ by
                // less than 0.05 s and rates by less than 0.001.
                it.isFinite() && kotlin.math.abs(it - currentSettings.optDouble("duration")) < 0.05
            } &&
            jobVersions.optDouble("mobileCopyRequestSpeechRate").let {
                it.isFinite() && kotlin.math.abs(it - currentSettings.optDouble("speechRate")) < 0.001
            }
    }

    fun copyCastSignature(settings: JSONObject): String {
        // Normalised first, so a stale id left in NONE mode still gives "NONE::". A selected "p1"
        // gives "SELECTED:p1:".
        val single = singleCastSnapshot(settings).settings
        val realProfileId = single.optString("realProfileId")
        return if (realProfileId.isNotBlank()) {
            "SELECTED:$realProfileId:"
        } else {
            "NONE::"
        }
    }

    /**
     * Counts Unicode letters and digits by code point; spaces, punctuation and emoji are not
     * counted.
     */
    fun spokenCharacters(text: String): Int =
        text.codePoints().filter(Character::isLetterOrDigit).count().toInt()

    /**
     * Speaking rate is clamped to 0.5–2.0. At rate 1, 42 characters with 3 pauses give 42/4.2 +
     * 3×0.16 + 0.3 = 10.78 s. At rate 1.5 they give 42/4.95 + 3×0.12/1.5 + 0.35 ≈ 9.07 s.
     */
    fun estimatedSpeechSeconds(text: String, rate: Double = 1.0): Double {
        val clampedRate = rate.coerceIn(0.5, 2.0)
        // Counts both full-width and ASCII clause punctuation as pauses.
        val phrasePauses = text.count { it in "，。！？；：、,.!?;:" }.toDouble()
        return if (kotlin.math.abs(clampedRate - 1.0) < 1e-9) {
            spokenCharacters(text).toDouble() / 4.2 + phrasePauses * 0.16 + 0.3
        } else {
            spokenCharacters(text).toDouble() / (3.3 * clampedRate) +
                phrasePauses * 0.12 / clampedRate + 0.35
        }
    }

    /**
     * Gives the character range that should fill a clip of the given length. Example at rate 1 and
     * 30 s: 2 blocks, 30 − 0.35 − 0.2 = 29.45 s of speech, maximum floor(123.69) = 123, minimum
     * floor(92.25) = 92, range 92..123.
     */
    fun copyCharacterWindow(seconds: Double, rate: Double = 1.0): IntRange {
        val clampedRate = rate.coerceIn(0.5, 2.0)
        val candidateCount = ceil(seconds / 15.0).toInt().coerceAtLeast(1)
        // Each 15-second block after the first costs a 0.2 s pause.
        val speakingSeconds = max(
            1.0,
            seconds - 0.35 - candidateCount.coerceAtLeast(1).minus(1) * 0.2,
        )
        val maximum = if (kotlin.math.abs(clampedRate - 1.0) < 1e-9) {
            max(5, kotlin.math.floor(speakingSeconds * 4.2).toInt())
        } else {
            max(5, kotlin.math.floor(speakingSeconds * 3.3 * clampedRate).toInt())
        }
        // The minimum is 75 % of the maximum at rate 1 and 65 % otherwise, and neither bound goes
        // below 5. Example at rate 2 and 12 s: maximum 76, minimum 49.
        val minimum = max(5, kotlin.math.floor(maximum * if (kotlin.math.abs(clampedRate - 1.0) < 1e-9) 0.75 else 0.65).toInt())
        return minimum..maximum
    }

    /**
     * Missing duration or speech rate defaults to 12 s and 1.0.
     */
    fun copyCharacterWindow(settings: JSONObject): IntRange =
        copyCharacterWindow(
            settings.optDouble("duration", 12.0),
            settings.optDouble("speechRate", 1.0),
        )

    /**
     * Rounds up and clamps to 4–60 s; the 10.78 s example above gives 11.
     */
    fun recommendedCopyDuration(text: String, rate: Double = 1.0): Int =
        ceil(estimatedSpeechSeconds(text, rate)).toInt().coerceIn(4, 60)

    fun dubbingModeForVoice(voice: String): String = if (voice == "native") "native" else "tts"

    /**
     * Picking a synthetic voice replaces a NATIVE background-music mode with AUTO; every other
     * combination is kept.
     */
    fun bgmModeAfterVoiceSelection(voice: String, bgmMode: String): String =
        if (voice != "native" && bgmMode.equals("NATIVE", ignoreCase = true)) "AUTO" else bgmMode

    /**
     * An explicit autoDurationUserSet flag on any argument wins. True anywhere gives true, and a
     * false flag with no true gives false even in FIXED mode. Only when no argument has the flag
     * does durationMode FIXED pin the duration; null arguments are skipped.
     */
    fun durationPinned(vararg versions: JSONObject?): Boolean {
        var hasRevisionFlag = false
        versions.forEach { value ->
            if (value?.has("autoDurationUserSet") == true) {
                if (value.optBoolean("autoDurationUserSet", false)) return true
                hasRevisionFlag = true
            }
        }
        if (hasRevisionFlag) return false
        return versions.any { it?.optString("durationMode") == "FIXED" }
    }

    fun copyOverLimitNotice(copy: String, settings: JSONObject): String {
        val rate = settings.optDouble("speechRate", 1.0)
        val originalSeconds = estimatedSpeechSeconds(copy, rate)
        // 60.35 is the 60-second maximum plus the 0.35 s tolerance used by the fit checks; the
        // empty string means no notice.
        if (originalSeconds <= 60.35) return ""
        val roundedSeconds = kotlin.math.ceil(originalSeconds).toInt()
        if (durationPinned(settings.optJSONObject("versions"))) {
            // A missing duration reads as 12, and the value is clamped to 4–60 before it is shown.
            val movieSeconds = settings.optInt("duration", 12).coerceIn(4, 60)
            return "完整文案已保留（原文约${roundedSeconds}秒）；" +
                "当前成片${movieSeconds}秒，生成视频时压缩到${movieSeconds}秒"
        }
        return "完整文案已保留（原文约${roundedSeconds}秒）；" +
            "成片最长60秒，已按60秒准备，生成视频时压缩到60秒"
    }

    /**
     * Its results, "plan-only" and "fit-duration", are values copyDurationMode accepts.
     */
    fun copyPreparationIntent(settings: JSONObject, text: String): String =
        if (copyTimingFits(settings, text)) "plan-only" else "fit-duration"

    fun copyTimingFits(
        settings: JSONObject,
        text: String,
        durationMode: String = settings.optJSONObject("versions")?.optString("durationMode", "FIXED") ?: "FIXED",
    ): Boolean {
        // A missing duration reads as NaN, so neither comparison holds and the text counts as not
        // fitting.
        val movieSeconds = settings.optDouble("duration")
        val rate = settings.optDouble("speechRate", 1.0)
        return if (durationMode == "AUTO") {
            estimatedSpeechSeconds(text, rate) <= movieSeconds + 0.35
        } else {
            copyFitsDuration(text, movieSeconds, rate)
        }
    }

    /** 预计口播时长超出成片时长一秒以上时需要适配。 */
    fun copyNeedsDurationFit(settings: JSONObject, text: String): Boolean {
        if (text.isBlank()) return false
        // Example: a 12-second clip needs fitting only when the estimate is above 13 s. Blank text
        // never does.
        val movieSeconds = settings.optDouble("duration", 12.0)
        return estimatedSpeechSeconds(text, settings.optDouble("speechRate", 1.0)) > movieSeconds + 1.0
    }

    /**
     * The clip length gets 0.35 s of slack.
     */
    fun copyFitsDuration(text: String, seconds: Double, rate: Double = 1.0): Boolean =
        estimatedSpeechSeconds(text, rate) <= seconds + 0.35

    /**
     * Unlike a cast change, this clears the approved copy and plan without requiring new copy.
     */
    fun invalidatePlanForMaterialSelection(versions: JSONObject) {
        versions.put("autoPlanPending", true)
            .put("mobileCopyRegenerationRequired", false)
            .put("mobileApprovedCopy", "")
            .remove("autoVisualPlan")
    }

    fun copyFitsPlanOnly(settings: JSONObject, text: String): Boolean {
        if (text.isBlank()) return false
        val seconds = settings.optDouble("duration", 12.0)
        // Also rejects non-finite, zero and negative durations, so a malformed setting never
        // counts as fitting.
        return seconds.isFinite() && seconds > 0.0 &&
            estimatedSpeechSeconds(text, settings.optDouble("speechRate", 1.0)) <= seconds + 0.35
    }

    /**
     * Both commercial access and the capability flag must be explicitly true; a missing object
     * gives false.
     */
    fun canVideo(bootstrap: JSONObject): Boolean =
        bootstrap.optJSONObject("commercialAccess")?.optBoolean("video") == true &&
            bootstrap.optJSONObject("capabilities")?.optBoolean("videoGeneration") == true

    fun durationPricing(
        bootstrap: JSONObject,
        seconds: Int,
        removeLogo: Boolean = false,
    ): NativeMarketingDurationPricing? {
        // Returns null for no quote: zero or negative seconds, no pricing block, a missing or
        // non-positive amount, or an unexpected logo rate.
        if (seconds <= 0) return null
        val pricing = bootstrap.optJSONObject("durationPricing") ?: return null
        // A per-second budget map takes precedence over the unit price;
        // missing or invalid amounts yield no quote.
        val baseBudget = if (pricing.has("budgets")) {
            // If "budgets" is present but is not an object, there is no quote, and unitPrice is
            // not used as a fallback.
            val budgets = pricing.optJSONObject("budgets") ?: return null
            // Looked up by the seconds value as a string key, for example "12".
            budgets.optDouble(seconds.toString(), Double.NaN)
                .takeIf { it.isFinite() && it > 0 }
        } else {
            pricing.optDouble("unitPrice", Double.NaN)
                .takeIf { it.isFinite() && it > 0 }
                ?.times(seconds)
                ?.takeIf { it.isFinite() && it > 0 }
        } ?: return null
        // Example: unitPrice 1.5 for 10 s gives a base of 15.00; with logo removal at rate 0.10
        // the uplift is 1.50 and the total 16.50.
        val base = BigDecimal.valueOf(baseBudget).setScale(2, RoundingMode.HALF_UP)
        val rate = if (removeLogo) pricing.optDouble("removeLogoUpliftRate", Double.NaN) else 0.0
        // Only a rate of 0.10 (within 1e-7) is accepted for logo removal; any other rate means no
        // quote.
        if (removeLogo && !(rate.isFinite() && kotlin.math.abs(rate - 0.10) <= 1e-7)) return null
        val uplift = (
            if (removeLogo) {
                // The uplift is kept between 0.50 and 2.00. Example: a base of 3.00 gives 0.30,
                // raised to 0.50; a base of 40.00 gives 4.00, cut to 2.00.
                base.multiply(BigDecimal.valueOf(rate)).setScale(2, RoundingMode.HALF_UP)
                    .max(BigDecimal("0.50"))
                    .min(BigDecimal("2.00"))
            } else {
                BigDecimal.ZERO
            }
            )
        return NativeMarketingDurationPricing(
            base.toDouble(),
            uplift.toDouble(),
            base.add(uplift).setScale(2, RoundingMode.HALF_UP).toDouble(),
            removeLogo,
        )
    }

    /**
     * Returns the rounded total, or null whenever durationPricing gives no quote.
     */
    fun durationBudget(
        bootstrap: JSONObject,
        seconds: Int,
        removeLogo: Boolean = false,
    ): Double? = durationPricing(bootstrap, seconds, removeLogo)?.totalEstimate

    fun removeLogoPricingAvailable(bootstrap: JSONObject): Boolean {
        val pricing = bootstrap.optJSONObject("durationPricing") ?: return false
        val rate = pricing.optDouble("removeLogoUpliftRate", Double.NaN)
        // Needs both the 0.10 rate and the exact protocol string.
        return rate.isFinite() &&
            kotlin.math.abs(rate - 0.10) <= 1e-7 &&
            pricing.optString("removeLogoPricingProtocol") ==
            "remove-brand-watermark-uplift-v2"
    }

    fun marketingCreditAllows(bootstrap: JSONObject, action: String): Boolean {
        // Unknown actions throw. "create" uses the rewrite allowance.
        require(action in listOf("extract", "rewrite", "create"))
        val creditAction = if (action == "create") "rewrite" else action
        val quota = bootstrap.optJSONObject("marketingCopyQuotas")
        // When the newer quota block exists it alone decides, even if the older block is also
        // present.
        if (quota != null) {
            // Unlimited is checked before enabled, so an unlimited quota is allowed even when it
            // is disabled.
            if (quota.optBoolean("unlimited")) return true
            if (!quota.optBoolean("enabled", true)) return false
            val entry = quota.optJSONObject(creditAction)
            // A missing entry or a remaining count of zero or less means not allowed.
            return entry != null && entry.optInt("remaining", 0) > 0
        }

        // 旧结构：不检查 enabled 标志。
        val credits = bootstrap.optJSONObject("marketingShareCredits") ?: return false
        if (credits.optBoolean("unlimited")) return true
        val entry = credits.optJSONObject(creditAction)
        return entry != null && entry.optInt("remaining", 0) > 0
    }

    /**
     * Uses the same order as marketingCreditAllows: newer block first, then unlimited, then
     * enabled, then remaining counts, where missing entries show 0.
     */
    fun marketingCreditSummary(bootstrap: JSONObject): String {
        val quota = bootstrap.optJSONObject("marketingCopyQuotas")
        if (quota != null) {
            if (quota.optBoolean("unlimited")) return "最高管理员 · 链接提取与写文案不限量"
            if (!quota.optBoolean("enabled", true)) {
                return quota.optString("message", "今日文案额度暂不可用")
            }
            val extract = quota.optJSONObject("extract")
            val rewrite = quota.optJSONObject("rewrite")
            val extractRemaining = extract?.optInt("remaining", 0) ?: 0
            val rewriteRemaining = rewrite?.optInt("remaining", 0) ?: 0
            return "今日文案额度：提取剩余 $extractRemaining 次 · 写文案/改写剩余 $rewriteRemaining 次"
        }

        // Without either block the summary says quotas are not yet synced.
        val credits = bootstrap.optJSONObject("marketingShareCredits") ?: return "今日文案额度暂未同步"
        if (credits.optBoolean("unlimited")) return "最高管理员 · 链接提取与写文案不限量"
        if (!credits.optBoolean("enabled", true)) {
            return credits.optString("message", "今日文案额度暂不可用")
        }
        val extract = credits.optJSONObject("extract")
        val rewrite = credits.optJSONObject("rewrite")
        val extractRemaining = extract?.optInt("remaining", 0) ?: 0
        val rewriteRemaining = rewrite?.optInt("remaining", 0) ?: 0
        return "今日文案额度：提取剩余 $extractRemaining 次 · 写文案/改写剩余 $rewriteRemaining 次"
    }
    /**
     * Maps a registrable domain to its display name. The insertion order decides which entry
     * sourcePlatform picks first.
     */
    private val referencePlatforms = linkedMapOf(
        "douyin.com" to "抖音",
        "iesdouyin.com" to "抖音",
        "xiaohongshu.com" to "小红书",
        "xhslink.com" to "小红书",
        "kuaishou.com" to "快手",
        "weixin.qq.com" to "视频号",
    )

    /**
     * Upper-case statuses; processingMaterialNames compares them after uppercasing.
     */
    private val processingStatuses = setOf("QUEUED", "ANALYZING", "PREPARING_REFERENCES", "PROCESSING", "UPLOADING")
}
