/*
 * Turns one recommendation group JSON object into a single display line. It tries three sources in
 * order: a `zones` list, a flat `values` array, and then text fields. If none of them gives a
 * result, it falls back to a group label built from the 0-based index.
 */
package com.elvozo.app.chat.ui

import org.json.JSONArray
import org.json.JSONObject

object NativeAiRecommendationFormat {
    fun formatGroup(group: JSONObject, index: Int): String {
        val recommendation = group.optJSONObject("recommendation")
        val zones = recommendation?.optJSONArray("zones")
        // Zones without an object or a `values` array are skipped; if every zone is skipped, the
        // flat values are tried next.
        if (zones != null && zones.length() > 0) {
            val labels = mapOf("red" to "红球", "blue" to "蓝球", "front" to "前区", "back" to "后区")
            val parts = buildList {
                for (i in 0 until zones.length()) {
                    val zone = zones.optJSONObject(i) ?: continue
                    val key = zone.optString("key").trim()
                    // Known keys get fixed labels; otherwise the zone's name is used, or the key
                    // if the name is blank.
                    val name = labels[key] ?: zone.optString("name").trim().ifBlank { key }
                    val values = zone.optJSONArray("values") ?: continue
                    val numbers = buildList {
                        for (item in 0 until values.length()) {
                            // Missing, non-numeric and non-positive entries become -1 or less and
                            // are dropped.
                            val number = values.optInt(item, -1)
                            if (number > 0) add(number)
                        }
                    }.let { if (key == "red" || key == "blue") it.sorted() else it }
                    add("$name：${numbers.joinToString(" ") { it.toString().padStart(2, '0') }}")
                }
            }
            if (parts.isNotEmpty()) return parts.joinToString(" | ")
        }

        val values = recommendation?.optJSONArray("values")
        if (values != null) {
            val numbers = (0 until values.length()).mapNotNull { index ->
                values.optInt(index, -1).takeIf { it > 0 }
            }
            // For example, [7, 15] gives "07 15".
            if (numbers.isNotEmpty()) return numbers.joinToString(" ") { it.toString().padStart(2, '0') }
        }
        // The top-level text wins over the nested text, and index 0 with neither gives "第1组".
        return group.optString("recommendationText", "").ifBlank {
            recommendation?.optString("recommendationText", "").orEmpty()
        }.ifBlank { "第${index + 1}组" }
    }
}
