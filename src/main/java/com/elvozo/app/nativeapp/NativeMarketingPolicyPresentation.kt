/*
 * Turns a JSON array of policy findings into a deduplicated, risk-sorted list of display items,
 * and builds replacement text and safe titles from those items. items reads each row and drops
 * unknown or expired policy codes and blank reasons. It uses fieldOf to find where the quote
 * appears among the title, copy and prompt, then merges rows that differ only by platform. Item's
 * computed flags decide whether a hit can be replaced in the copy or fixed in the title, and
 * editHint turns those flags into user guidance. suggestedReplacement and suggestedTitleFix rely
 * on the same flags, so the sourceField produced by fieldOf drives every fix path.
 */
package com.elvozo.app.nativeapp

import java.util.Locale
import org.json.JSONArray

object NativeMarketingPolicyPresentation {
    /**
     * Declaration order matters: items sorts by ordinal, so HIGH entries come first.
     */
    enum class Risk { HIGH, MEDIUM, LOW }

    data class Item(
        val platform: String,
        val code: String,
        val quote: String,
        val rawQuote: String,
        val reason: String,
        val sourceField: String,
        val detail: String,
        val risk: Risk,
        val category: String,
    ) {
        /**
         * Joins only the non-blank parts, e.g. sourceField "标题/正文" with detail "命中：“X”" gives
         * "来源：标题/正文 · 命中：“X”"; both blank gives "".
         */
        val detailLine: String
            get() = listOfNotNull(sourceField.takeIf { it.isNotBlank() }?.let { "来源：$it" }, detail.takeIf { it.isNotBlank() })
                .joinToString(" · ")

        /** 非低风险、来源含正文且原文可精确定位的命中，才允许就地自动替换。 */
        val replaceable: Boolean
            get() = risk != Risk.LOW && sourceField.contains("正文") &&
                rawQuote.isNotBlank() && !rawQuote.contains('*')

        /** 非低风险、来源含标题且原文可精确定位的命中，可一键改标题。 */
        val titleFixable: Boolean
            get() = risk != Risk.LOW && sourceField.contains("标题") &&
                rawQuote.isNotBlank() && !rawQuote.contains('*')

        /**
         * Checks run in priority order: low risk gets no hint, title fixes take precedence,
         * non-replaceable hits fall back to manual guidance by field, and replaceable hits only
         * mention other fields.
         */
        val editHint: String
            get() {
                if (risk == Risk.LOW) return ""
                if (titleFixable && replaceable) return "只替换正文中的命中；标题可点“一键改标题”"
                if (titleFixable) return "可点“一键改标题”自动改写"
                // Reached only when the title cannot be fixed; if the source still contains 正文
                // here, the raw quote is blank or masked with '*', so it cannot be located
                // exactly.
                if (!replaceable) return when {
                    sourceField.contains("正文") -> "无法精确定位，请在正文中手动修改"
                    sourceField.isNotBlank() -> "请到${sourceField}中修改"
                    else -> "请手动修改"
                }
                // 命中同时来源于多个字段时，自动替换只会处理正文；提示用户余下字段仍需手动改。
                return if (sourceField != "正文") {
                    // For example, "正文/原始想法" leaves "原始想法", which names the field the user must
                    // still edit by hand.
                    val others = sourceField.split("/").filter { it != "正文" }.joinToString("/")
                    "只替换正文中的命中；${others}里还有，请另行修改"
                } else {
                    ""
                }
            }
    }

    data class Sources(val title: String, val copy: String, val prompt: String)

    /**
     * A longer quote becomes 159 characters plus "…", so the display quote never exceeds 160
     * characters.
     */
    private const val MAX_QUOTE_LENGTH = 160

    private val ALL_PLATFORM_NAMES = listOf("抖音", "快手", "小红书", "视频号")

    /**
     * Returns "全部平台" when the list is empty, already contains it, or covers all four named
     * platforms; e.g. {抖音, 快手} gives "抖音/快手".
     */
    private fun mergePlatforms(platforms: Collection<String>): String {
        val list = platforms.filter { it.isNotBlank() }.distinct()
        if (list.isEmpty()) return "全部平台"
        if (list.any { it == "全部平台" }) return "全部平台"
        if (list.containsAll(ALL_PLATFORM_NAMES)) return "全部平台"
        return list.joinToString("/")
    }

