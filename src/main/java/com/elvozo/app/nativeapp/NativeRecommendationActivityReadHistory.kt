/*
 * Fetches one page of up to 30 history entries for a recommendation, paging backward through a
 * cursor held in a Ref shared between calls. Entry texts accumulate in the caller's list, which
 * the TextView redisplays in full each time, and snapshots with images add preview buttons to the
 * panel.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.theme.appControlTheme
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun NativeRecommendationActivity.readHistory(
    item: NativeRecommendationItem,
    cursor: Ref.ObjectRef<Long?>,
    entries: MutableList<String>,
    history: TextView,
    more: Button,
    panel: LinearLayout
) {
    try {
        // The first call omits beforeId; later calls pass the cursor saved from the previous page,
        // for example beforeId=120.
        val response = api.request("/api/business/recommendations/" + item.id + "/history?limit=30" + (if (cursor.element == null) "" else "&beforeId=" + cursor.element))
        val root = response.json as? JSONObject ?: throw IllegalStateException("版本记录响应无效")
        val data = root.optJSONObject("data") ?: root
        val rows = data.getJSONArray("history")
        var index = 0
        while (index < rows.length()) {
            val row = rows.getJSONObject(index)
            entries.add(NativeRecommendationPresentation.historyText(row))
            val snapshot = row.optJSONObject("snapshot")
            // Blank values and the literal text null both count as no image.
            val imageUrl = snapshot?.optString("imageUrl")?.takeIf { it.isNotBlank() && it != "null" }
            if (imageUrl != null) {
                val button = Button(this).apply { appControlTheme(); text = "查看第" + row.optInt("contentVersion", 1) + "版原稿图片"; setOnClickListener {
                    NativeRecommendationImagePreview.show(this@readHistory, api, scope, imageUrl)
                } }
                panel.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            index += 1
        }
        history.text = entries.joinToString("\n\n").ifBlank { "暂无历史记录" }
        val nextBeforeId = data.optLong("nextBeforeId")
        // optLong returns 0 when nextBeforeId is missing, so a zero or negative value ends paging.
        cursor.element = if (nextBeforeId > 0) nextBeforeId else null
        more.visibility = if (!data.optBoolean("hasMore") || cursor.element == null) View.GONE else View.VISIBLE
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Keeps the entries already loaded and appends the error, and leaves more visible so the
        // user can retry from the same cursor.
        history.text = (entries + (error.message ?: "记录读取失败")).joinToString("\n\n")
        more.visibility = View.VISIBLE
    } finally {
        more.isEnabled = true
    }
}
