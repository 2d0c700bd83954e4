/*
 * Holds preset poster lines, default colour hexes, and a helper that lightens or darkens a colour
 * by converting RGB to HSL, shifting lightness, then converting back.
 */
package com.elvozo.app.nativeapp

import kotlin.math.roundToInt

object NativeDrawPosterOptions {
    val topPresets = listOf(
        "好运常伴，喜乐相随",
        "欢迎进店交流",
        "把好运分享给身边的人",
        "本店诚信经营，欢迎进店",
        "最新开奖，及时掌握",
        "每日开奖，一站查看",
        "开奖资讯，与你分享",
        "进店坐坐，聊聊近况",
        "用心服务，诚信相伴",
        "感谢支持，祝您顺心",
        "今日好心情，生活添精彩",
        "与你分享每一份喜悦",
        "门店常相聚，邻里添情谊",
        "欢迎新老朋友到店交流",
        "开奖信息更新啦",
        "理性参与，开心每一天",
    )

    val bottomPresets = listOf(
        "理性参与，快乐生活",
        "祝您好运，量力而行",
        "分享一份资讯，传递一份祝福",
        "数据来自公开开奖，仅供参考",
        "愿你心有所盼，日子温暖",
        "把快乐留在生活，把理性放在心中",
        "开奖结果以官方公布为准",
        "感谢每一次光临与信任",
        "愿每一份期待，都伴随好心情",
        "资讯及时分享，生活自在从容",
        "热爱生活，也记得量力而行",
        "祝你今天开心，明天顺心",
        "一份开奖资讯，一声暖心问候",
        "分享今日资讯，传递日常关怀",
        "保持平常心，享受好生活",
        "欢迎到店交流，祝您生活愉快",
    )

    /**
     * linkedMapOf keeps insertion order, so iteration yields base, ball, back, frame, font.
     */
    val defaultColors = linkedMapOf("base" to "#1a2a52", "ball" to "#e8b23a", "back" to "#2a8a7e", "frame" to "#b48336", "font" to "#263038")
    fun shiftColor(hex: String, delta: Double): String {
        // Only "#rrggbb" is accepted; shorthand or alpha forms throw IllegalArgumentException.
        require(hex.matches(Regex("#[0-9a-fA-F]{6}")))
        val value = hex.substring(1).toInt(16)
        val r = ((value shr 16) and 0xff) / 255.0
        val g = ((value shr 8) and 0xff) / 255.0
        val b = (value and 0xff) / 255.0
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        var h = 0.0
        val l = (max + min) / 2.0
        // Saturation depends on which half lightness lies in; grey (max == min) gets 0 and hue
        // stays 0.
        val s = if (max == min) 0.0 else (max - min) / if (l > 0.5) 2 - max - min else max + min
        if (max != min) {
            h = when (max) {
                r -> ((g - b) / (max - min) + if (g < b) 6 else 0) / 6
                g -> ((b - r) / (max - min) + 2) / 6
                else -> ((r - g) / (max - min) + 4) / 6
            }
        }
        // Only lightness changes while hue and saturation are kept. For example, delta 0.2 on l
        // 0.9 clamps to 1.0, which makes q = p = 1 and gives white.
        val nextLightness = (l + delta).coerceIn(0.0, 1.0)
        val q = if (nextLightness < 0.5) nextLightness * (1 + s) else nextLightness + s - nextLightness * s
        val p = 2 * nextLightness - q
        fun channel(t: Double): Int {
            // Wraps t into [0,1), so h - 1/3 below zero folds back, e.g. -0.2 becomes 0.8; the +1
            // stops % from returning a negative.
            var x = (t + 1) % 1
            val value = when {
                s == 0.0 -> nextLightness
                x < 1 / 6.0 -> p + (q - p) * 6 * x
                x < 1 / 2.0 -> q
                x < 2 / 3.0 -> p + (q - p) * (2 / 3.0 - x) * 6
                else -> p
            }
            return (value.coerceIn(0.0, 1.0) * 255).roundToInt()
        }
        // Red, green and blue sample the hue at +1/3, 0 and -1/3, and the output is lowercase hex.
        return "#${listOf(channel(h + 1 / 3.0), channel(h), channel(h - 1 / 3.0)).joinToString("") { "%02x".format(it) }}"
    }
}
