/*
 * Lists the six themes with their stored key, display label and dark flag. decode maps a saved key
 * back and throws IllegalStateException when no entry matches, while fromLegacy maps old
 * chart-theme indices, for example 5 to DARK and 0 or null to LIGHT.
 */
package com.elvozo.app.theme

enum class AppThemeMode(
    val key: String,
    val label: String,
    val isDark: Boolean = false
) {
    ORIGINAL(key = "original", label = "默认原版", isDark = true),
    LIGHT(key = "light", label = "清爽白"),
    DARK(key = "dark", label = "曜石黑", isDark = true),
    NAVY(key = "navy", label = "海洋蓝", isDark = true),
    SAND(key = "sand", label = "暖杏金"),
    TEAL(key = "teal", label = "翡翠绿");

    companion object {
        fun decode(key: String): AppThemeMode =
            checkNotNull(entries.singleOrNull { it.key == key }) { "保存的界面主题无效：$key" }

        fun fromLegacy(index: Int?): AppThemeMode {
            require(index == null || index in 0..7) { "旧版图表主题无效" }
            return when (index) {
                // 旧暗色图表主题对应曜石黑。
                5 -> DARK
                // 其余旧主题及未保存状态使用清爽白。
                else -> LIGHT
            }
        }
    }
}
