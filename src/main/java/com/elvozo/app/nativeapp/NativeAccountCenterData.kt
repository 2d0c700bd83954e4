/*
 * Turns the account-center HTTP response into a NativeAccountCenterSummary, filling in defaults
 * wherever fields are missing or invalid. parse unwraps the JSON root and requires a user object.
 * It hands the preferences, grants, applications and permissions data to private helpers. The
 * normalize functions are public, so other code can apply the same rules to single values. A
 * malformed root or a missing user raises NativeApiException with a DECODE error, and every other
 * gap falls back to a default.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeAccountCenterData {
    /**
     * These sets are the only values that normalizeLottery and normalizeVisibility let through;
     * anything else is replaced.
     */
    private val LOTTERIES = setOf("fc3d", "ssq", "kl8", "pl3", "pl5", "dlt")
    private val VISIBILITIES = setOf("none", "friends", "members")

    /**
     * Negative counts are clamped, so a favoriteCount of -3 becomes 0, and assets stays null when
     * the response has no assets object.
     */
    fun parse(response: NativeHttpResponse): NativeAccountCenterSummary {
        val data = unwrap(response.json)
        val user = data.optJSONObject("user")
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_ACCOUNT_CENTER_RESPONSE", "账户中心接口缺少用户资料"),
            )
        // An absent preferences object becomes an empty one, so parsePreferences returns all
        // defaults instead of failing.
        val preferencesJson = data.optJSONObject("preferences") ?: JSONObject()
        // displayName falls back to username when blank, and to the built-in default name only
        // when username is absent; phone falls back to phoneMasked.
        return NativeAccountCenterSummary(
            displayName = user.optString("displayName").ifBlank { user.optString("username", "彩枢汇用户") },
            username = user.optString("username"),
            phone = user.optString("phone").ifBlank { user.optString("phoneMasked") },
            role = user.optString("role", "user"),
            permissions = strings(user.optJSONArray("permissions")),
            favoriteCount = data.optInt("favoriteCount", 0).coerceAtLeast(0),
            pendingApplicationCount = data.optInt("pendingApplicationCount", 0).coerceAtLeast(0),
            assets = data.optJSONObject("assets")?.let {
                NativeAccountAssets(
                    paidOrders = it.optInt("paidOrders", 0).coerceAtLeast(0),
                    spentCoins = it.optInt("spentCoins", 0).coerceAtLeast(0),
                )
            },
            preferences = parsePreferences(preferencesJson),
            grants = parseGrants(data.optJSONArray("grants")),
            pendingApplicationKeys = parsePendingApplicationKeys(data.optJSONArray("applications")),
            lotteryVersion = user.optString("lotteryVersion", "dual"),
        )
    }

    /**
     * Keeps grants in response order and skips non-object entries and blank permission keys;
     * missing strings become empty and active defaults to false.
     */
    private fun parseGrants(values: JSONArray?): List<NativeAccountGrant> {
        if (values == null) return emptyList()
        val result = mutableListOf<NativeAccountGrant>()
        for (index in 0 until values.length()) {
            val item = values.optJSONObject(index) ?: continue
            val permissionKey = item.optString("permissionKey")
            if (permissionKey.isBlank()) continue
            result += NativeAccountGrant(
                permissionKey = permissionKey,
                status = item.optString("status"),
                active = item.optBoolean("active", false),
                startsAt = item.optString("startsAt"),
                expiresAt = item.optString("expiresAt"),
            )
        }
        return result
    }

    /**
     * Returns the distinct keys of applications still awaiting an outcome, in first-seen order, so
     * two pending entries for one key yield a single element.
     */
    private fun parsePendingApplicationKeys(values: JSONArray?): List<String> {
        if (values == null) return emptyList()
        val result = mutableListOf<String>()
        val pending = setOf("pending", "supplement_required", "appealing")
        for (index in 0 until values.length()) {
            val item = values.optJSONObject(index) ?: continue
            if (item.optString("status") !in pending) continue
            val permissionKey = item.optString("permissionKey")
            if (permissionKey.isNotBlank() && permissionKey !in result) result += permissionKey
        }
        return result
    }

    /**
     * value nests its own preferences block beside notifications, privacy and marketing, and any
     * absent block makes every flag in it take its listed default.
     */
    fun parsePreferences(value: JSONObject): NativeAccountCenterPreferences {
        val preferences = value.optJSONObject("preferences") ?: JSONObject()
        val notifications = value.optJSONObject("notifications") ?: JSONObject()
        val privacy = value.optJSONObject("privacy") ?: JSONObject()
        val marketing = value.optJSONObject("marketing") ?: JSONObject()
        return NativeAccountCenterPreferences(
            defaultLottery = normalizeLottery(preferences.optString("defaultLottery")),
            compactMode = preferences.optBoolean("compactMode", false),
            rememberLastPage = preferences.optBoolean("rememberLastPage", true),
            syncFavorites = preferences.optBoolean("syncFavorites", true),
            notifications = NativeAccountNotifications(
                system = notifications.optBoolean("system", true),
                permissionReview = notifications.optBoolean("permissionReview", true),
                security = notifications.optBoolean("security", true),
                contentUpdate = notifications.optBoolean("contentUpdate", false),
                order = notifications.optBoolean("order", true),
                quietHoursEnabled = notifications.optBoolean("quietHoursEnabled", false),
                quietStart = normalizeTime(notifications.optString("quietStart")) ?: "22:00",
                quietEnd = normalizeTime(notifications.optString("quietEnd")) ?: "08:00",
            ),
            privacy = NativeAccountPrivacy(
                phoneVisibility = normalizeVisibility(privacy.optString("phoneVisibility")),
                wechatVisibility = normalizeVisibility(privacy.optString("wechatVisibility")),
                qqVisibility = normalizeVisibility(privacy.optString("qqVisibility")),
                discoverable = privacy.optBoolean("discoverable", true),
            ),
            marketing = NativeAccountMarketing(
                inApp = marketing.optBoolean("inApp", true),
                sms = marketing.optBoolean("sms", false),
                wechatService = marketing.optBoolean("wechatService", false),
                phoneCall = marketing.optBoolean("phoneCall", false),
            ),
        )
    }

    fun normalizeLottery(value: String): String = if (value in LOTTERIES) value else "fc3d"

    /**
     * An invalid value takes fallback only if fallback is itself valid, so ("public", "friends")
     * gives friends while ("public", "all") gives none.
     */
    fun normalizeVisibility(value: String, fallback: String = "none"): String =
        if (value in VISIBILITIES) value else fallback.takeIf { it in VISIBILITIES } ?: "none"

    /**
     * Accepts H:MM or HH:MM after trimming and pads to two digits, so " 8:05 " becomes 08:05;
     * 24:00 returns null, and the caller then applies its quiet-hour default.
     */
    fun normalizeTime(value: String): String? {
        val match = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(value.trim()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        return "%02d:%02d".format(hour, minute)
    }

    /**
     * Non-blank strings are kept, objects contribute key or else code, and elements of any other
     * type are ignored.
     */
    private fun strings(values: JSONArray?): List<String> {
        if (values == null) return emptyList()
        return buildList {
            for (index in 0 until values.length()) {
                val item = values.opt(index)
                when (item) {
                    is String -> item.takeIf { it.isNotBlank() }?.let(::add)
                    is JSONObject -> item.optString("key").ifBlank { item.optString("code") }.takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
    }

    // The payload may be wrapped in a "data" object; otherwise the root is used.
    private fun unwrap(value: Any?): JSONObject {
        // A root that is not a JSON object fails with a DECODE error instead of producing an empty
        // summary.
        val root = value as? JSONObject ?: throw NativeApiException(
            NativeErrorState(NativeErrorKind.DECODE, "INVALID_ACCOUNT_CENTER_RESPONSE", "账户中心响应格式错误"),
        )
        return root.optJSONObject("data") ?: root
    }
}
