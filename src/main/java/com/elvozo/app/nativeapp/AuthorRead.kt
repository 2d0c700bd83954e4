/*
 * Fetches one page of an author's recommendation history and draws it into views the caller owns.
 * The profile summary is rebuilt on every page, while history records are cleared only when offset
 * is 0. The next offset, the more button and the loading flag are shared with the caller through
 * Ref holders. The finally block always clears loading and re-enables more, even when the request
 * or parsing throws.
 */
package com.elvozo.app.nativeapp

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun NativeRecommendationCommunity.author(
    id: Long,
    query: String,
    publisherKind: String,
    offset: Int,
    summary: LinearLayout,
    records: LinearLayout,
    nextOffset: Ref.ObjectRef<Int?>,
    more: Button,
    panel: NativeRecommendationCommunity.Panel,
    loading: Ref.BooleanRef,
    lottery: String
) {
    try {
        val response = request(
            "/api/business/public/recommendation-authors/$id?" +
                "$query&publisherKind=$publisherKind&offset=$offset"
        ) as JSONObject
        val profile = response.getJSONObject("profile")
        // A profile for a different author throws before any view changes, so mismatched data
        // never replaces the panel.
        check(profile.getLong("authorId") == id) { "作者信息不一致" }
        val rows = NativeRecommendationSocialData.rows(response, "history")
        val nextValue = NativeRecommendationSocialData.nextOffset(response, offset)
        // Rows and the next offset are parsed before this clear, so a failure there leaves the old
        // summary showing.
        summary.removeAllViews()
        summary.addView(LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 lets the name take whatever space the follow button leaves.
            addView(text(profile.getString("authorName"), 20f).apply {
                typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(followButton("author:$id", profile.getString("authorName")))
        })
        // The avatar is drawn only for a non-blank URL.
        NativeRecommendationSocialData.optionalText(profile, "avatarUrl")
            .takeUnless { it.isBlank() }
            ?.let { image(panel, it, "作者头像", summary) }
        summary.addView(text(profile.optString("bio")))
        summary.addView(text(NativeRecommendationSocialData.profileText(profile)))
        summary.addView(text(response.optString("statisticsNote"), 12f))
        val playStats = profile.optJSONArray("playStats")
        // Per-play breakdown only when the author has more than one play type
        if (playStats != null && playStats.length() > 1) {
            summary.addView(NativeRecommendationStyle.actionBar(
                host,
                (0 until playStats.length()).map {
                    val value = playStats.getJSONObject(it)
                    // Each play key becomes an action that calls the three-argument author
                    // overload with that key.
                    value.optString("playKey") to {
                        author(id, lottery, value.optString("playKey"))
                    }
                }
            ))
            // Hidden at first; the button below toggles it between GONE and VISIBLE.
            val breakdown = column().apply { visibility = View.GONE }
            summary.addView(button("分玩法战绩") {
                breakdown.visibility = if (breakdown.visibility == View.GONE) View.VISIBLE else View.GONE
            })
            repeat(playStats.length()) {
                val value = playStats.getJSONObject(it)
                breakdown.addView(
                    text(
                        "${value.optString("lottery")} · ${value.optString("playKey")}\n" +
                            NativeRecommendationSocialData.profileText(value),
                        13f
                    )
                )
            }
            summary.addView(breakdown)
        }
        // A later page appends to the existing records instead of replacing them.
        if (offset == 0) records.removeAllViews()
        // Archived rows get no select listener, so tapping them never opens detail.
        rows.forEach { historyValue ->
            val selectListener = if (historyValue.optBoolean("archived")) null else {
                { detail(historyValue.getLong("id")) }
            }
            records.addView(
                NativeRecommendationStyle.period(
                    host,
                    historyValue,
                    open = selectListener
                ).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
                }
            )
        }
        nextOffset.element = nextValue
        // With no next offset, the more button is hidden.
        more.visibility = if (nextOffset.element == null) View.GONE else View.VISIBLE
        // For example, offset 20 with 10 new rows reports 30 shown.
        panel.status.text = "共${response.getInt("total")}条历史记录 · 已显示${offset + rows.size}条"
    } finally {
        loading.element = false
        more.isEnabled = true
    }
}
