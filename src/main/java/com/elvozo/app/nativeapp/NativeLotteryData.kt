/*
 * Turns lottery API responses into NativeDrawSummary and NativeDrawRow lists. Each parser first
 * unwraps the payload, then walks a JSON array. Entries that are not objects, or that have a blank
 * key field, are skipped. Shared helpers read value arrays and named zones.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.chat.net.AuthStore

import org.json.JSONArray
import org.json.JSONObject

object NativeLotteryData {
    /**
     * When version is given, it drops games that LotteryVersionPolicy does not allow. A missing
     * name falls back to the game code in upper case. An entry with a blank updatedAt uses the
     * top-level updatedAt instead.
     */
    fun latest(response: NativeHttpResponse, version: String? = null): List<NativeDrawSummary> {
        val root = unwrap(response.json)
        val games = root.optJSONArray("games") ?: return emptyList()
        val updatedAt = root.optString("updatedAt")
        return buildList {
            for (index in 0 until games.length()) {
                val item = games.optJSONObject(index) ?: continue
                val game = item.optString("game").trim()
                if (game.isBlank()) continue
                if (version != null && !LotteryVersionPolicy.isGameAllowed(version, game)) continue
                add(
                    NativeDrawSummary(
                        game = game,
                        name = item.optString("name", game.uppercase()),
                        period = item.optString("period"),
                        date = item.optString("date"),
                        values = item.optJSONArray("values").strings(),
                        zones = item.optJSONObject("zones").zones(),
                        updatedAt = item.optString("updatedAt").ifBlank { updatedAt },
                    )
                )
            }
        }
    }

    fun history(response: NativeHttpResponse, limit: Int = 20, game: String? = null): List<NativeDrawRow> {
        require(limit > 0) { "history limit must be positive" }
        // Checks the game against the lottery version in the current AuthStore snapshot, not
        // against a caller-supplied version.
        if (game != null && !LotteryVersionPolicy.isGameAllowed(AuthStore.snapshot().lotteryVersion, game)) return emptyList()
        val rows = unwrap(response.json).optJSONArray("rows") ?: return emptyList()
        return buildList {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                val period = item.optString("period").trim()
                if (period.isBlank()) continue
                add(
                    NativeDrawRow(
                        period = period,
                        date = item.optString("date"),
                        values = item.optJSONArray("values").strings(),
                        zones = item.optJSONObject("zones").zones(),
                    )
                )
            }
        }.takeLast(limit)
    }

    fun updatedAt(response: NativeHttpResponse): String =
        unwrap(response.json).optJSONObject("metadata")?.optString("updatedAt").orEmpty()

    /**
     * Uses the nested "data" object when there is one, otherwise the root object. Anything that is
     * not a JSONObject throws a DECODE error.
     */
    private fun unwrap(value: Any?): JSONObject =
        (value as? JSONObject)?.optJSONObject("data") ?: (value as? JSONObject)
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_LOTTERY_RESPONSE", "开奖接口响应格式错误")
            )

    private fun JSONArray?.strings(): List<String> = buildList {
        if (this@strings == null) return@buildList
        for (index in 0 until length()) {
            val value = opt(index)
            // Skips missing entries and JSON nulls and turns everything else to text, so the
            // number 7 becomes "7".
            if (value != null && value != JSONObject.NULL) add(value.toString())
        }
    }

    private fun JSONObject?.zones(): Map<String, List<String>> {
        if (this == null) return emptyMap()
        // A LinkedHashMap keeps the zones in the order the keys come from the object. Keys whose
        // value is not an array are left out.
        val result = linkedMapOf<String, List<String>>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val values = optJSONArray(key) ?: continue
            result[key] = values.strings()
        }
        return result
    }
}
