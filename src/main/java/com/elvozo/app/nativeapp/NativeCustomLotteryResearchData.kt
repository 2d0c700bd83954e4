/*
 * Reads a personal lottery's research payload (NativeCustomPasteEngine's answer) into the
 * NativeCustomResearchResult its chart panel draws. Like the other custom-lottery parsers it reads
 * every field with a default; lottery names the result's notice when the payload gives none.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeCustomLotteryResearchData {
    fun parse(payload: JSONObject, lottery: NativeCustomLotterySummary): NativeCustomResearchResult {
        val summary = payload.optJSONObject("summary") ?: JSONObject()
        val combination = payload.optJSONObject("combination") ?: JSONObject()
        val timeline = payload.optJSONArray("timeline") ?: JSONArray()
        return NativeCustomResearchResult(
            conditions = null,
            conditionText = payload.optString("conditionText").trim(),
            combination = NativeCustomResearchCombination(
                totalSpace = combination.optString("totalSpace"),
                evaluated = combination.optLong("evaluated"),
                matched = combination.optString("matched"),
                exact = combination.optBoolean("exact"),
                matchedRatio = combination.optDouble("matchedRatio", 0.0),
                preview = emptyList(),
                previewCount = combination.optInt("previewCount"),
                previewTruncated = combination.optBoolean("previewTruncated"),
            ),
            summary = NativeCustomResearchSummary(
                sampleSize = summary.optInt("sampleSize"),
                hitCount = summary.optInt("hitCount"),
                hitRate = summary.optDouble("hitRate", 0.0),
                currentOmission = summary.optInt("currentOmission"),
                maximumOmission = summary.optInt("maximumOmission"),
                maximumConsecutive = summary.optInt("maximumConsecutive"),
                recentHitRate = summary.optDouble("recentHitRate", 0.0),
            ),
            timeline = (0 until timeline.length()).mapNotNull { index ->
                timeline.optJSONObject(index)?.let { row ->
                    val zones = row.optJSONArray("zones") ?: JSONArray()
                    NativeCustomResearchTimelineRow(
                        period = row.optString("period"),
                        date = row.optString("date"),
                        zones = (0 until zones.length()).map { z -> zones.optJSONArray(z)?.let { a -> (0 until a.length()).map(a::optInt) }.orEmpty() },
                        hit = row.optBoolean("hit"),
                        omission = row.optInt("omission"),
                        rollingRate = row.optDouble("rollingRate", 0.0),
                        open = row.optDouble("open", 0.0),
                        close = row.optDouble("close", 0.0),
                        high = row.optDouble("high", 0.0),
                        low = row.optDouble("low", 0.0),
                    )
                }
            },
            aiSummary = emptyList(),
            aiQuestions = emptyList(),
            riskNotice = payload.optString("riskNotice"),
            notice = payload.optString("notice").ifBlank { "${lottery.name}研究结果" },
        )
    }
}
