/*
 * Posts a tip for a record and clears the pending attempt stored under storageKey only after the
 * server's receipt checks out; unclear failures keep that attempt so the same request can be
 * rechecked.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun NativeRecommendationCommunity.submitSupport(
    official: Boolean,
    id: Long,
    payload: JSONObject,
    storageKey: String,
    panel: NativeRecommendationCommunity.Panel,
    submit: Button,
    input: EditText
) {
    try {
        val path = if (official) "/api/business/ai-recommendation/records/$id/support"
        else "/api/business/recommendations/$id/support"
        val response = request(path, "POST", payload)
        val charged = response.getInt("charged")
        val balance = response.getInt("balance")
        val credited = response.getInt("credited")
        // Accept only status credited for the full requested amount; charged is 0 for an
        // already-credited repeat, so amount 10 allows charged 0 or 10.
        if (response.getString("status") != "credited" || credited != payload.getInt("amount") ||
            charged !in listOf(0, credited) || balance < 0) {
            throw IllegalStateException("打赏到账结果未确认，请核对同一笔请求")
        }
        // commit returns false on failure, leaving the attempt stored, so the error asks to
        // recheck that same request.
        if (!attempts.edit().remove(storageKey).commit()) {
            throw IllegalStateException("打赏已确认，本地记录未清理；下次核对同一笔请求")
        }
        panel.status.text = if (charged == 0) {
            "这笔打赏已到账${credited}彩币，不重复扣款。余额${balance}彩币"
        } else {
            "打赏成功，收款方已到账${credited}彩币；本次扣除${charged}彩币，余额${balance}彩币"
        }
        submit.text = "已确认"
        onChanged.invoke()
    } catch (error: CancellationException) {
        // Cancellation is rethrown untouched so it never counts as a failed tip.
        throw error
    } catch (error: Exception) {
        // Only a decodable 4xx rejection is treated as definite; anything else may have been applied
        val ambiguous = error !is NativeApiException ||
            (error.error.httpStatus ?: 0) !in 400 until 500 || error.error.kind == NativeErrorKind.DECODE
        // Unclear outcomes leave the stored attempt and input as they are; a definite rejection
        // clears the attempt and reopens editing.
        if (ambiguous) submit.text = "核对并重试这笔打赏" else {
            if (!attempts.edit().remove(storageKey).commit()) {
                submit.text = "核对并重试这笔打赏"
                submit.isEnabled = true
                throw IllegalStateException("本地请求记录未清理，请重新核对")
            }
            input.isEnabled = true
            submit.text = "确认打赏"
        }
        submit.isEnabled = true
        throw error
    }
}
