/*
 * Loads the chat rooms and friends a card can be shared to, fills the spinner with them and wires
 * the send button. Group and public conversations that are not archived come first, then friends
 * with no block in either direction, and each becomes a Target flagged by kind. The attempts map
 * is shared by the send click, sendCard and updateButton, so a repeated send for one target reuses
 * its attempt.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.nativeapp.NativePlatformShare.Attempt
import com.elvozo.app.nativeapp.NativePlatformShare.Target
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun loadShareTargets(api: NativeApiClient, dialog: AlertDialog, status: TextView, select: Spinner, host: Activity, send: Button, account: AuthStore.Snapshot, expectedSelection: Long, attempts: MutableMap<Target, Attempt>, rewardPath: String, scope: CoroutineScope, path: String) {
    try {
        val targets = NativePlatformShare.request(api, "/api/business/conversations").let { NativePlatformShare.rows(it, "conversations") }
            .map { it as JSONObject }
            .filter { it.optString("conversation_type") in setOf("group", "public") && !it.optBoolean("archived") }
            .map { Target(it.getLong("id"), it.optString("title").ifBlank { it.optString("name") }, false) } +
            NativePlatformShare.request(api, "/api/business/social").let { NativePlatformShare.rows(it, "friends") }
                .map { it as JSONObject }
                .filter { !it.optBoolean("blockedByMe") && !it.optBoolean("blockedMe") }
                .map { Target(it.getLong("id"), it.optString("remark").ifBlank { it.optString("displayName") }, true) }
        // Runs after both requests finish and before any view is touched, using the account and
        // selection captured at the start.
        requireCurrent(account, host, expectedSelection)
        // A dismissed dialog gets no adapter or listeners.
        if (!dialog.isShowing) return
        if (targets.isEmpty()) return status.setText("当前没有可发送的聊天室或好友")
        // Entry 0 is a prompt, so spinner position n maps to targets[n - 1].
        select.adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, listOf("请选择聊天室或好友") + targets.map { (if (it.friend) "好友" else "聊天室") + " · " + it.name })
        select.isEnabled = true
        select.onItemSelectedListener = SpinnerSelectionListener(status, targets, select, attempts, send, rewardPath)
        send.setOnClickListener {
            val target = targets.getOrNull(select.selectedItemPosition - 1) ?: return@setOnClickListener
            // Friends start with conversation id 0 because only rooms carry a conversation id
            // here; the attempt is stored once per target and reused on later clicks.
            val attempt = attempts.getOrPut(target) { Attempt(conversationId = if (target.friend) 0 else target.id) }
            // Both controls stay disabled while sendCard runs.
            send.isEnabled = false; select.isEnabled = false; status.setText("正在发送卡片")
            scope.launch { sendCardWithReward(api, target, attempt, path, status, rewardPath, select, account, host, expectedSelection, targets, attempts, send) }
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a load error.
        throw error
    } catch (error: Exception) { status.text = error.message ?: "读取聊天室与好友失败" }
}

internal fun updateButton(targets: List<Target>, select: Spinner, attempts: Map<Target, Attempt>, send: Button, rewardPath: String) {
    // Spinner position 0 is the prompt entry, so targets start at 1.
    val target = targets.getOrNull(select.selectedItemPosition - 1)
    val attempt = target?.let(attempts::get)
    // A sent attempt still shows the reward check while a reward path is set and the reward is
    // unconfirmed; for example, messageId 7 with rewarded false and a non-empty path gives the
    // check label.
    send.text = if (attempt != null && attempt.messageId != 0L) if (rewardPath.isNotEmpty() && !attempt.rewarded) "核对奖励" else "已发送" else "发送卡片"
    // Enabled only when a real target is chosen and its card is not finished.
    send.isEnabled = target != null && send.text != "已发送"
}

// Fails when the signed-in account or the operating identity changed since the share dialog opened.
internal fun requireCurrent(account: AuthStore.Snapshot, host: Activity, expectedSelection: Long) {
    check(AuthStore.isCurrentIdentity(account) && OperatingIdentity.rememberedSelection(host) == expectedSelection) {
        "当前身份已切换，请重新打开分享"
    }
}
