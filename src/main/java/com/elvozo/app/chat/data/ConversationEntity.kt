/*
 * Holds one chat conversation's state as a mutable data class: identity and type, group role and
 * mute settings, read progress, the last-message summary, ordering and notification settings, and
 * optional peer, store and channel details. Nullable fields use null for unknown or absent values,
 * and reader and avatar lists are kept as raw JSON strings.
 */
package com.elvozo.app.chat.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id, type and title must be passed; every other property has a default. Because equals and
 * hashCode cover all the vars, changing a field changes equality, so don't mutate an instance held
 * as a hash key.
 */
@Entity(tableName = "im_conversation")
data class ConversationEntity(
    @PrimaryKey val id: Long,
    var type: String,
    var title: String,
    var otherUserId: Long? = null,
    var announcement: String? = null,
    /** viewer 自己在群里的角色。 */
    var memberRole: String = "member",
    /** 当前群成员人数。 */
    var memberCount: Int = 0,
    /** 群禁言截止时间戳毫秒，null=没禁言。 */
    var mutedUntil: Long? = null,
    /** 群全员禁言开关。 */
    var muteAll: Boolean = false,
    var lastReadMessageId: Long = 0,
    /** 单聊：对端最后已读消息 id；null=未知。 */
    var peerLastReadMessageId: Long? = null,
    /** 已读成员列表 JSON。 */
    var readersJson: String? = null,
    var unreadCount: Int = 0,
    var lastMessagePreview: String? = null,
    var lastMessageType: String? = null,
    var lastMessageAt: Long? = null,
    /** 当前用户是否有管理权限。 */
    var canManage: Boolean = false,
    /** 后端会话更新时间（epoch ms）。 */
    var updatedAt: Long = 0,
    /** 后端会话排序键。 */
    var sortKey: Long = 0L,
    /** 是否置顶。 */
    var pinned: Boolean = false,
    /** 会话通知模式，默认 "all" 全收。 */
    var notifyMode: String = "all",
    /** 是否有未读的 @ 提醒。 */
    var mentionUnread: Boolean = false,
    /** 关联店铺 id，缺省 null。 */
    var storeId: Long? = null,
    var customerUserId: Long? = null,
    /** 对端用户名，缺省 null。 */
    var otherUserName: String? = null,
    /** 对端头像 URL，缺省 null。 */
    var otherUserAvatarUrl: String? = null,
    /** 成员头像 URL 列表 JSON；null=未拉取。 */
    var avatarMembersJson: String? = null,
    /** 公告频道唯一 key；null = 普通会话。 */
    var publicChannelKey: String? = null,
    /** 是否平台客服会话。 */
    var platformSupport: Boolean = false,
)
