package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.CustomEmojiStore
import com.elvozo.app.chat.media.MediaCache

internal suspend fun addMessageToCustomEmoji(activity: ChatActivity,
    message: MessageEntity,
    owner: CustomEmojiStore.Scope): CustomEmojiStore.Item? {
    val remoteId = message.serverId
        ?: throw IllegalStateException("该图片尚未发送成功，暂不能添加到表情")
    val actions = activity.graph.repo.messageActions(activity.cid, listOf(remoteId)).itemsById[remoteId]
    if (actions?.canForward != true) {
        throw IllegalStateException("当前消息已不可添加到表情，请重新打开图片")
    }
    if (!activity.emojiScopeCurrent(owner)) {
        throw IllegalStateException("登录身份已改变，请重新添加表情")
    }
    val source = MediaCache.ensure(activity, message)
        ?: throw IllegalStateException("原图片下载失败，请重试")
    // The identity is checked again because MediaCache.ensure suspends during the download, and
    // the login may change meanwhile.
    if (!activity.emojiScopeCurrent(owner)) {
        throw IllegalStateException("登录身份已改变，请重新添加表情")
    }
    return CustomEmojiStore.addFile(activity, owner, source)
}
