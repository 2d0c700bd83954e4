/*
 * Holds optional bubble colours for sent and received messages, read from a detail object's
 * appearance_colors, and picks readable black or white text for a background. Only #RRGGBB strings
 * get through fromDetail, which is the form ink expects.
 */
package com.elvozo.app.chat.ui

import kotlin.math.pow
import org.json.JSONObject

data class NativeBubbleColors(val mine: String? = null, val incoming: String? = null) {
    companion object {
        fun valid(value: String?) = value != null && value.matches(Regex("""#[0-9a-fA-F]{6}"""))

        fun fromDetail(detail: JSONObject): NativeBubbleColors {
            // A missing object or field gives "" from optString, which fails valid and so becomes
            // null.
            val colors = detail.optJSONObject("appearance_colors") ?: JSONObject()
            return NativeBubbleColors(
                mine = colors.optString("mine").takeIf(::valid),
                incoming = colors.optString("incoming").takeIf(::valid),
            )
        }

        // Picks black or white text, whichever contrasts more with the given background.
        fun ink(hex: String): Int {
            val values = hex.substring(1).chunked(2).map { value ->
                value.toInt(16) / 255.0
            }
            // Linearises each sRGB channel, then weights red, green and blue into relative
            // luminance.
            val luminance = values.map { channel ->
                if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
            }.zip(listOf(0.2126, 0.7152, 0.0722)).sumOf { (channel, weight) ->
                channel * weight
            }
            val light = luminance + 0.05
            // These are the contrast ratios against black and against white. For example, #808080
            // has a luminance of about 0.216, which gives about 5.3 against black and 3.9 against
            // white, so black text is chosen.
            val dark = light / 0.05
            val white = 1.05 / light
            return if (dark >= white) 0xff000000.toInt() else 0xffffffff.toInt()
        }
    }
}
