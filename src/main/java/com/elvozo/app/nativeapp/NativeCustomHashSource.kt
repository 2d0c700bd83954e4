/*
 * Turns a pasted statistics or block-explorer URL, with an optional star count and chosen digit
 * positions, into a Profile, and turns Profiles back into JSON for lottery records and requests.
 * profile accepts only a fixed set of hosts and paths and hands the position rules to positions.
 * saved rebuilds a Profile from a stored lottery's source object, and findExisting matches records
 * by Profile.key. previewRequest extends fields, importFields extends previewRequest, and
 * validatePreview checks that a preview response echoes the same star and positions.
 */
package com.elvozo.app.nativeapp

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object NativeCustomHashSource {
    data class Profile(
        val url: String,
        val code: String,
        val positions: List<Int>,
        val suggestedName: String,
        val racing: Boolean = false
    ) {
        val star: Int get() = positions.size
        /**
         * Only code and the sorted positions form the key, so findExisting treats profiles with
         * different URLs or names as equal, for example "hash:trxbh3fc|1,2,3".
         */
        val key: String get() = "hash:$code|${positions.joinToString(",")}"
        val label: String get() = "${star}星 · ${positions.joinToString("、")}位"
    }

    private const val TRONSCAN_LATEST = "https://tronscan.org/"

    fun positions(star: String? = null, selected: List<Int>? = null): List<Int> {
        // Lowercases, then strips a trailing suffix, so " 4STAR " and "4星" both become "4".
        val normalizedStar = star?.trim()?.lowercase()?.replace(Regex("(?:星|star)$"), "")
        require(normalizedStar == null || normalizedStar in listOf("3", "4", "5")) { "哈希来源只支持选择3、4或5个位置" }
        // Without a selection the first N positions are used: star "4" gives [1,2,3,4], and no
        // star gives [1,2,3].
        val actual = selected ?: (1..(normalizedStar?.toInt() ?: 3)).toList()
        require(actual.size in 3..5 && actual.all { it in 1..5 } && actual.distinct().size == actual.size) { "请选择1至5位中不重复的3、4或5个位置" }
        // When both are given, the counts must agree: star "5" with [1,3,5] fails here.
        require(normalizedStar == null || normalizedStar.toInt() == actual.size) { "选中位置数量与星级不一致" }
        // Sorting makes the same set in any order yield the same key.
        return actual.sorted()
    }

    fun profile(value: String, star: String? = null, selected: List<Int>? = null): Profile? {
        // Malformed or non-http URLs return null, but bad star or position input still throws from
        // positions below.
        val url = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        val scheme = url.scheme?.lowercase()
        if (scheme !in listOf("http", "https")) return null
        val domain = url.host?.lowercase()?.removePrefix("www.") ?: return null
        // An empty path becomes "/", so a bare host URL matches the explorer root.
        val path = url.path.orEmpty().trimEnd('/').ifEmpty { "/" }
        val isTronscan = domain == "tronscan.org" && (path == "/" || path == "/blockchain/blocks" || path.startsWith("/blockchain/blocks/"))
        val isQqHash = domain == "qqtj666.com" && Regex("/statistics/trxbh(?:ffc|3fc|5fc)", RegexOption.IGNORE_CASE).matches(path)
        val isBscPk10 = domain in listOf("wkcvip.qqtjw666.com", "qqtj666.com") && path.equals("/statistics/bscbh3fpk10", ignoreCase = true)
        if (!isTronscan && !isQqHash && !isBscPk10) return null
        // Explorer URLs always map to trxbh3fc; other URLs take the lowercased last segment, so
        // /statistics/TRXBH5FC gives trxbh5fc.
        val code = if (isTronscan) "trxbh3fc" else path.substringAfterLast('/').lowercase()
        val actual = positions(star, selected)
        // This value only feeds the display name and is not the star count.
        val defaultStar = when (code) { "trxbhffc" -> 1; "trxbh5fc" -> 5; else -> 3 }
        val name = when {
            isBscPk10 -> "币安三分PK10"
            isTronscan -> "TRONSCAN"
            else -> "哈希${defaultStar}分彩"
        }
        return Profile(if (isTronscan) TRONSCAN_LATEST else "https://qqtj666.com/statistics/$code", code, actual, "$name ${actual.size}星·${actual.joinToString("、")}位", isBscPk10)
    }

    fun saved(lottery: JSONObject?): Profile? {
        val source = lottery?.optJSONObject("source") ?: return null
        // This first call uses default positions just to learn racing; a racing source stored
        // without positions yields null.
        val profile = profile(source.optString("url")) ?: return null
        if (profile.racing && source.isNull("positions")) return null
        return profile(
            source.optString("url"),
            source.takeIf { it.has("star") && !it.isNull("star") }?.get("star")?.toString(),
            source.takeIf { it.has("positions") && !it.isNull("positions") }?.getJSONArray("positions")?.let(::readPositions)
        )
    }

    /**
     * Linear scan that returns the first match; a non-object entry makes getJSONObject throw.
     */
    fun findExisting(lotteries: JSONArray, profile: Profile): JSONObject? = List(lotteries.length()) {
        lotteries.getJSONObject(it)
    }.firstOrNull { saved(it)?.key == profile.key }

    fun fields(profile: Profile): JSONObject = JSONObject()
        .put("star", profile.star.toString())
        .put("sourcePositions", JSONArray(profile.positions))

    fun previewRequest(profile: Profile, historyPeriods: Int = 500): JSONObject = fields(profile)
        .put("url", profile.url)
        .put("historyPeriods", historyPeriods.coerceIn(500, 10_000))

    fun validatePreview(content: String, profile: Profile) {
        val json = JSONObject(content)
        // Compared as a double, so "3", 3 and 3.0 all match a 3-star profile.
        val star = json.opt("star")?.toString()?.toDoubleOrNull()
        val positions = json.optJSONArray("positions")?.let(::readPositions)
        require(star == profile.star.toDouble() && positions == profile.positions) { "开奖服务返回的选位规则不一致，请刷新后重试" }
    }

    fun importFields(profile: Profile, historyPeriods: Int, schedule: JSONObject?): JSONObject {
        val request = previewRequest(profile, historyPeriods)
        // A caller schedule is kept only when both confirmed and enabled are true; otherwise a
        // one-minute UTC interval starting now is used.
        val confirmed = schedule?.takeIf { it.optBoolean("confirmed") && it.optBoolean("enabled") }
        if (confirmed != null) return request.put("sourceSchedule", confirmed)
        // The current instant is cut to whole seconds and its trailing Z is dropped.
        return request.put("sourceSchedule", JSONObject().put("type", "interval").put("timeZone", "UTC").put("intervalMinutes", 1).put("firstDrawAt", Instant.now().toString().substringBefore('.').removeSuffix("Z")).put("enabled", true).put("confirmed", true))
    }

    // Every entry must be a finite number holding an exact int value.
    private fun readPositions(value: JSONArray): List<Int> = List(value.length()) { index ->
        val raw = value.get(index)
        // Range and duplicate checks happen later in positions, when saved passes this list on.
        require(raw is Number && raw.toDouble().isFinite() && raw.toDouble() == raw.toInt().toDouble()) { "请选择1至5位中不重复的3、4或5个位置" }
        raw.toInt()
    }
}
