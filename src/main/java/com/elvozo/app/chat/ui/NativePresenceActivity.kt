/*
 * Shows either one user's online-presence report or the current user's presence-sharing privacy
 * toggle, chosen by the "settings" extra read in onCreate and built by the two companion
 * factories. In report mode the panel reloads on two triggers: sharing-change events collected
 * from onCreate, and a 15-second poll that runs between onResume and onPause. Both triggers reload
 * only while isPanelActive holds. Settings mode reads the flag once and writes it with a PATCH on
 * save.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import com.elvozo.app.chat.ChatGraph
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NativePresenceActivity : NativePrivatePanelActivity() {
    private var userId = 0L
    private var settings = false
    /**
     * Key sent as the window query parameter; the spinner selects it by its index among
     * NativePresenceData.windows keys.
     */
    private var window = "7d"
    private var pollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = intent.getLongExtra("user_id", 0L)
        settings = intent.getBooleanExtra("settings", false)
        page(if (settings) "在线统计隐私" else "在线观察")
        // Only report mode reacts, and only to events for the displayed userId; body is cleared
        // first so the new card replaces the old one.
        scope.launch { ChatGraph.presenceSharingChanges.collect { changedUserId -> if (!settings && changedUserId == userId && isPanelActive()) { body.removeAllViews(); reload() } } }
    }

    override fun onResume() {
        super.onResume()
        // Cancelling first keeps a single poll loop across repeated resumes.
        pollJob?.cancel()
        // Refresh the observed user every 15 seconds while the panel is active
        if (!settings) pollJob = scope.launch {
            while (isPanelActive()) {
                delay(15_000)
                // Rechecked after the wait, since the panel may have gone inactive during the 15
                // seconds.
                if (isPanelActive()) reload()
            }
        }
    }

    override fun onPause() {
        pollJob?.cancel()
        // Cleared so onResume starts from no job.
        pollJob = null
        super.onPause()
    }

    override fun reload() {
        if (settings) read({ NativePresenceData.settings(objectCall("/api/business/presence/settings")) }) { value ->
            val container = card(); container.addView(label("分享我的在线统计", 18f))
            advanced(container, "分享说明") { node -> node.addView(label("当前联系人及授权服务人员可查看。在线不代表值班。")) }
            val toggle = Switch(this).apply { text = "允许查看我的在线统计"; textSize = 16f; minimumHeight = dp(48); isChecked = value }
            container.addView(toggle); container.addView(primaryButton("保存在线隐私") { write { objectCall("/api/business/presence/settings", "PATCH", NativePresenceData.settingsBody(toggle.isChecked)); "在线统计隐私已保存" } })
        } else {
            // A missing extra yields 0L, so this stops a request for user 0.
            if (userId <= 0L) { body.removeAllViews(); body.addView(label("没有有效的用户编号")); return }
            read({ NativePresenceData.parse(objectCall("/api/business/presence/users/$userId?window=$window"), userId) }) { value ->
                val container = card(); container.addView(label("在线观察", 18f))
                // Entries are the map's values in iteration order, so a spinner position maps back
                // to its key through keys.elementAt.
                val spinner = Spinner(this).apply { minimumHeight = dp(48); adapter = ArrayAdapter(this@NativePresenceActivity, android.R.layout.simple_spinner_dropdown_item, NativePresenceData.windows.values.toList()); setSelection(NativePresenceData.windows.keys.indexOf(window)) }
                // Changing the spinner alone does nothing; the chosen window is applied and
                // fetched only when this button is pressed.
                container.addView(spinner); container.addView(button("查看所选时段") { window = NativePresenceData.windows.keys.elementAt(spinner.selectedItemPosition); reload() })
                if (!value.visible) container.addView(label("对方已关闭在线统计分享"))
                else {
                    // State codes missing from the lookup maps show as empty labels.
                    container.addView(label(NativePresenceData.onlineStates[value.online].orEmpty())); container.addView(label(NativePresenceData.foregroundStates[value.foreground].orEmpty()))
                    container.addView(label("最后可靠观察：${NativePrivatePanelData.date(value.observedAt)}"))
                    container.addView(label("连接在线：${NativePresenceData.duration(value.onlineSeconds)}\n前台活跃：${NativePresenceData.duration(value.foregroundSeconds)}\n确认离线：${NativePresenceData.duration(value.confirmedOfflineSeconds)}\n未知时段：${NativePresenceData.duration(value.unknownSeconds)}"))
                    advanced(container, "记录范围") { node -> node.addView(label("开始：${NativePrivatePanelData.date(value.windowStart)}\n截至：${NativePrivatePanelData.date(value.windowEnd)}\n当前连接数：${value.connectionCount}\n首次观察：${NativePrivatePanelData.date(value.firstObservedAt)}\n最近观察：${NativePrivatePanelData.date(value.lastObservedAt)}")) }
                    advanced(container, "观察说明") { node -> node.addView(label("断网或未记录时段保留为未知，不推断值班状态。")) }
                }
            }
        }
    }

    companion object {
        fun intent(context: Context, userId: Long): Intent = Intent(context, NativePresenceActivity::class.java).putExtra("user_id", userId)
        /**
         * Omits user_id, so userId stays 0, which settings mode never reads.
         */
        fun settingsIntent(context: Context): Intent = Intent(context, NativePresenceActivity::class.java).putExtra("settings", true)
    }
}
