/*
 * Turns the shared marketing-materials catalog response into a validated NativeMaterialCatalog,
 * then serves search and category filtering over it, store-template draft round trips, AI script
 * parsing and grid layout maths. Parsing is all-or-nothing: every check that fails throws
 * NativeApiException with kind DECODE, so callers get either a complete catalog or an exception.
 * The filter and template helpers take the catalog that parseCatalog returned. A draft goes from
 * parseTemplateDraft, which returns the draft and its version, to editing, and back through
 * templateDraftPayload with that version as expectedVersion. The length limits in templateDraft
 * and templateDraftJson match, so a saved draft reloads without error.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeMaterialsData {
    const val CATALOG_PATH = "/api/business/marketing-materials/v1/catalog"
    /**
     * Filters treat this value as matching every category, and it is the only category offered
     * while a search query is active.
     */
    const val ALL_CATEGORY = "全部"
    /**
     * The response's contractVersion must equal this exactly; a missing field reads as -1 and is
     * rejected.
     */
    private const val CONTRACT_VERSION = 1

    /**
     * The catalog must contain exactly these four group keys, each once.
     */
    private val requiredGroups = setOf("copy", "media", "sticker", "emoji")

    /**
     * Validation runs in stages: envelope, groups, items, content completeness, store templates.
     * Group metadata must be built first because every item is checked against its group's
     * categories and tools.
     */
    fun parseCatalog(response: NativeHttpResponse): NativeMaterialCatalog {
        val envelope = response.json as? JSONObject ?: invalid("共享素材目录响应格式错误")
        val data = envelope.optJSONObject("data") ?: invalid("共享素材目录缺少data响应字段")
        if (data.optInt("contractVersion", -1) != CONTRACT_VERSION) invalid("共享素材目录版本不受支持")
        val version = text(data, "catalogVersion", "目录版本")
        val groupsArray = data.optJSONArray("groups") ?: invalid("共享素材目录缺少分组")
        // Linked map keeps groups in response order.
        val groups = linkedMapOf<String, NativeMaterialGroup>()
        for (index in 0 until groupsArray.length()) {
            val group = groupsArray.optJSONObject(index) ?: invalid("共享素材目录分组格式错误")
            val key = text(group, "key", "分组编号")
            // Rejecting unknown and repeated keys here, plus the set-equality check after the
            // loop, means exactly the four groups, e.g. a catalog without "emoji" fails below.
            if (key !in requiredGroups || key in groups) invalid("共享素材目录分组重复或不受支持")
            groups[key] = NativeMaterialGroup(
                key = key,
                label = text(group, "label", "分组名称"),
                categories = texts(group.optJSONArray("categories"), "分组类别"),
                tools = texts(group.optJSONArray("tools"), "分组适用工具")
            )
        }
        if (groups.keys != requiredGroups) invalid("共享素材目录分组不完整")
        val copies = mutableListOf<NativeMaterialCopy>()
        val media = mutableListOf<NativeMaterialCard>()
        val stickers = mutableListOf<NativeMaterialGraphic>()
        val emoji = mutableListOf<NativeMaterialGraphic>()
        val metadata = linkedMapOf<String, NativeMaterialMetadata>()
        val itemsArray = data.optJSONArray("items") ?: invalid("共享素材目录缺少素材")
        for (index in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(index) ?: invalid("共享素材目录素材格式错误")
            // The field must be a real JSON boolean; a string "true" fails. Disabled items are
            // skipped before any other field is read, so their ids and fields are never validated.
            if (!item.has("enabled") || item.opt("enabled") !is Boolean) invalid("共享素材目录缺少启用状态")
            if (!item.getBoolean("enabled")) continue
            val id = text(item, "id", "素材编号")
            // The metadata map doubles as the duplicate-id set across all four groups.
            if (id in metadata) invalid("共享素材目录素材编号重复")
            val group = text(item, "group", "素材分组")
            val groupMeta = groups[group] ?: invalid("共享素材目录素材分组无效")
            val category = text(item, "category", "素材类别")
            if (category !in groupMeta.categories) invalid("共享素材目录素材类别不属于分组")
            val title = text(item, "title", "素材标题")
            val summary = text(item, "description", "素材说明")
            val tools = texts(item.optJSONArray("tools"), "素材适用工具")
            // Item tools must be a subset of the group's tools: group [a, b] accepts item [a] and
            // rejects item [c].
            if (!groupMeta.tools.containsAll(tools)) invalid("共享素材目录素材工具不属于分组")
            metadata[id] = NativeMaterialMetadata(
                resourceUri = uri(text(item, "resourceUri", "素材地址")),
                thumbnailUri = uri(text(item, "thumbnailUri", "缩略图地址")),
                tools = tools,
                rightsLabel = text(item, "rightsLabel", "素材版权标签"),
                privacyLabel = text(item, "privacyLabel", "素材隐私标签")
            )
            // Group is already known to be one of the four required keys, so no other branch is
            // reachable.
            when (group) {
                "copy" -> copies += NativeMaterialCopy(id, category, title, text(item, "content", "文案正文"))
                "media" -> {
                    val render = item.optJSONObject("render") ?: invalid("宣传图片缺少渲染参数")
                    media += NativeMaterialCard(
                        id = id,
                        category = category,
                        title = title,
                        subtitle = summary,
                        game = render.optString("game").trim().ifBlank { null },
                        nextDraw = render.optBoolean("nextDraw", false),
                        accent = color(text(render, "accent", "图片强调色")),
                        background = color(text(render, "background", "图片背景色"))
                    )
                }
                "sticker", "emoji" -> {
                    val render = item.optJSONObject("render") ?: invalid("图形素材缺少渲染参数")
                    val graphic = NativeMaterialGraphic(
                        id = id,
                        category = category,
                        title = title,
                        subtitle = summary,
                        mark = text(render, "mark", "图形标记"),
                        accent = color(text(render, "accent", "图形强调色")),
                        background = color(text(render, "background", "图形背景色"))
                    )
                    // Stickers and emoji share one shape and are split only by group key.
                    if (group == "sticker") stickers += graphic else emoji += graphic
                }
            }
        }
        // Each of the four groups needs at least one enabled item, otherwise the catalog is
        // rejected.
        if (metadata.isEmpty() || copies.isEmpty() || media.isEmpty() || stickers.isEmpty() || emoji.isEmpty()) {
            invalid("共享素材目录内容不完整")
        }
        val storeTemplates = mutableListOf<NativeStoreTemplate>()
        val storeTemplateIds = mutableSetOf<String>()
        val storeTemplatesArray = data.optJSONArray("storeTemplates") ?: invalid("店主营运模板缺失")
        // The count covers raw entries, disabled ones included, so exactly 20 entries must be
        // present even if some are later skipped.
        if (storeTemplatesArray.length() != 20) invalid("店主营运模板必须完整包含20项")
        for (index in 0 until storeTemplatesArray.length()) {
            val item = storeTemplatesArray.optJSONObject(index) ?: invalid("店主营运模板格式错误")
            if (!item.has("enabled") || item.opt("enabled") !is Boolean) invalid("店主营运模板缺少启用状态")
            if (!item.getBoolean("enabled")) continue
            val id = text(item, "id", "模板编号")
            // add returns false for an id already seen.
            if (!storeTemplateIds.add(id)) invalid("店主营运模板编号重复")
            storeTemplates += NativeStoreTemplate(
                id = id,
                category = text(item, "category", "模板类别"),
                title = text(item, "title", "模板名称"),
                description = text(item, "description", "模板说明"),
                defaultTitle = text(item, "defaultTitle", "默认标题"),
                defaultSubtitle = text(item, "defaultSubtitle", "默认副标题"),
                defaultBody = text(item, "defaultBody", "默认正文"),
                accent = color(text(item, "accent", "模板主题色")),
                rightsLabel = text(item, "rightsLabel", "模板版权标签"),
                privacyLabel = text(item, "privacyLabel", "模板隐私标签")
            )
        }
        return NativeMaterialCatalog(version, groups, copies, media, stickers, emoji, metadata, storeTemplates)
    }

    /**
     * With a non-blank query the category tabs collapse to the all-category value, so search spans
     * every category.
     */
    fun categories(catalog: NativeMaterialCatalog, group: String, query: String): List<String> =
        if (query.isBlank()) catalog.categories(group) else listOf(ALL_CATEGORY)

    /**
     * Matching is a case-insensitive substring test over title and text joined together, so title
     * "ab" with text "cd" matches the query "bc".
     */
    fun filterCopies(catalog: NativeMaterialCatalog, category: String, query: String): List<NativeMaterialCopy> {
        val terms = query.trim()
        return catalog.copies.filter {
            (category == ALL_CATEGORY || it.category == category) &&
                (terms.isBlank() || (it.title + it.text).contains(terms, ignoreCase = true))
        }
    }

    fun filterMedia(catalog: NativeMaterialCatalog, category: String, query: String): List<NativeMaterialCard> {
        val terms = query.trim()
        return catalog.media.filter {
            (category == ALL_CATEGORY || it.category == category) &&
                (terms.isBlank() || (it.title + it.subtitle).contains(terms, ignoreCase = true))
        }
    }

    fun filterGraphics(items: List<NativeMaterialGraphic>, category: String, query: String): List<NativeMaterialGraphic> {
        val terms = query.trim()
        return items.filter {
            (category == ALL_CATEGORY || it.category == category) &&
                (terms.isBlank() || (it.title + it.subtitle + it.mark).contains(terms, ignoreCase = true))
        }
    }

    /**
     * distinct keeps each category at its first-seen position.
     */
    fun templateCategories(catalog: NativeMaterialCatalog): List<String> =
        catalog.storeTemplates.map { it.category }.distinct()

    fun filterTemplates(catalog: NativeMaterialCatalog, category: String, query: String): List<NativeStoreTemplate> {
        val terms = query.trim()
        return catalog.storeTemplates.filter {
            (category == ALL_CATEGORY || it.category == category) &&
                (terms.isBlank() || (it.title + it.description + it.defaultTitle + it.defaultBody)
                    .contains(terms, ignoreCase = true))
        }
    }

    /**
     * With no saved object, every field comes from the template defaults, the caller's footer and
     * landscape false.
     */
    fun templateDraft(
        template: NativeStoreTemplate,
        saved: JSONObject?,
        footer: String
    ): NativeStoreTemplateDraft {
        if (saved != null) {
            // The saved object must have exactly these six keys; one missing or one extra key
            // rejects the whole draft.
            if (
                saved.keys().asSequence().toSet() !=
                    setOf("title", "subtitle", "body", "footer", "accent", "landscape")
            ) {
                invalidDraft("模板草稿字段不完整或包含未知字段")
            }
        }
        // Without a saved draft the template default is used; a saved value must be a string within the limit.
        fun savedText(key: String, maxLength: Int, default: String): String =
            if (saved == null) default else {
                val value = saved.opt(key)
                if (value !is String || value.length > maxLength) {
                    invalidDraft("模板草稿${key}字段无效")
                }
                value
            }
        val accent = if (saved == null) {
            template.accent
        } else {
            val value = saved.opt("accent")
            // Only "#" plus six hex digits is accepted here, so an eight-digit alpha form that
            // color() would take is still rejected.
            if (value !is String || !value.matches(Regex("#[0-9A-Fa-f]{6}"))) invalidDraft("模板草稿主题色无效")
            color(value)
        }
        val landscape = if (saved == null) false else {
            val value = saved.opt("landscape")
            if (value !is Boolean) invalidDraft("模板草稿版式无效")
            value
        }
        return NativeStoreTemplateDraft(
            title = savedText("title", 36, template.defaultTitle),
            subtitle = savedText("subtitle", 50, template.defaultSubtitle),
            body = savedText("body", 600, template.defaultBody),
            footer = savedText("footer", 60, footer.take(60)),
            accent = accent,
            landscape = landscape
        )
    }

    /**
     * Unlike templateDraft, this truncates instead of rejecting. The accent is masked to RGB, so
     * 0xFF1A2B3C writes "#1A2B3C" and any alpha is dropped.
     */
    fun templateDraftJson(draft: NativeStoreTemplateDraft): JSONObject =
        JSONObject()
            .put("title", draft.title.take(36))
            .put("subtitle", draft.subtitle.take(50))
            .put("body", draft.body.take(600))
            .put("footer", draft.footer.take(60))
            .put("accent", "#%06X".format(draft.accent and 0xFFFFFF))
            .put("landscape", draft.landscape)

    fun parseTemplateDraft(
        response: NativeHttpResponse,
        template: NativeStoreTemplate,
        expectedStoreId: Long,
        fallbackFooter: String
    ): NativeStoreTemplateDraftState {
        // The data object comes from NativeReconciliationData.unwrap, given this module's draft
        // error code and message.
        val data = NativeReconciliationData.unwrap(
            response.json,
            "INVALID_TEMPLATE_DRAFT",
            "模板草稿响应格式错误"
        )
        // A missing storeId reads as 0 and a missing templateId as "", so either mismatches and
        // throws.
        if (
            data.optLong("storeId", 0L) != expectedStoreId ||
                data.optString("templateId") != template.id
        ) invalidDraft("模板草稿返回了错误的门店或模板")
        // found must be a JSON boolean; any other type fails.
        val found = data.opt("found") as? Boolean ?: invalidDraft("模板草稿缺少found状态")
        // Version is accepted as a number or a numeric string: "3" gives 3, while "3.5" fails
        // toLongOrNull and throws.
        val version = (data.opt("version") as? Number)?.toLong()
            ?: (data.opt("version") as? String)?.toLongOrNull()
            ?: invalidDraft("模板草稿版本无效")
        // No saved draft requires version 0; a saved draft requires version 1 or more.
        if ((!found && version != 0L) || (found && version < 1)) invalidDraft("模板草稿版本与状态不一致")
        // When nothing is found, the null draft makes templateDraft fall back to the defaults.
        val draft = if (found) data.optJSONObject("draft") ?: invalidDraft("模板草稿内容缺失") else null
        return NativeStoreTemplateDraftState(
            templateDraft(template, draft, fallbackFooter),
            version
        )
    }

    fun templateDraftPayload(
        storeId: Long,
        expectedVersion: Long,
        draft: NativeStoreTemplateDraft
    ): JSONObject {
        // These require checks throw IllegalArgumentException, not NativeApiException.
        // expectedVersion 0 is valid and stands for no saved draft yet.
        require(storeId > 0) { "门店编号无效" }
        require(expectedVersion >= 0) { "模板草稿版本无效" }
        return JSONObject()
            .put("storeId", storeId)
            .put("expectedVersion", expectedVersion)
            .put("draft", templateDraftJson(draft))
    }

    fun parseAiScripts(response: NativeHttpResponse): List<String> {
        val data = response.json as? JSONObject ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "INVALID_MARKETING_SCRIPT_RESPONSE", "文案接口响应格式错误")
        )
        val envelope = data.optJSONObject("data") ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "INVALID_MARKETING_SCRIPT_ENVELOPE", "文案接口缺少data响应字段")
        )
        val items = envelope.optJSONArray("items") ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "EMPTY_MARKETING_SCRIPT", "服务器没有返回结构化文案")
        )
        // A missing count reads as -1; count must be at least 1 and equal the array length.
        val count = envelope.optInt("count", -1)
        if (count < 1 || count != items.length()) throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "MARKETING_SCRIPT_COUNT_MISMATCH", "服务器返回的文案数量不完整")
        )
        return (0 until items.length()).map { index ->
            val item = items.optJSONObject(index)
            // A non-object entry yields null, becomes empty and is reported with a 1-based
            // position.
            val text = item?.optString("text")?.trim().orEmpty()
            if (text.isBlank()) throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "EMPTY_MARKETING_SCRIPT", "第${index + 1}条文案为空")
            )
            text
        }
    }

    /**
     * With width 1000, 3 columns and gap 10, the cell width is (1000 - 20) / 3 = 326, and index 4
     * lands at column 1, row 1, left 336, top 270.
     */
    fun layoutCells(
        itemCount: Int,
        columns: Int,
        gap: Int,
        width: Int = 1_000,
        cellHeight: Int = 260
    ): List<NativeMaterialCell> {
        // Out-of-range input is clamped, not rejected: 0 columns becomes 1 and a gap of 80 becomes
        // 50.
        val safeColumns = columns.coerceIn(1, 6)
        val safeGap = gap.coerceIn(0, 50)
        // A narrow width can go negative, e.g. width 10, 6 columns, gap 50 gives -40, so the width
        // is floored at 1.
        val cellWidth = ((width - ((safeColumns - 1) * safeGap)) / safeColumns).coerceAtLeast(1)
        // A negative item count produces an empty list.
        return (0 until itemCount.coerceAtLeast(0)).map { index ->
            val column = index % safeColumns
            val row = index / safeColumns
            NativeMaterialCell(
                index = index,
                row = row,
                column = column,
                left = column * (cellWidth + safeGap),
                top = row * (cellHeight + safeGap),
                width = cellWidth,
                height = cellHeight
            )
        }
    }

    /**
     * A missing key reads as "" and is trimmed, so a missing value and a whitespace-only value
     * fail alike.
     */
    private fun text(source: JSONObject, key: String, label: String): String =
        source.optString(key).trim().ifBlank { invalid("共享素材目录${label}为空") }

    /**
     * A missing or empty array is rejected. Entries are trimmed, then blank or repeated values
     * after trimming fail.
     */
    private fun texts(source: JSONArray?, label: String): List<String> {
        if (source == null || source.length() == 0) invalid("共享素材目录${label}为空")
        val values = (0 until source.length()).map { source.optString(it).trim() }
        if (!values.all { it.isNotBlank() }) invalid("共享素材目录${label}包含空值")
        if (values.distinct().size != values.size) invalid("共享素材目录${label}包含重复值")
        return values
    }

    // Six-digit colours get an opaque alpha channel.
    private fun color(raw: String): Int {
        // The leading "#" is optional.
        val hex = raw.removePrefix("#")
        if (!((hex.length == 6 || hex.length == 8) && hex.all { it in "0123456789abcdefABCDEF" })) {
            invalid("共享素材目录颜色格式错误")
        }
        val value = hex.toLong(16)
        // "1A2B3C" becomes 0xFF1A2B3C. Eight digits are taken as given, so "80FFFFFF" keeps its
        // alpha and becomes a negative Int.
        return if (hex.length == 6) (0xFF000000L or value).toInt() else value.toInt()
    }

    private fun uri(raw: String): String {
        if (!raw.startsWith("native://") && !raw.startsWith("https://")) {
            invalid("共享素材目录资源地址格式错误")
        }
        return raw
    }

    /**
     * Returning Nothing lets callers use this after the elvis operator in any expression.
     */
    private fun invalid(message: String): Nothing = throw NativeApiException(
        NativeErrorState(NativeErrorKind.DECODE, "INVALID_MATERIAL_CATALOG", message)
    )

    private fun invalidDraft(message: String): Nothing = throw NativeApiException(
        NativeErrorState(NativeErrorKind.DECODE, "INVALID_TEMPLATE_DRAFT", message)
    )
}
