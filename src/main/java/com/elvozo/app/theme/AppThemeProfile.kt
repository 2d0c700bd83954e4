/*
 * Holds per-section theme choices and moves them between three forms: server JSON written by
 * json() and read by decode(), flat prefixed preference entries written by preferences() and
 * applied by merge(), and per-section lookups through resolve(). Profiles are immutable, so every
 * edit returns a copy. All edits go through change(), which checks the section against sections
 * and the value against AppThemeMode keys. Because merge() calls change(), it gets the same
 * checks.
 */
package com.elvozo.app.theme

import org.json.JSONException
import org.json.JSONObject

data class AppThemeProfile(
    val default: AppThemeMode = AppThemeMode.ORIGINAL,
    val modules: Map<String, AppThemeMode> = emptyMap(),
    val chatFollowsCalculator: Boolean = false
) {
    /**
     * Precedence is FIXED, then an explicit override, then DEFAULTS, then default. For example,
     * "kline" is always ORIGINAL, "chat" with no override gives LIGHT, and "trend" with no
     * override gives default.
     */
    fun resolve(section: String): AppThemeMode {
        FIXED[section]?.let { return it }
        modules[section]?.let { return it }
        DEFAULTS[section]?.let { return it }
        return default
    }

    /**
     * Throws IllegalArgumentException for an unregistered section or an unknown key. For any
     * section other than "default", "inherit" deletes the override so resolve() falls back.
     */
    fun change(section: String, value: String): AppThemeProfile {
        require(section in sections) { "未登记的配色板块" }
        if (section == "default") {
            require(AppThemeMode.entries.any { it.key == value }) { "配色无效" }
            return copy(default = AppThemeMode.decode(value))
        }
        if (value == "inherit") {
            return copy(modules = modules.toMutableMap().also { it.remove(section) })
        }
        require(AppThemeMode.entries.any { it.key == value }) { "配色无效" }
        return copy(modules = modules.toMutableMap().also { it[section] = AppThemeMode.decode(value) })
    }

    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("client", "app")
        .put("default", default.key)
        .put("modules", JSONObject(modules.filterKeys { it in sections && it != "default" }.mapValues { it.value.key }))
        .put("chatFollowsCalculator", false)
        .put("chatThemeVersion", CHAT_VERSION)

    fun preferences(): JSONObject {
        val out = JSONObject()
        sections.keys.forEach { section ->
            out.put(
                PREFIX + section,
                if (section == "default") default.key
                else modules[section]?.key ?: "inherit"
            )
        }
        FIXED.forEach { (section, mode) -> out.put(PREFIX + section, mode.key) }
        return out.put(PREFIX + "chat_follow_calculator", "false")
            .put(CHAT_VERSION_KEY, CHAT_VERSION)
    }

    /**
     * Sections are applied in the order of sections. An entry that is neither a mode key nor a
     * permitted "inherit" is skipped, and that section keeps its current value.
     */
    fun merge(preferences: JSONObject): AppThemeProfile {
        var next = this
        sections.keys.forEach { section ->
            val raw = preferences.optString(PREFIX + section)
            if (
                raw in AppThemeMode.entries.map { it.key }
                || (section != "default" && raw == "inherit")
            ) {
                next = next.change(section, raw)
            }
        }
        return next.copy(chatFollowsCalculator = false)
    }

    companion object {
        const val PREFIX = "app_appearance_theme_"
        const val CHAT_VERSION_KEY = PREFIX + "chat_version"
        const val CHAT_VERSION = "3"

        /**
         * The order matters because preferences() and merge() walk it. It is also the whitelist
         * for change() and json().
         */
        val sections = linkedMapOf(
            "default" to "全部板块（统一配色）",
            "home" to "首页", "calculator" to "计算工具", "trend" to "走势图", "groupbuy" to "联盟合买",
            "store" to "店主助手", "recommendation" to "推荐参考", "tools" to "实用工具",
            "courses" to "学习课程", "market" to "购物商城", "account" to "个人中心",
            "chat" to "聊天"
        )
        val DEFAULTS = linkedMapOf("chat" to AppThemeMode.LIGHT, "account" to AppThemeMode.LIGHT, "store" to AppThemeMode.ORIGINAL, "tools" to AppThemeMode.ORIGINAL)
        val FIXED = linkedMapOf("kline" to AppThemeMode.ORIGINAL)

        @Throws(JSONException::class)
        fun decode(json: JSONObject): AppThemeProfile {
            val modules = json.optJSONObject("modules") ?: JSONObject()
            val hasChatVersion = json.optString("client") == "app"
            return AppThemeProfile(
                AppThemeMode.decode(json.optString("default", "original")),
                sections.keys.filter {
                    // Overrides for chat and account are kept only when client is "app". Keys
                    // outside sections are ignored.
                    it != "default" && modules.has(it) && (it !in setOf("chat", "account") || hasChatVersion)
                }.associateWith { AppThemeMode.decode(modules.getString(it)) },
                false
            )
        }

        @Throws(JSONException::class)
        fun pendingPreferences(input: JSONObject): JSONObject = JSONObject(input.toString()).apply {
            // The keys are copied to a list first, so nothing is removed while keys() is still
            // iterating.
            keys().asSequence().toList().filterNot { it.startsWith(PREFIX) }.forEach { remove(it) }
            // Fixed sections cannot be changed, so never keep a stored value for them.
            FIXED.keys.forEach { remove(PREFIX + it) }
        }
    }
}
