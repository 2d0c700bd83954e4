/*
 * Loads a page of up to ten official records in the activity's lifecycle scope, then fills the
 * statistics view and the records list. The paging cursor lives in a shared Ref that the next
 * more-load reads. A first load clears the list, and a more-load appends below it.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import org.json.JSONObject

internal fun NativeAiRecommendationActivity.readOfficialRecords(
    gameKey: String,
    modeId: String,
    more: Boolean,
    read: Button,
    cursor: Ref.ObjectRef<Long?>,
    token: Int,
    stats: TextView,
    records: LinearLayout,
    status: TextView
) {
    lifecycleScope.launch {
        try {
            // beforeId is sent only for a more-load with a known cursor, so a first load always
            // starts from the top of the list.
            val response = api.request(
                "/api/business/public/ai-recommendation/records?gameKey=$gameKey&modeId=$modeId&limit=10" +
                    if (more && cursor.element != null) "&beforeId=${cursor.element}" else ""
            )
            // Responses arriving after a newer render are ignored.
            if (token != generation) {
                return@launch
            }
            val payload = response.json as? JSONObject ?: error("正式记录响应无效")
            val data = payload.optJSONObject("data") ?: payload
            val items = data.getJSONArray("records")
            stats.text = NativeRecommendationPresentation.officialStatistics(data.getJSONObject("statistics"))
            // The list is cleared only after the generation check, so a stale response never wipes
            // newer records.
            if (!more) {
                records.removeAllViews()
            }
            for (index in 0 until items.length()) {
                addRecord(records, items.getJSONObject(index))
            }
            val nextCursor = data.optLong("nextBeforeId")
            // A missing or zero nextBeforeId becomes null, which stops further paging.
            cursor.element = nextCursor.takeIf { it > 0 }
            // If hasMore is true with no usable cursor, this throws after the items were already
            // appended, and the status shows the failure.
            require(!(data.optBoolean("hasMore") && cursor.element == null)) { "正式记录分页游标无效" }
            read.visibility = if (data.optBoolean("hasMore")) View.VISIBLE else View.GONE
            // The status is chosen from the whole list, so a more-load that returns nothing still
            // counts the earlier records.
            status.text = if (records.childCount == 0) "当前玩法暂无正式记录，可生成本期推荐。" else "已保存的正式记录，按期号查看赛果。"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (token == generation) {
                status.text = "正式记录读取失败：${error.message ?: "请重试"}"
            }
        } finally {
            read.isEnabled = true
        }
    }
}
