/*
 * Turns the recommendation API response into a snapshot of items, narrows that snapshot to what an
 * app version may show, and orders items for display. parse is the entry point. filterForVersion
 * and the two sort functions take its output. The sort functions also take a response root whose
 * rankings object supplies per-author stats and rank order, matched to items by authorId. Nothing
 * is stored between calls, so the functions can run in any order.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeRecommendationData {
    fun sortedManual(
        items: List<NativeRecommendationItem>,
        root: JSONObject,
        order: String
    ): List<NativeRecommendationItem> {
        // A missing rankings object or list gives an empty array, so every author lookup below
        // misses and scores zero.
        val rankings = root.optJSONObject("rankings")?.optJSONArray("recommendation") ?: JSONArray()
        val authors = (0 until rankings.length())
            .mapNotNull { index -> rankings.optJSONObject(index) }
            .associateBy { it.optLong("authorId") }
        // Each named order sorts one key descending with the higher id as tie-break. Any other
        // order string falls through to the pending-first default.
        val comparator = when (order) {
            "连红优先" -> compareByDescending<NativeRecommendationItem> {
                // An item whose author has no ranking entry counts as a streak of zero, so it
                // sinks below every author with a positive streak.
                authors[it.authorId]?.optInt("currentHitStreak", 0) ?: 0
            }.thenByDescending { it.id }
            "最新发布" -> compareByDescending<NativeRecommendationItem> { it.createdAt }
                .thenByDescending { it.id }
            "命中率优先" -> compareByDescending<NativeRecommendationItem> {
                // The same zero fallback applies here, so an unranked author ties with ranked
                // authors whose hit rate is 0.0.
                authors[it.authorId]?.optDouble("hitRate", 0.0) ?: 0.0
            }.thenByDescending { it.id }
            // Pending recommendations come first by default.
            else -> compareBy<NativeRecommendationItem> { if (it.resultStatus == "pending") 0 else 1 }
                .thenByDescending { it.id }
        }
        return items.sortedWith(comparator)
    }

    fun ranked(
        items: List<NativeRecommendationItem>,
        root: JSONObject,
        ranking: String
    ): List<NativeRecommendationItem> {
        // createdAt is a string, so this newest-first order compares text lexicographically rather
        // than parsed times.
        if (ranking == "latest") return sortedManual(items, root, "最新发布")
        // Other ranking keys read a list of the same name from rankings. An unknown key gives an
        // empty list, leaving only the id ordering.
        val rankings = root.optJSONObject("rankings")?.optJSONArray(ranking) ?: JSONArray()
        // Position of each ranked author; authors without any total are left out.
        val positions = (0 until rankings.length())
            .mapNotNull { index -> rankings.optJSONObject(index) }
            .filter { it.optInt("total") > 0 }
            .mapIndexed { index, author -> author.optLong("authorId") to index }
            .toMap()
        // For example, entries [A total 0, B total 3, C total 5] map B to 0 and C to 1. A's items
        // then get Int.MAX_VALUE and follow all ranked items, newest id first.
        return items.sortedWith(
            compareBy<NativeRecommendationItem> { positions[it.authorId] ?: Int.MAX_VALUE }
                .thenByDescending { it.id }
        )
    }

    fun filterForVersion(
        snapshot: NativeRecommendationSnapshot,
        version: String?
    ): NativeRecommendationSnapshot {
        val items = snapshot.items.filter { item ->
            if (item.sport.isNotBlank()) {
                // An item with a sport is kept only for the sports or dual versions. The lottery
                // policy is never consulted for it.
                version == "sports" || version == "dual"
            } else {
                LotteryVersionPolicy.isGameAllowed(version, item.lottery)
            }
        }
        // Plays keep their original order and are dropped once no remaining item uses them.
        val plays = snapshot.availablePlays.filter { play -> items.any { it.playKey == play } }
        return snapshot.copy(items = items, availablePlays = plays)
    }

    fun parse(response: NativeHttpResponse): NativeRecommendationSnapshot {
        // A non-object body, such as an array or null, becomes a DECODE error instead of an empty
        // snapshot.
        val envelope = response.json as? JSONObject ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "INVALID_RECOMMENDATION_RESPONSE", "推荐接口响应格式错误")
        )
        // Fields may sit under data or at the top level, so the envelope itself is read when data
        // is absent.
        val data = envelope.optJSONObject("data") ?: envelope
        val recommendations = data.optJSONArray("recommendations") ?: JSONArray()
        val items = (0 until recommendations.length()).mapNotNull { index ->
            val item = recommendations.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optLong("id")
            val title = item.optString("title").trim()
            // Entries without a positive id or a non-blank title are skipped silently, not
            // reported.
            if (id <= 0 || title.isEmpty()) return@mapNotNull null
            NativeRecommendationItem(
                id = id,
                lottery = item.optString("lottery").trim(),
                issue = item.optString("issue").trim(),
                title = title,
                numbers = displayValue(item.opt("numbers")),
                content = item.optString("content").trim(),
                sourceType = item.optString("sourceType", "manual").trim(),
                playKey = item.optString("playKey").trim(),
                sport = item.optString("sport").trim(),
                resultStatus = item.optString("resultStatus", "pending").trim(),
                hitCount = item.optInt("hitCount", 0).coerceAtLeast(0),
                priceCoins = item.optInt("priceCoins", 0).coerceAtLeast(0),
                unlocked = item.optBoolean("unlocked", false),
                createdAt = item.optString("createdAt").trim(),
                eventStartAt = item.optString("eventStartAt").trim(),
                riskNotice = item.optString("riskNotice").trim(),
                authorName = item.optString("authorName", "用户"),
                conditionText = item.optString("conditionText"),
                status = item.optString("status", "approved"),
                reviewNote = item.optString("reviewNote"),
                revisionRequested = item.optBoolean("revisionRequested", false),
                rawJson = item.toString(),
                contentVersion = item.optInt("contentVersion", 1),
                reviewVersion = item.optInt("reviewVersion", 0),
                reviewUnread = item.optBoolean("reviewUnread", false),
                authorId = item.optLong("authorId"),
                likeCount = item.optInt("likeCount", 0).coerceAtLeast(0),
                liked = item.optBoolean("liked", false),
                commentCount = item.optInt("commentCount", 0).coerceAtLeast(0),
                supportCount = item.optInt("supportCount", 0).coerceAtLeast(0),
                authorProfile = item.objectValue("authorProfile"),
                resultLabel = NativeRecommendationSocialData.result(item)
            )
        }
        // nextBeforeId becomes null when it is absent or not positive, which makes 0 mean there is
        // no cursor.
        return NativeRecommendationSnapshot(
            items = items,
            availablePlays = data.optJSONArray("availablePlays")?.strings().orEmpty(),
            authenticated = data.optBoolean("authenticated", false),
            riskNotice = data.optString("riskNotice").trim(),
            coinNotice = data.optString("coinNotice").trim(),
            hasMore = data.optBoolean("hasMore", false),
            nextBeforeId = data.optLong("nextBeforeId").takeIf { it > 0 },
            unreadReviewCount = data.optInt("unreadReviewCount", 0).coerceAtLeast(0)
        )
    }

    /**
     * JSON null entries are skipped, and numbers or booleans are kept as their string form.
     */
    private fun JSONArray.strings(): List<String> =
        (0 until length()).mapNotNull { index -> opt(index)?.takeUnless { it === JSONObject.NULL }?.toString() }

    private fun JSONObject.objectValue(name: String): JSONObject? =
        when (val value = opt(name)) {
            // A string value is parsed as JSON, so malformed text throws JSONException. Any other
            // type throws IllegalArgumentException.
            null, JSONObject.NULL -> null
            is JSONObject -> value
            is String -> JSONObject(value)
            else -> throw IllegalArgumentException("推荐结算结构无效")
        }

    private fun displayValue(value: Any?): String =
        when (value) {
            null, JSONObject.NULL -> ""
            is JSONArray, is JSONObject -> value.toString()
            is String -> {
                val text = value.trim()
                // A quoted string is parsed as a one-element JSON array to undo its escapes, so
                // "\"a\\nb\"" yields a, a newline, then b.
                if (text.startsWith("\"")) JSONArray("[$text]").getString(0) else text
            }
            else -> value.toString().trim()
        }
}
