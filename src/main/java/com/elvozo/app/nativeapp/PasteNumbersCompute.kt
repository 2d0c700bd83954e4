/*
 * Runs a paste analysis over the selected lottery's draws and rebuilds contentRoot from the
 * result. After a short pause it sends the lottery, its draws and the paste options to
 * pasteEngine. The callback redraws only if the selection, the pasted text and the view are all
 * still current, so an older result never replaces a newer one.
 */
package com.elvozo.app.nativeapp

import android.widget.LinearLayout
import kotlin.math.max
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun NativeCustomLotteryActivity.computePasteNumbers(
    expectedText: String,
    selectedId: Long,
    contentRoot: LinearLayout,
    lottery: NativeCustomLotterySummary,
) {
    delay(300)
    // Without loaded source detail, no request is made and contentRoot stays as it was.
    val detail = sourceDetail ?: return
    pasteEngine.render(
        JSONObject()
            .put("action", "paste-research")
            .put("lottery", detail.getJSONObject("lottery"))
            .put("rows", detail.getJSONArray("draws"))
            .put(
                "options",
                JSONObject()
                    .put("text", expectedText)
                    .put("mode", pastedMode)
                    .put("ordered", pastedOrdered),
            ),
    ) { result ->
        if (this.selectedId != selectedId || pastedText != expectedText || !contentRoot.isAttachedToWindow) return@render
        // Clearing happens only after the staleness check passes, so both success and failure
        // fully replace the old content.
        contentRoot.removeAllViews()
        result.fold(
            onSuccess = { value ->
                val payload = value as JSONObject
                val summary = payload.getJSONObject("summary")
                contentRoot.addView(infoCard(payload.getString("conditionText")))
                if (payload.optBoolean("racing")) {
                    // This card appears only when the payload sets racing; a missing flag reads as
                    // false.
                    contentRoot.addView(infoCard("赛车转换：\n${payload.getString("convertedText")}"))
                }
                contentRoot.addView(infoCard(
                    "粘贴统计：${summary.getInt("sampleSize")}期 · " +
                        "中${summary.getInt("hitCount")}期 · 挂${summary.getInt("missCount")}期 · " +
                        "当前连挂${summary.getInt("currentOmission")}期",
                ))
                contentRoot.addView(researchChartPanel(NativeCustomLotteryResearchData.parse(payload, lottery)))
                val timeline = payload.getJSONArray("timeline")
                for (index in max(0, timeline.length() - 20) until timeline.length()) {
                    // The loop starts at max(0, length − 20), so only the last 20 entries are
                    // shown. For example, 35 entries give indices 15..34, and 8 entries give 0..7.
                    val item = timeline.getJSONObject(index)
                    contentRoot.addView(
                        infoCard(
                            "第${item.getString("period")}期 · " +
                                (if (item.getBoolean("hit")) "中" else "挂") +
                                " · 开奖 ${item.getJSONArray("zones")}",
                        ),
                    )
                }
                contentRoot.addView(footnote(payload.getString("notice")))
            },
            onFailure = {
                contentRoot.addView(infoCard(it.message ?: "号码出图失败"))
            },
        )
    }
}