    /**
     * Only affects the display quote; rawQuote keeps its original text so exact in-place
     * replacement can still match it.
     */
    private fun normalizeQuote(raw: String): String {
        val cleaned = raw.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').replace(
            Regex("""\s+"""),
            " ",
        ).trim()
        if (cleaned.isEmpty()) return ""
        return if (cleaned.length > MAX_QUOTE_LENGTH) cleaned.take(MAX_QUOTE_LENGTH - 1) + "…" else cleaned
    }

    fun items(findings: JSONArray?, sources: Sources): List<Item> {
        // 同一风险在多平台重复时按「风险项」聚合，避免列表被同一条刷屏。
        val seen = linkedMapOf<String, Item>()
        // Platforms are gathered for every row under a key, because the stored Item keeps only the
        // first row's platform.
        val platforms = linkedMapOf<String, MutableSet<String>>()
        for (finding in NativeProfessionalMarketingData.rows(findings)) {
            // Upper-casing with Locale.ROOT makes the code comparisons below case-insensitive and
            // independent of the device locale.
            val code = finding.optString("code").trim().uppercase(Locale.ROOT)
            if (code == "POLICY_UNKNOWN" || code == "POLICY_EXPIRED") continue
            val reason = finding.optString("reason").trim()
            if (reason.isBlank()) continue
            val rawQuote = finding.optString("quote").trim()
            val quote = normalizeQuote(rawQuote)
            val category = finding.optString("category").trim().lowercase(Locale.ROOT)
            val platform = NativeProfessionalMarketingData.policyPlatformName(finding.optString("platform"))
                ?.takeIf { it.isNotBlank() } ?: "全部平台"
            // The detail text uses the normalized quote; the source lookup uses the raw one,
            // because the display quote may be shortened.
            val sourceField = fieldOf(code, rawQuote, sources)
            val detail = detailOf(code, quote, reason)
            val risk = riskOf(code, category)
            // Platform is left out of the key, so rows that differ only by platform fall into one
            // item.
            val key = listOf(code, rawQuote, reason, sourceField, detail, risk, category).joinToString("|")
            platforms.getOrPut(key) { linkedSetOf() }.add(platform)
            if (!seen.containsKey(key)) {
                seen[key] = Item(
                    platform = platform,
                    code = code,
                    quote = quote,
                    rawQuote = rawQuote,
                    reason = reason,
                    sourceField = sourceField,
                    detail = detail,
                    risk = risk,
                    category = category,
                )
            }
        }
        // Each item's platform is replaced by the merged label, then items are sorted by risk,
        // then by that label, then by code.
        return seen.map { (key, item) -> item.copy(platform = mergePlatforms(platforms[key].orEmpty())) }
            .sortedWith(compareBy<Item> { it.risk.ordinal }.thenBy { it.platform }.thenBy { it.code })
    }

    /**
     * The category is lower-cased here as well, so callers may pass it in any case.
     */
    fun riskOf(code: String, category: String): Risk = when (code) {
        "CONTENT_RISK", "PROHIBITED_PHRASE", "CONTACT_INFORMATION" -> Risk.HIGH
        "PLATFORM_WORD" -> when (category.lowercase(Locale.ROOT)) {
            "superstition", "medical", "discrimination" -> Risk.HIGH
            "absolute", "deception", "authority", "timelimit", "time_limit", "cosmetics", "stimulation" -> Risk.MEDIUM
            else -> Risk.LOW
        }
        else -> Risk.LOW
    }

    fun overflowText(count: Int): String = "另有 $count 条提示"

    /**
     * An empty result means no suggestion. An absolute-word lookup uses the normalized quote, and
     * a quote missing from the table also yields "".
     */
    fun suggestedReplacement(item: Item): String = when {
        !item.replaceable -> ""
        item.code == "CONTENT_RISK" || item.code == "PROHIBITED_PHRASE" -> directClaimReplacement(item.quote)
        item.code == "PLATFORM_WORD" && item.category == "absolute" -> ABSOLUTE_REPLACEMENTS[item.quote].orEmpty()
        else -> ""
    }

    /** 按命中的承诺类措辞给出保守的替换文案。 */
    private fun directClaimReplacement(quote: String): String = when {
        // The first matching group wins: "稳赚必中" gives "理性购彩" because the profit group is checked
        // first.
        listOf("稳赚", "包赚", "躺赚", "回本").any(quote::contains) -> "理性购彩"
        listOf("必中", "包中", "保证中奖", "百分百中奖", "100%", "官方预测", "内部号码", "内幕号码").any(quote::contains) ->
            "开奖结果以官方公布为准"
        listOf("借贷", "贷款", "网贷", "套现").any(quote::contains) -> "理性购彩，量力而行"
        listOf("未成年", "学生", "儿童", "青少年").any(quote::contains) -> "未成年人不得购彩"
        listOf("明天", "下期", "开什么", "会不会").any(quote::contains) -> "开奖结果以官方公布为准"
        else -> ""
    }

    /**
     * Four fallbacks are tried in order: table substitution in the title, a clean clause from the
     * copy, the title with its hits removed, and a fixed default title.
     */
    fun suggestedTitleFix(title: String, copy: String, findings: List<Item>): String {
        val targets = findings.filter(Item::titleFixable)
        if (targets.isEmpty()) return ""
        // 绝对化用语优先按对照表在标题中就地替换。
        var replaced = cleanTitle(title)
        var replacedOk = false
        for (item in targets) {
            if (item.code == "PLATFORM_WORD" && item.category == "absolute") {
                val raw = item.rawQuote
                val good = ABSOLUTE_REPLACEMENTS[item.quote].orEmpty()
                // String.replace swaps every occurrence of the raw quote, not just the first.
                if (raw.isNotBlank() && !raw.contains('*') && good.isNotBlank() && replaced.contains(raw)) {
                    replaced = replaced.replace(raw, good)
                    replacedOk = true
                }
            }
        }
        if (replacedOk) {
            val fixed = cleanTitle(replaced)
            // The substituted title is accepted only if it is 4 to 40 characters long and no hit,
            // claim term or phone number remains; otherwise the copy is tried.
            if ((4..40).contains(fixed.length) && !containsTitleFinding(fixed, targets)) return fixed
        }
        // 替换不可行时，从正文取分句，或删去命中词兜底。
        val safe = safeTitleFromCopy(copy, targets)
        if (safe.isNotBlank()) return safe
        var stripped = cleanTitle(title)
        for (item in targets) {
            // Only exact, unmasked quotes can be removed; a pattern containing '*' is not literal
            // text.
            if (item.rawQuote.isNotBlank() && !item.rawQuote.contains('*')) stripped = stripped.replace(item.rawQuote, "")
        }
        stripped = cleanTitle(stripped)
        if ((4..40).contains(stripped.length) && !containsTitleFinding(stripped, targets)) return stripped
        return "门店日常分享"
    }

    /** 从正文中取第一个可用的分句作标题：按句号/叹号/问号/换行和逗号切分。 */
    private fun safeTitleFromCopy(copy: String, findings: List<Item>): String {
        // The copy is split on sentence enders and newlines, then on commas, so each piece is a
        // short clause.
        val clauses = copy.split(Regex("[。！？!?\\n]"))
            .flatMap { it.split(Regex("[，,]")) }
            .map(::cleanTitle)
            .filter { it.isNotBlank() }
        // Clauses are taken in the order they appear in the copy; the first clean one of valid
        // length wins.
        val first = clauses.firstOrNull { (4..40).contains(it.length) && !containsTitleFinding(it, findings) }
        if (first != null) return first
        // 没有干净的分句时，去掉命中词后再试。
        for (clause in clauses) {
            var s = clause
            for (item in findings) {
                if (item.rawQuote.isNotBlank() && !item.rawQuote.contains('*')) s = s.replace(item.rawQuote, "")
            }
            s = cleanTitle(s)
            if ((4..40).contains(s.length) && !containsTitleFinding(s, findings)) return s
        }
        return ""
    }

    /** 标题里是否仍含命中词、手机号或禁用宣传措辞（复查用）。 */
    private fun containsTitleFinding(value: String, findings: List<Item>): Boolean =
        containsTitleClaim(value) ||
        TITLE_PHONE.containsMatchIn(value) || findings.any { it.rawQuote.isNotBlank() && value.contains(it.rawQuote, ignoreCase = true) }

    /**
     * Matches 11 digits starting with 1 then 3–9, but not when they sit inside a longer run of
     * digits.
     */
    private val TITLE_PHONE = Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)")
    private val TITLE_CLAIM_TERMS = listOf("必中", "包中", "稳赚", "稳赢", "保证中奖", "百分百中", "100%中", "肯定中", "绝对中", "无风险", "翻倍", "回本", "躺赚", "必赢")
    private fun containsTitleClaim(value: String): Boolean =
        TITLE_CLAIM_TERMS.any { value.contains(it, ignoreCase = true) }

    /**
     * Example: "，，好店；；推荐：" becomes "，好店，推荐：" after runs of separators are merged, then "好店，推荐"
     * after edges are trimmed.
     */
    private fun cleanTitle(value: String): String {
        var text = value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
            .replace(Regex("""\s+"""), " ").trim()
        text = text.replace(Regex("[，,、；;：:]{2,}"), "，")
        // Trailing ！ and ？ are not in the end set, so a title may still end with them.
        text = text.replace(Regex("""^[，。！？；：、,.!?;:\s]+|[，。；：、,;:\s]+$"""), "")
        // Truncation to 40 characters happens after trimming, which is why callers check length
        // 4..40 against this output.
        return text.take(40).trim()
    }

    /**
     * Keys are matched against the whole normalized quote, so "首" applies only when the quote is
     * exactly that character.
     */
    private val ABSOLUTE_REPLACEMENTS = mapOf(
        "最好" to "较好", "最佳" to "较好", "最优" to "较好", "最低" to "较低",
        "最高" to "较高", "最先进" to "较新", "最大" to "较大", "最强" to "较强",
        "最快" to "较快", "最便宜" to "较实惠", "最实惠" to "较实惠", "最专业" to "较专业",
        "最权威" to "较权威", "最正宗" to "较正宗", "最火爆" to "较受欢迎", "最受欢迎" to "较受欢迎",
        "首选" to "可选", "首家" to "已有", "首个" to "较早", "唯一" to "少有",
        "顶级" to "优质", "极致" to "较好", "永久" to "长期", "独一无二" to "有特色",
        "绝无仅有" to "少见", "史无前例" to "较早", "冠军" to "优秀", "正品" to "合格",
        "最新" to "近期", "第一" to "靠前", "100%" to "较高", "首" to "较先", "顶" to "较优", "极" to "较",
    )

    /**
     * Returns "" when no usable probe exists or the code is a structural check; otherwise it
     * returns the field labels the quote appears in.
     */
    fun fieldOf(code: String, quote: String, sources: Sources): String {
        val probe = probeOf(quote)
        if (probe.isBlank()) return ""
        // 下列代码不做来源定位。
        when (code) {
            "TITLE_TOO_LONG", "DESCRIPTION_TOO_LONG", "TOO_MANY_HASHTAGS", "PLATFORM_SCOPE_BLOCKED",
            "REQUIRED_LABEL_MISSING", "POLICY_ACCOUNT_INELIGIBLE" -> return ""
        }
        // A quote found in both the title and the copy gives "标题/正文", which makes the item both
        // replaceable and title-fixable.
        return buildList {
            // 按标题、正文、原始想法的顺序查找，忽略空白和大小写。
            if (containsLoose(sources.title, probe)) add("标题")
            if (containsLoose(sources.copy, probe)) add("正文")
            if (containsLoose(sources.prompt, probe)) add("原始想法")
        }.joinToString("/")
    }

    fun detailOf(code: String, quote: String, reason: String): String = when (code) {
        "DESCRIPTION_TOO_LONG" -> quote.takeIf { it.isNotBlank() }?.let { "正文当前 $it 字" }.orEmpty()
        "TITLE_TOO_LONG" -> quote.takeIf { it.isNotBlank() }?.let { "标题当前 $it 字" }.orEmpty()
        // quote 是话题个数。
        "TOO_MANY_HASHTAGS" -> quote.takeIf { it.isNotBlank() }?.let { "当前话题 $it 个" }.orEmpty()
        "PLATFORM_SCOPE_BLOCKED" -> ""
        "REQUIRED_LABEL_MISSING" -> quote.takeIf { it.isNotBlank() }?.let { "缺少必显标签：“$it”" }.orEmpty()
        "POLICY_ACCOUNT_INELIGIBLE" -> quote.takeIf { it.isNotBlank() }?.let { "账号：$it" }.orEmpty()
        "PROHIBITED_PHRASE" -> quote.takeIf { it.isNotBlank() }?.let {
            // A quote containing '*' is a rule pattern, not literal text, so it is labelled
            // differently.
            if (it.contains('*')) "命中规则词：“$it”" else "命中：“$it”"
        }.orEmpty()
        "CONTENT_RISK", "PLATFORM_WORD", "CONTACT_INFORMATION" -> quote.takeIf { it.isNotBlank() }?.let { "命中：“$it”" }.orEmpty()
        else -> if (quote.isNotBlank() && !reason.contains(quote)) "命中：“$quote”" else ""
    }

    /** 按 * 切分 quote，取最长的片段（至少两个字符）作为探测词。 */
    private fun probeOf(quote: String): String = quote.split('*').map(String::trim)
        .filter { it.length >= 2 }
        .maxByOrNull { it.length } ?: ""

    /**
     * Whitespace is removed from both sides and case is ignored, so "A B" matches "ab"; an empty
     * needle never matches.
     */
    private fun containsLoose(source: String, value: String): Boolean {
        val needle = value.replace(Regex("""\s+"""), "")
        if (needle.isEmpty()) return false
        return source.replace(Regex("""\s+"""), "").contains(needle, ignoreCase = true)
    }
}
