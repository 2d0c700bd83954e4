/*
 * Shows and manages the phrase libraries for one conversation. onCreate reads the conversation id
 * and an optional store id from the intent. reload fetches the usable and personal libraries in
 * parallel, plus the store library when the user may manage it. The render callback then builds a
 * settings card and one collapsible section per scope. Saves, disables, restores and learning
 * clears go through write, with commands built by a NativePhraseCommandMemo that carry an expected
 * version. Choosing a phrase only returns ids and versions to the caller through setResult.
 * Version-check buttons apply their results only while the panel and identity are unchanged.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 常用语管理界面。写入只保存到短句库；选用结果交回调用方，由其决定是否发送。
 */
class NativeChatPhrasesActivity : NativePrivatePanelActivity() {
    /**
     * Stays 0 until onCreate reads the extra; a value of zero or less makes onCreate finish the
     * activity at once.
     */
    private var cid = 0L
    private var storeId: Long? = null

    /**
     * Latest rendered data. edit reads capabilities from it, and revalidatePanelAccess uses its
     * store field to decide whether store rights must be rechecked. clearPrivateData resets it to
     * null.
     */
    private var snapshot: Snapshot? = null
    override val needsPermissionPolling = true
    override val preserveConflictDraft = true

    /**
     * Save-state label of the most recently opened editor, so a preserved conflict can write its
     * notice there; null before any editor opens and after clearPrivateData.
     */
    private var editorNotice: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cid = intent.getLongExtra(EXTRA_CID, 0L)
        // The companion intent writes 0 for a missing store, and any value of 0 or less becomes
        // null, so every store-scope fetch and section is skipped.
        storeId = intent.getLongExtra(EXTRA_STORE, 0L).takeIf { it > 0 }
        if (cid <= 0L) { finish(); return }
        page(
            "常用语",
            "仅写草稿"
        )
    }

    override fun panelIdentityRevision() = AuthStore.identityRevision()

    override fun conflictDraftPreserved(error: ChatApiException) {
        editorNotice?.text = "记录已变化；您的内容和场景仍保留。请核对最新版本后保存。"
        super.conflictDraftPreserved(error)
    }

    /**
     * The usable library is always refetched. The store library is fetched only when the snapshot
     * holds one, which reload builds only with a non-null storeId, so checkNotNull holds. Losing
     * manageStore in either library throws a 403 error.
     */
    override suspend fun revalidatePanelAccess() {
        val broadAdmin = snapshot?.store != null
        val usable = ChatGraph.api.chatPhrases(cid, storeId)
        if (broadAdmin) {
            val store = ChatGraph.api.storeChatPhrases(checkNotNull(storeId))
            if (!store.capabilities.manageStore || !usable.capabilities.manageStore) {
                throw ChatApiException("PHRASE_MANAGEMENT_REVOKED", 403, "本店短句管理权限已撤销，请刷新")
            }
        }
    }
    override fun clearPrivateData() {
        snapshot = null
        editorNotice = null
    }

    /**
     * The first lambda does the network work and the second renders it. The two awaited requests
     * run inside coroutineScope, so a failure in one cancels the other. The store library is
     * fetched afterwards, only when storeId is set and the usable library grants manageStore.
     */
    override fun reload(): Unit = read({
        val (usable, personal) = coroutineScope {
            val usableRequest = async { ChatGraph.api.chatPhrases(cid, storeId) }
            val personalRequest = async { ChatGraph.api.personalChatPhrases() }
            usableRequest.await() to personalRequest.await()
        }
        Snapshot(
            usable,
            personal,
            if (storeId != null && usable.capabilities.manageStore) ChatGraph.api.storeChatPhrases(storeId!!) else null
        )
    }) { value ->
        snapshot = value
        val settingsCard = card()
        val commandMemo = NativePhraseCommandMemo()
        // A captured var. The version-check button replaces it, and the save and clear commands
        // read it when clicked, so they send the refreshed version.
        var settingsVersion = value.personal.settings.version
        // This switch sits outside the collapsible panel, but only the save button inside the
        // panel submits its state.
        val enabled = Switch(this@NativeChatPhrasesActivity).apply {
            text = "输入时显示短句候选"
            textSize = 16f
            minHeight = dp(48)
            isChecked = value.personal.settings.enabled
            isEnabled = value.personal.capabilities.configure
        }
        settingsCard.addView(enabled)
        advanced(settingsCard, "学习设置") { panel ->
            val learning = Switch(this@NativeChatPhrasesActivity).apply {
                text = "按我主动选择的次数排序"
                textSize = 16f
                minHeight = dp(48)
                isChecked = value.personal.settings.learningEnabled
                isEnabled = value.personal.capabilities.configure
            }
            panel.addView(learning)
            panel.addView(label("仅记录本人主动选择的短句次数，不分析客户或交易。"))
            // A memo separate from commandMemo, used only by the clear action under its own key.
            val clearMemo = NativePhraseCommandMemo()
            if (value.personal.capabilities.configure) {
                panel.addView(button("清除短句点选排序数据") {
                    val form = form()
                    form.addView(label("仅清除本人点选次数和排序效果。手工短句、本店及内置短句、启停状态与当前开关全部保留。"))
                    confirm("清除本人点选排序", form, "确认清除") {
                        val command = clearMemo.command(
                            "clear-phrase-learning",
                            NativeChatPhraseData.command(settingsVersion)
                        )
                        // The returned message includes the number of cleared usage entries
                        // reported by the server.
                        write {
                            "已清除 ${ChatGraph.api.clearPhraseLearning(command).clearedUsageCount} 项排序数据，短句与开关保留"
                        }
                    }
                })
            }
            if (value.personal.capabilities.configure) {
                panel.addView(primaryButton("保存候选设置") {
                    val command = commandMemo.command(
                        "settings",
                        NativeChatPhraseData.command(settingsVersion)
                            .put("enabled", enabled.isChecked)
                            .put("learningEnabled", learning.isChecked)
                    )
                    write { ChatGraph.api.phraseSettings(command); "候选设置已保存" }
                })
                panel.addView(button("核对候选设置版本") {
                    // The user and credential pair is captured before the request. After the
                    // request, nothing is applied if the panel became inactive or that pair
                    // changed. A revoked configure right is raised as a 403 error so that the
                    // catch path handles it like a server refusal.
                    scope.launch {
                        // 结果只在发起时的同一身份仍处于面板内时生效
                        val stillSame = panelUserId() to panelCredential()
                        try {
                            val opened = ChatGraph.api.phraseSettings(null)
                            if (!isPanelActive() || stillSame != (panelUserId() to panelCredential())) return@launch
                            if (!opened.second.configure) {
                                throw ChatApiException(
                                    "PHRASE_SETTINGS_REVOKED",
                                    403,
                                    "候选设置权限已撤销"
                                )
                            }
                            // Only the version is adopted; both switches keep the user's unsaved
                            // choices.
                            settingsVersion = opened.first.version
                            toast("已核对最新版本，您选择的开关保持原样")
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so the generic catch below does not swallow
                            // coroutine cancellation.
                            throw error
                        } catch (error: Exception) {
                            if (isPanelActive() && stillSame == (panelUserId() to panelCredential())) {
                                toast(error.message ?: "最新版本未确认")
                                // A 401 or 403 reloads the panel so it reflects the lost rights.
                                if (error is ChatApiException && error.http in setOf(401, 403)) reload()
                            }
                        }
                        }
                    })
            }
        }
        // This uses the usable library's setting rather than the personal one.
        if (!value.usable.settings.enabled) {
            settingsCard.addView(label("候选已关闭；已保存短句仍可管理。"))
        }

        // Personal items pass a null store. The store section prefers items from the loaded store
        // library. Without one, it falls back to store-scoped entries in the usable list, and
        // management is then off. Platform phrases are never manageable.
        library("我的短句", value.personal.items, value.personal.capabilities.managePersonal, null, value)
        storeId?.let {
            library(
                "本店短句",
                value.store?.items ?: value.usable.items.filter { i -> i.scope == "store" },
                value.store?.capabilities?.manageStore == true, it, value
            )
        }
        library("内置场景短句", value.usable.items.filter { it.scope == "platform" }, false, null, value)
    }

    private fun library(
        title: String, items: List<NativeChatPhrase>, manage: Boolean, store: Long?,
        value: Snapshot
    ) {
        advanced(card(), "$title（${items.size}）") { panel ->
            if (manage) {
                panel.addView(primaryButton(if (store == null) "新增我的短句" else "新增本店短句") {
                    edit(null, store)
                })
            }
            if (items.isEmpty()) {
                panel.addView(label("暂无短句"))
            }
            items.forEach { phrase ->
                val row = LinearLayout(this@NativeChatPhrasesActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, dp(6), 0, dp(8))
                }
                row.addView(label(phrase.label, 18f))
                row.addView(label(phrase.text))
                val status = NativeChatPhraseData.scenes[phrase.scene] +
                    (if (phrase.enabled) "" else " · 已停用") +
                    (if (phrase.requiresFactConfirmation) " · 使用前核对事实" else "")
                row.addView(label(status))
                // A select button appears only when resolve is allowed, candidates are on, the
                // phrase is enabled, and the usable list holds the same id at the same version.
                // For example, a personal phrase at version 3 while the usable list holds version
                // 2 gets no button.
                if (value.usable.capabilities.resolve && value.usable.settings.enabled &&
                    phrase.enabled) {
                    val selectable = value.usable.items.any {
                        it.id == phrase.id && it.version == phrase.version
                    }
                    if (selectable) {
                        row.addView(button("选用：${phrase.label}") {
                            // Returns the conversation, phrase id, version and learning revision.
                            // The picker generation from the launch intent is echoed back
                            // unchanged, or 0 if it was absent. Nothing is sent from here.
                            setResult(
                                RESULT_OK,
                                Intent()
                                    .putExtra(EXTRA_CID, cid)
                                    .putExtra(EXTRA_ID, phrase.id)
                                    .putExtra(EXTRA_VERSION, phrase.version)
                                    .putExtra(
                                        EXTRA_LEARNING,
                                        value.usable.settings.learningRevision
                                    )
                                    .putExtra(
                                        EXTRA_PICKER_GENERATION,
                                        intent.getLongExtra(EXTRA_PICKER_GENERATION, 0L)
                                    )
                            )
                            finish()
                        })
                    }
                }
                if (manage) {
                    // One memo per row, shared by disable and restore. Their keys differ by prefix
                    // and include the store and record id, for example "disable:null:7" for
                    // personal record 7.
                    val memo = NativePhraseCommandMemo()
                    row.addView(button("编辑：${phrase.label}") { edit(phrase, store) })
                    row.addView(
                        (if (phrase.enabled) {
                            button("停用：${phrase.label}") {
                                val form = form()
                                form.addView(label(phrase.label))
                                confirm("停用这条短句", form, "停用") {
                                    val command = memo.command(
                                        "disable:$store:${phrase.recordId}",
                                        NativeChatPhraseData.command(phrase.version)
                                    )
                                    write {
                                        // Disabling is sent as DELETE with the phrase's current
                                        // version.
                                        ChatGraph.api.writeChatPhrase(
                                            store,
                                            phrase.recordId,
                                            "DELETE",
                                            command
                                        )
                                        "短句已停用"
                                    }
                                }
                            }
                        } else {
                            button("恢复：${phrase.label}") {
                                // Restoring is a PATCH that sets enabled to true at the current
                                // version.
                                val restore = memo.command(
                                    "restore:$store:${phrase.recordId}",
                                    NativeChatPhraseData.command(phrase.version)
                                        .put("enabled", true)
                                )
                                write {
                                    ChatGraph.api.writeChatPhrase(
                                        store,
                                        phrase.recordId,
                                        "PATCH",
                                        restore
                                    ); "短句已恢复"
                                }
                            }
                        })
                    )
                }
                panel.addView(row)
            }
        }
    }

    /**
     * Returns silently without a snapshot or without the matching right. A store edit also needs
     * the store library to have been loaded.
     */
    private fun edit(phrase: NativeChatPhrase?, store: Long?) {
        val value = snapshot ?: return
        if (store == null) {
            if (!value.personal.capabilities.managePersonal) return
        } else {
            val capabilities = value.store?.capabilities ?: return
            if (!capabilities.manageStore) return
        }
        val form = form()
        val label = field(form, "短句名称", phrase?.label ?: "", 40)
        val text = field(form, "短句原文", phrase?.text ?: "", 2000)
        // Keys and values come from the same map in the same order, so a spinner position maps
        // back to its scene key when saving.
        val sceneKeys = NativeChatPhraseData.scenes.keys.toList()
        form.addView(label("场景"))
        val scene = Spinner(this).apply {
            contentDescription = "短句场景"
            minimumHeight = dp(48)
            adapter = ArrayAdapter(
                this@NativeChatPhrasesActivity,
                android.R.layout.simple_spinner_dropdown_item,
                NativeChatPhraseData.scenes.values.toList()
            )
            setSelection(sceneKeys.indexOf(phrase?.scene ?: "general"))
        }
        form.addView(scene)
        val trigger = field(form, "输入触发词（可留空）", phrase?.trigger ?: "", 60)
        // 0 for a new phrase. For an existing phrase the check button may raise it; the save
        // command reads it when clicked.
        var expectedVersion = phrase?.version ?: 0L
        val memo = NativePhraseCommandMemo()
        val saveState = label("内容只保存到短句库，不发送消息。").apply {
            contentDescription = "短句保存状态"
        }
        form.addView(saveState)
        editorNotice = saveState
        if (phrase != null) {
            form.addView(button("核对最新版本") {
                scope.launch {
                    val stillSame = panelUserId() to panelCredential()
                    try {
                        // Fetches the library of the phrase's own scope. singleOrNull fails both
                        // when the id is missing and when it appears more than once.
                        val valueBefore = if (store == null) {
                            ChatGraph.api.personalChatPhrases()
                        } else {
                            ChatGraph.api.storeChatPhrases(store)
                        }
                        if (!isPanelActive() || stillSame != (panelUserId() to panelCredential())) return@launch
                        val latest = valueBefore.items.singleOrNull { it.id == phrase.id }
                            ?: error("短句记录已不可用")
                        if (store == null && !valueBefore.capabilities.managePersonal ||
                            store != null && !valueBefore.capabilities.manageStore
                        ) throw ChatApiException("PHRASE_MANAGEMENT_REVOKED", 403, "短句管理权限已撤销")
                        // Only the expected version changes; the draft fields and chosen scene
                        // stay as typed.
                        expectedVersion = latest.version
                        saveState.text = "已核对最新版本；未提交内容和场景保持原样。再次保存将提交您的草稿。\n当前已存内容：${latest.text}"
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: ChatApiException) {
                        if (isPanelActive() && stillSame == (panelUserId() to panelCredential())) {
                            toast(error.message ?: "最新版本未确认")
                            if (error.http in setOf(401, 403)) reload()
                        }
                    } catch (error: Exception) {
                        // Other failures, such as a missing record, only show a toast.
                        if (isPanelActive()) toast(error.message ?: "最新版本未确认")
                    }
                }
            })
        }
        // A new phrase uses the key "$store:new", for example "null:new" for a personal one. It is
        // sent as POST with enabled true, while edits are sent as PATCH with enabled null.
        confirm(if (phrase == null) "新增短句" else "编辑短句", form, "保存") {
            val selectedScene = sceneKeys[scene.selectedItemPosition]
            val command = memo.command(
                "$store:${phrase?.recordId ?: "new"}",
                NativeChatPhraseData.editBody(
                    expectedVersion,
                    selectedScene,
                    label.text.toString(),
                    text.text.toString(),
                    trigger.text.toString(),
                    if (phrase == null) true else null
                )
            )
            write {
                ChatGraph.api.writeChatPhrase(store, phrase?.recordId, if (phrase == null) "POST" else "PATCH", command)
                "短句已保存"
            }
        }
    }

    companion object {
        const val EXTRA_CID = "phrase_conversation_id"
        const val EXTRA_STORE = "phrase_store_id"
        const val EXTRA_ID = "phrase_id"
        const val EXTRA_VERSION = "phrase_version"
        const val EXTRA_LEARNING = "phrase_learning_revision"
        const val EXTRA_PICKER_GENERATION = "phrase_picker_generation"
        /**
         * A null store is encoded as 0, which onCreate turns back into null.
         */
        fun intent(context: Context, cid: Long, store: Long?) =
            Intent(context, NativeChatPhrasesActivity::class.java)
                .putExtra(EXTRA_CID, cid)
                .putExtra(EXTRA_STORE, store ?: 0L)
    }

    /**
     * Holds the libraries from one reload. store is non-null only when storeId was set and the
     * usable library granted manageStore.
     */
    private data class Snapshot(
        val usable: NativePhraseLibrary,
        val personal: NativePhraseLibrary,
        val store: NativePhraseLibrary?
    )
}
