/*
 * Builds the full set of opaque ARGB colour ints for one theme mode from a JSON palette document,
 * and can give a variant of it for certain sections. decode first checks the schema version, then
 * checks that the themes object holds exactly one entry per AppThemeMode key, then checks the
 * entry's label, and only after that reads every colour by name. forSection then either hands back
 * the same instance or a copy with its surface and text colours replaced.
 */
package com.elvozo.app.theme

import org.json.JSONObject

data class AppPalette(
    val mode: AppThemeMode,
    val page: Int,
    val panel: Int,
    val field: Int,
    val text: Int,
    val muted: Int,
    val border: Int,
    val accent: Int,
    val primary: Int,
    val onPrimary: Int,
    val wash: Int,
    val danger: Int,
    val dangerWash: Int,
    val blue: Int,
    val blueWash: Int,
    val chartHeader: Int,
    val disabled: Int,
    val warning: Int,
    val warningWash: Int,
    val purple: Int,
    val purpleWash: Int,
    val hit: Int,
    val miss: Int,
    val switchOn: Int,
    val switchOff: Int,
    val onSwitch: Int
) {
    /**
     * Only the chat, store and tools sections in ORIGINAL mode get a copy; any other section or
     * mode returns this instance unchanged.
     */
    fun forSection(section: String): AppPalette {
        val messages = section in setOf("chat", "store", "tools")
        if (!messages || mode != AppThemeMode.ORIGINAL) return this
        // 原版主题下这些分区改用专属的底色与文字颜色。
        return copy(page = 0xFF687C95.toInt(), panel = 0xFF74869E.toInt(), field = 0xFF687C95.toInt(), text = 0xFF080A0E.toInt(), muted = 0xFF080A0E.toInt(), border = 0xFFA3B4C7.toInt())
    }

    companion object {
        fun decode(source: JSONObject, mode: AppThemeMode): AppPalette {
            require(source.getInt("schema") == 1) { "主题色板版本无效" }
            val themes = source.getJSONObject("themes")
            // The key sets must match exactly, so a missing mode or an extra unknown key both
            // fail, even though only one mode's entry is read afterwards.
            require(themes.keys().asSequence().toSet() == AppThemeMode.entries.map { it.key }.toSet()) { "默认原版和五套完整色板必须齐全" }
            val entry = themes.getJSONObject(mode.key)
            require(entry.getString("label") == mode.label) { "主题名称与标识不一致" }
            // The arguments are positional and must follow the constructor's parameter order; a
            // missing colour key makes getString throw JSONException.
            return AppPalette(mode, entry.color("page"), entry.color("panel"), entry.color("field"), entry.color("text"), entry.color("muted"), entry.color("border"), entry.color("accent"), entry.color("primary"), entry.color("onPrimary"), entry.color("wash"), entry.color("danger"), entry.color("dangerWash"), entry.color("blue"), entry.color("blueWash"), entry.color("chartHeader"), entry.color("disabled"), entry.color("warning"), entry.color("warningWash"), entry.color("purple"), entry.color("purpleWash"), entry.color("hit"), entry.color("miss"), entry.color("switchOn"), entry.color("switchOff"), entry.color("onSwitch"))
        }

        private fun JSONObject.color(name: String): Int {
            val value = getString(name)
            // Only the #RRGGBB form is accepted, so an eight-digit form with alpha or a
            // three-digit shorthand fails here.
            require(value.matches(Regex("#[0-9A-Fa-f]{6}"))) { "主题颜色无效：$name" }
            // The 24-bit value is ORed with a full alpha byte as a Long and then narrowed; for
            // example #00FF00 becomes 0xFF00FF00, which is the signed Int -16711936.
            return (0xFF000000 or value.substring(1).toLong(16)).toInt()
        }
    }
}
