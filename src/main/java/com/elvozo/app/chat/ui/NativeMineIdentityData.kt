/*
 * Turns an account-center JSON payload into the ordered list of identity badges shown for the
 * user. badges() reads the user's own role and each active identity under accessSummary, and maps
 * every key through badge(). time() converts each identity's start and end fields to epoch
 * milliseconds so they can be compared with now. The result drops duplicate kinds and is sorted by
 * priority.
 */
package com.elvozo.app.chat.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

internal object NativeMineIdentityData {
    data class Badge(val kind: String, val label: String, val glyph: String, val priority: Int)

    /**
     * Keys with a store_ prefix match only on the text before the colon, so every store id gives
     * the same badge, and an unknown key gives null.
     */
    private fun badge(key: String): Badge? = when {
        key == "system_admin" -> Badge("system_admin", "最高管理员", "shield", 0)
        key == "role_owner" || key.startsWith("store_owner:") -> Badge("owner", "店主", "store", 1)
        key.startsWith("store_manager:") -> Badge("manager", "经理", "tools", 2)
        key == "role_salesperson" || key.startsWith("store_salesperson:") -> Badge("salesperson", "销售员", "sales", 3)
        key == "role_staff" || key.startsWith("store_staff:") -> Badge("staff", "店员", "user", 4)
        key == "role_recommender" -> Badge("recommender", "推广员", "star", 5)
        else -> null
    }

    // Accepts ISO instants, offset date-times, or local date-times taken as Asia/Shanghai time.
    private fun time(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }
        .getOrElse { runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull() }
        ?: runCatching { LocalDateTime.parse(value).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli() }.getOrNull()

    fun badges(account: JSONObject, now: Long = System.currentTimeMillis()): List<Badge> {
        // A missing user object throws IllegalStateException, and any status other than active
        // yields no badges at all.
        val user = account.optJSONObject("user") ?: error("账户中心缺少用户资料")
        if (user.optString("status") != "active") return emptyList()
        val result = mutableListOf<Badge>()
        // Only these four roles give a basic badge; any other role relies on the identities list
        // alone.
        val basic = when (user.optString("role")) {
            "system_admin" -> "system_admin"
            "recommender" -> "role_recommender"
            "owner" -> "role_owner"
            "salesperson" -> "role_salesperson"
            else -> null
        }
        basic?.let(::badge)?.let(result::add)
        account.optJSONObject("accessSummary")?.optJSONArray("identities")?.let { identities ->
            for (index in 0 until identities.length()) {
                val item = identities.optJSONObject(index)?.takeIf { it.optString("status") == "active" } ?: continue
                // An identity is skipped when a bound is present but unparseable, when startsAt is
                // still later than now, or when expiresAt is at or before now. Because && binds
                // tighter than ||, each time test pairs with its own field name, and null or blank
                // bounds count as open.
                if (listOf("startsAt", "expiresAt").any { !item.isNull(it) && item.optString(it).isNotBlank() && (time(item.getString(it)) == null || time(item.getString(it))!! > now && it == "startsAt" || time(item.getString(it))!! <= now && it == "expiresAt") })
                    continue
                badge(item.optString("key"))?.let(result::add)
            }
        }
        // Example: role owner plus identity store_owner:7 both give kind owner, so one owner badge
        // remains, and a system_admin badge (priority 0) sorts ahead of it (priority 1).
        return result.distinctBy(Badge::kind).sortedBy(Badge::priority)
    }
}
