/*
 * Stores an outgoing image message and schedules it for sending, but refuses if the captured login
 * identity is no longer current.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.net.AuthStore
import kotlin.jvm.internal.Ref

internal suspend fun sendImageEnqueue(
    identity: AuthStore.Snapshot,
    repository: ChatRepository,
    message: MessageEntity,
    enqueued: Ref.BooleanRef,
    onEnqueued: ((MessageEntity) -> Unit)?,
): Long {
    check(AuthStore.isCurrentIdentity(identity)) { "登录身份已改变，请重新发送图片" }
    val localId = repository.msgDao.insert(message)
    // This flag is set after the insert and before scheduling, so the caller can tell that a row
    // already exists.
    enqueued.element = true
    repository.scheduleOutbox(localId, message.copy(localId = localId))
    onEnqueued?.invoke(message.copy(localId = localId))
    return localId
}
