/*
 * Applies each emitted conversation to the chat screen: it stores the conversation, caches member
 * avatar URLs, redraws the header, updates the input bar, and refreshes reception and
 * human-request state. A null emission only clears reception.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.widget.ConversationAvatarData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** 会话流收集的 collect 体 */
class ConversationFlowCollector(
    private val activity: ChatActivity,
) : FlowCollector<ConversationEntity?> {

    override suspend fun emit(value: ConversationEntity?) {
        if (value != null) {
            activity.conversation = value
            ConversationAvatarData.members(value).forEach { member ->
                if (member.userId > 0L && !member.url.isNullOrBlank()) {
                    // Members with a non-positive id or a blank URL are skipped, so any URL
                    // already cached for that id is kept.
                    activity.senderAvatarUrls[member.userId] = member.url
                }
            }
            activity.renderHeader(value)
            // 禁言可用 muteAll 或倒计时（mutedUntil 为未来时间）表示 —— 二者皆抑制输入栏
            val muted = value.muteAll || (value.mutedUntil ?: 0L) > System.currentTimeMillis()
            // Example: when muteAll is false and mutedUntil is null, the time counts as 0, so the
            // bar stays unmuted.
            activity.inputBar.setMuted(muted)
            // plus 面板随当前会话构建。
            activity.inputBar.setPlusItems(activity.buildPlusItems(value))
            // 同一会话与门店的快捷语只预取一次。
            val phraseKey = "${value.id}:${value.storeId ?: 0L}"
            // Example: id 7 with no store gives "7:0". The key is set before the launch, so a
            // later emission with the same key starts no second fetch, even if the first one
            // failed.
            if (activity.phrasePrefetchKey != phraseKey) {
                activity.phrasePrefetchKey = phraseKey
                activity.workScope.launch { activity.prefetchPhrases(value) }
            }
            // 接待只用于 store / direct 类型的会话，其他类型清除接待状态。
            if (value.type == "store" || value.type == "direct") {
                // 未被拒绝且尚未绑定时，用当前登录用户绑定接待。
                if (!activity.receptionDenied && activity.receptionGuard.token() == null) {
                    val me = AuthStore.userId()
                    // Binding is skipped when the stored user id is not positive.
                    if (me > 0L) activity.receptionGuard.bind(activity.cid, me)
                }
                activity.refreshReception()
            } else {
                activity.clearReception(hideGroup = true)
            }
            activity.refreshHumanRequests()
        } else {
            // 会话为空时清除接待状态。
            activity.clearReception()
        }
    }
}
