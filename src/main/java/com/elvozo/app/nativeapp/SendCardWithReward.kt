/*
 * Sends a card to the chosen target and then optionally claims a forwarding reward for it.
 * requireCurrent runs before each network step and is also passed to sendCard as a check callback.
 * Cancellation is always rethrown, and other failures become status text.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativePlatformShare.Attempt
import com.elvozo.app.nativeapp.NativePlatformShare.Target

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Keep confirmed delivery separate from reward recovery so a late reward result cannot retract it. */
internal suspend fun sendCardWithReward(
    api: NativeApiClient,
    target: Target,
    attempt: Attempt,
    path: String,
    status: TextView,
    rewardPath: String,
    select: Spinner,
    account: AuthStore.Snapshot,
    host: Activity,
    expectedSelection: Long,
    targets: List<Target>,
    attempts: Map<Target, Attempt>,
    send: Button
) {
    try {
        requireCurrent(account, host, expectedSelection)
        NativePlatformShare.sendCard(api, target, attempt, path) { requireCurrent(account, host, expectedSelection) }
        status.text = "卡片已发送到 ${target.name}"
        // A blank reward path or an already credited attempt stops here, leaving only the delivery
        // message.
        if (rewardPath.isBlank()) return
        if (attempt.rewarded) return
        requireCurrent(account, host, expectedSelection)
        try {
            val body = JSONObject()
                .put("conversationId", attempt.conversationId)
                .put("messageId", attempt.messageId)
                .put("clientMsgId", attempt.clientMsgId)
            val result = NativePlatformShare.request(api, rewardPath, body)
            // Any status other than credited goes to the inner catch, so a pending note is
            // appended to the delivery text rather than replacing it.
            if (result.optString("status") != "credited") error("到账结果待确认")
            attempt.rewarded = true
            status.append("，${result.optInt("rewarded")} 彩币已到账")
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            status.append("。转发奖励待核对，${e.message}")
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Failures outside the inner reward block overwrite the status text entirely.
        status.text = e.message ?: "卡片发送待确认，请重试"
    } finally {
        // Runs on every exit, including early returns and cancellation.
        select.isEnabled = true
        updateButton(targets, select, attempts, send, rewardPath)
    }
}
