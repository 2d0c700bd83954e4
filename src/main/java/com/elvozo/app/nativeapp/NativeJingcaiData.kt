/*
 * Converts an HTTP response's JSON body into a NativeJingcaiSnapshot of football and basketball
 * matches. parse accepts the fields either wrapped in a "data" object or at the top level.
 * parseSection walks each section's "matches" array, and odds flattens each match's play objects
 * into labelled entries. display turns every scalar into a trimmed string. A body that is not a
 * JSON object raises NativeApiException with a DECODE error instead of producing a snapshot.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeJingcaiData {
    fun parse(response: NativeHttpResponse): NativeJingcaiSnapshot {
        // A JSON array or a missing body fails the cast, so it reaches the throw.
        val payload = response.json as? JSONObject ?: throw NativeApiException(
            NativeErrorState(
                kind = NativeErrorKind.DECODE,
                code = "INVALID_JINGCAI_RESPONSE",
                message = "竞彩接口响应格式错误",
            ),
        )
        // lastError is still read from the outer payload, not from this possibly nested object.
        val data = payload.optJSONObject("data") ?: payload
        return NativeJingcaiSnapshot(
            updatedAt = data.optString("updatedAt").trim(),
            football = parseSection(data.optJSONObject("football"), "football"),
            basketball = parseSection(data.optJSONObject("basketball"), "basketball"),
            footballSource = data.optJSONObject("football")?.optString("sourceName").orEmpty().trim(),
            basketballSource = data.optJSONObject("basketball")?.optString("sourceName").orEmpty().trim(),
            footballError = display(data.optJSONObject("football")?.opt("error")),
            basketballError = display(data.optJSONObject("basketball")?.opt("error")),
            lastError = display(payload.opt("lastError")),
        )
    }

    private fun parseSection(section: JSONObject?, sport: String): List<NativeJingcaiMatch> {
        // A missing section or a missing "matches" array gives an empty list rather than an error.
        val matches = section?.optJSONArray("matches") ?: JSONArray()
        return buildList {
            for (index in 0 until matches.length()) {
                // Entries that are not objects are skipped without notice.
                val item = matches.optJSONObject(index) ?: continue
                val id = item.optString("id").trim()
                val home = item.optString("home").trim()
                val away = item.optString("away").trim()
                // A match lacking an id, home or away team is dropped, so every kept match has all
                // three.
                if (id.isBlank() || home.isBlank() || away.isBlank()) continue
                add(
                    NativeJingcaiMatch(
                        id = id,
                        sport = item.optString("sport", sport).trim(),
                        order = item.optString("order").trim(),
                        date = item.optString("date").trim(),
                        matchTime = item.optString("matchTime").trim(),
                        cutoffTime = item.optString("cutoffTime").trim(),
                        league = item.optString("league").trim(),
                        home = home,
                        away = away,
                        handicap = display(item.opt("handicap")),
                        score = item.optString("score").trim(),
                        status = item.optString("status").trim(),
                        saleStatus = item.optString("saleStatus").trim(),
                        sourceName = item.optString("sourceName").trim(),
                        odds = odds(item.optJSONObject("plays"), sport),
                    ),
                )
            }
        }
    }

    /**
     * The play set is chosen by the section's sport, not by the item's own "sport" field. Any
     * value other than "football" gets the basketball plays.
     */
    private fun odds(plays: JSONObject?, sport: String): List<NativeJingcaiOdd> {
        if (plays == null) return emptyList()
        val result = mutableListOf<NativeJingcaiOdd>()
        if (sport == "football") {
            addObjectOdds(result, plays.optJSONObject("spf"), listOf("win" to "胜", "draw" to "平", "lose" to "负"), "spf")
            addObjectOdds(result, plays.optJSONObject("rqspf"), listOf("win" to "让胜", "draw" to "让平", "lose" to "让负"), "rqspf")
        } else {
            addObjectOdds(result, plays.optJSONObject("sf"), listOf("awayWin" to "客胜", "homeWin" to "主胜"), "sf")
            addObjectOdds(result, plays.optJSONObject("rfsf"), listOf("awayWin" to "让客胜", "homeWin" to "让主胜"), "rfsf")
            addObjectOdds(result, plays.optJSONObject("dxf"), listOf("over" to "大分", "under" to "小分"), "dxf")
        }
        return result
    }

    private fun addObjectOdds(
        target: MutableList<NativeJingcaiOdd>,
        source: JSONObject?,
        fields: List<Pair<String, String>>,
        play: String,
    ) {
        // Odds are appended in the order of the fields list, so the display order is fixed here,
        // for example away before home for "sf".
        fields.forEach { (key, label) ->
            val value = display(source?.opt(key))
            // Absent, null or zero prices are left out: both 0 and 0.0 display as "0" and are
            // skipped.
            if (value.isNotBlank() && value != "0") {
                // The key joins play and outcome, for example "rqspf:draw", so keys stay unique
                // across plays.
                target.add(NativeJingcaiOdd(key = "$play:$key", label = label, value = value))
            }
        }
    }

    // Whole numbers are shown without a fractional part.
    private fun display(value: Any?): String = when (value) {
        // Missing keys and explicit JSON nulls both become an empty string, which the callers
        // treat as absent.
        null, JSONObject.NULL -> ""
        is Number -> {
            val number = value.toDouble()
            // For example, 2.0 becomes "2", while 1.85 keeps its decimals as "1.85".
            if (number % 1.0 == 0.0) value.toInt().toString() else value.toString()
        }
        else -> value.toString().trim()
    }
}
