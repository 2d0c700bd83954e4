/*
 * Builds the signed-in user's AI preferences screen from the profile that `reload` loads. The
 * loader parses `$base/profile` with the current user id. The callback keeps the result in `data`
 * and rebuilds four areas: learning switches, answer preferences, saved preferences with edit and
 * delete, and data-management actions. Every change is sent through `write` with a request that
 * `NativeAiPreferencesData` builds from the widget state or the loaded revision. `data` is the
 * only state kept between calls: `clearPrivateData` drops it, and `edit` reads its revision, so
 * `edit` does nothing until a load has finished.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.appSwitchTheme
import org.json.JSONObject
import java.util.UUID

/** Lets the signed-in user manage their own AI preferences and learning data. */
class NativeAiPreferencesActivity : NativePrivatePanelActivity() {
    companion object {
        fun intent(context: Context) = Intent(context, NativeAiPreferencesActivity::class.java)
    }

    /**
     * Snapshot from the last finished load; `edit` takes its revision from here and returns early
     * while it is null.
     */
    private var data: NativeAiPreferences? = null

    override fun panelIdentityRevision(): Long = AuthStore.identityRevision()
    override val preserveConflictDraft = true
    override fun clearPrivateData() { data = null }

    private val base = "/api/business/ai"
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); page("我的 AI 偏好") }

    /**
     * Each reload parses a fresh profile and rebuilds every card from it, so widget state always
     * starts from the server values.
     */
    override fun reload() { read({ NativeAiPreferencesData.parse(objectCall("$base/profile"), AuthStore.userId()) }) { value ->
        data = value
        val learning = card()
        advanced(learning, "偏好说明") { box ->
            box.addView(label("仅本人管理。关闭学习后，已保存偏好仍可编辑或删除。"))
            box.addView(label("手写请使用系统键盘，本应用未启用独立手写引擎。语音须有可用识别服务，识别失败不会发送。"))
        }
        val memory = Switch(this).apply {
            appSwitchTheme()
            text = "回答时参考我的偏好"
            textSize = 16f
            minHeight = dp(48)
            isChecked = value.memoryEnabled
            learning.addView(this)
        }
        val extract = Switch(this).apply {
            appSwitchTheme()
            text = "从我的交流中学习偏好"
            textSize = 16f
            minHeight = dp(48)
            isChecked = value.learningEnabled
            // The learning switch starts enabled only when memory is on.
            isEnabled = memory.isChecked
            learning.addView(this)
        }
        // Turning memory off also disables and unchecks learning, so a save after that sends
        // learning as false.
        memory.setOnCheckedChangeListener { _, checked -> extract.isEnabled = checked; if (!checked) extract.isChecked = false }
        // Both switch states are read when the button is clicked, not when the card is built.
        learning.addView(primaryButton("保存学习设置") { write(NativeAiPreferencesData.learningWrite(this, NativeAiPreferencesData.learningBody(memory.isChecked, extract.isChecked))) })

        advanced(learning, "回答偏好") { box ->
            val tone = choice(box, "表达语气", NativeAiPreferencesData.tones, value.preferredTone)
            val length = choice(box, "回答长度", NativeAiPreferencesData.lengths, value.responseLength)
            val web = Switch(this@NativeAiPreferencesActivity).apply {
                appSwitchTheme()
                text = "允许助手联网查找"
                textSize = 16f
                minHeight = dp(48)
                isChecked = value.webSearchEnabled
                box.addView(this)
            }
            val voice = Switch(this@NativeAiPreferencesActivity).apply {
                appSwitchTheme()
                text = "允许语音功能"
                textSize = 16f
                minHeight = dp(48)
                isChecked = value.voiceEnabled
                box.addView(this)
            }
            // Tone, length and both switches are passed as widgets, so their values are taken at
            // click time.
            box.addView(button("保存回答偏好") { write(NativeAiPreferencesData.replyWrite(this@NativeAiPreferencesActivity, tone, length, web, voice)) })
        }

        val preferences = card()
        preferences.addView(label("已保存偏好", 18f))
        preferences.addView(primaryButton("新增偏好") { edit(null) })
        if (value.memories.isEmpty()) preferences.addView(label("尚未保存偏好"))
        value.memories.forEach { item ->
            preferences.addView(label(item.value))
            // A source key that is missing from `sources` shows the fallback label instead of the
            // raw key.
            preferences.addView(label("${NativeAiPreferencesData.sources[item.source] ?: "来源未确认（保留）"} · ${NativePrivatePanelData.date(item.updatedAt)}"))
            preferences.addView(button("编辑偏好") { edit(item) })
            preferences.addView(button("删除偏好") { confirm("删除这条偏好", form().also { it.addView(label("删除后不再作为偏好参考，聊天历史仍保留。")) }, "删除") { write(NativeAiPreferencesData.deleteMemoryWrite(this, item)) } })
        }

        advanced(card(), "数据管理") { box ->
            val phraseMemo = NativePhraseCommandMemo()
            box.addView(button("清除自动学习偏好与摘要") { confirm("清除自动学习数据", form().also { it.addView(label("仅清除自动提取的偏好与个人摘要。本人填写的偏好、来源不明的既有记录、聊天历史及当前设置保留。")) }, "确认清除") {
                // The user scope and the loaded revision are taken when the user confirms, and
                // each confirmation gets a new random request id.
                val scope = panelUserId()
                val revision = value.revision
                val requestId = UUID.randomUUID().toString()
                val body = phraseMemo.command("clear-ai-learning",
                    NativeAiPreferencesData.clearBody(revision, requestId))
                write(NativeAiPreferencesData.clearLearningWrite(body, scope))
            } })
            box.addView(button("清空偏好与个人摘要") { confirm("清空偏好与个人摘要", form().also { it.addView(label("这会删除个人偏好及个人滚动摘要；AI 聊天历史仍保留。")) }, "清空") { write(NativeAiPreferencesData.clearAllWrite(this@NativeAiPreferencesActivity)) } })
            box.addView(button("单独删除 AI 聊天历史") { confirm("删除 AI 聊天历史", form().also { it.addView(label("这会删除 AI 聊天历史，已保存偏好仍独立保留。")) }, "删除历史") { write(NativeAiPreferencesData.deleteChatHistoryWrite(this@NativeAiPreferencesActivity)) } })
        }
    } }

    /**
     * Adds a title label, then a spinner that shows the option values and preselects by key
     * position, relying on keys and values iterating in the same order; for example, options a→A,
     * b→B with `selected` "b" gives index 1 and shows "B".
     */
    private fun choice(parent: LinearLayout, title: String, options: Map<String, String>, selected: String): Spinner {
        val spinner = Spinner(this)
        parent.addView(label(title))
        spinner.minimumHeight = dp(48)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options.values.toList())
        spinner.setSelection(options.keys.indexOf(selected))
        return spinner.also(parent::addView)
    }

    /**
     * A null item means a new preference. New entries get an id of the form "custom.note.<uuid>",
     * while edits pass a null id; both carry the revision of the loaded snapshot.
     */
    private fun edit(item: NativeAiMemory?) {
        val snapshot = data ?: return
        val box = form()
        val input = field(box, "偏好内容", item?.value.orEmpty())
        confirm(if (item == null) "新增我的偏好" else "编辑我的偏好", box, "保存") {
            write(NativeAiPreferencesData.saveMemoryWrite(this, item,
                NativeAiPreferencesData.memoryBody(if (item == null) "custom.note.${UUID.randomUUID()}" else null, input.text.toString(), snapshot.revision)))
        }
    }
}
