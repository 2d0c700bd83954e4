/*
 * SERVER REPLACEMENT: the social area, as the app's ChatApi calls it: contacts (/social, user search,
 * friend requests with accept/reject, remark/category/mute, delete, broadcast to friends as direct
 * messages), the account page (profile, avatar, Elvozo id, phone change with an SMS code), member
 * profiles with follow and block, and groups: the group part of a conversation's detail (roles,
 * nicknames, member mutes, settings, announcement with confirmation, anti-flood), its settings,
 * members, leave / dissolve, the group directory with join requests, the applicant's own group-creation
 * applications (approved by approveGroupApplication, the platform's review), and QR codes found in a chat
 * image (decoded with ZXing; WeChat links are handed off, the app's own links open a card or chat from state, see qrCode).
 * Friendships live in ServerState; the rest in SocialState. `friend-changed` frames go to the peer.
 */
package com.elvozo.server

import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64
import org.json.JSONArray
import javax.imageio.ImageIO
import org.json.JSONObject

private const val API = "/api/business"

class FriendProfile(var remark: String = "", var category: String = "", var muted: Boolean = false)

/** The group part of a group conversation. */
class GroupInfo(var ownerId: Long) {
    val admins: MutableSet<Long> = LinkedHashSet()
    val nicknames: MutableMap<Long, String> = HashMap()
    val mutedUntil: MutableMap<Long, String> = HashMap()
    val joinedAt: MutableMap<Long, Long> = HashMap()
    var joinApprovalRequired = true
    var showMemberNicknames = true
    var memberContactRestricted = false
    var memberListVisibleToAll = true
    var muteAll = false
    var muteAllUntil: String? = null
    var antiFloodWindowSeconds = 0
    var antiFloodMaxMessages = 0
    var announcementVersion = 0
    var announcementConfirmRequired = false
    val announcementConfirmed: MutableSet<Long> = HashSet()
    var groupNumber: String? = null
    var archived = false
    /** Pending join requests: user id → request id. */
    val joinRequests: MutableMap<Long, Long> = LinkedHashMap()

    fun role(userId: Long) = when (userId) { ownerId -> "owner"; in admins -> "admin"; else -> "member" }
    fun canManage(userId: Long) = userId == ownerId || userId in admins
}

class SocialState {
    /** (owner, friend) → the owner's remark, category and mute for that friend. */
    val friendProfiles = HashMap<Pair<Long, Long>, FriendProfile>()
    /** (follower, followed). */
    val follows = LinkedHashSet<Pair<Long, Long>>()
    /** (blocker, blocked). */
    val blocks = LinkedHashSet<Pair<Long, Long>>()
    /** Profile fields beyond User: bio, region, gender, birthday. */
    val profiles = HashMap<Long, JSONObject>()
    val avatars = HashMap<Long, ByteArray>()
    val groups = HashMap<Long, GroupInfo>()
    val groupApplications = LinkedHashMap<Long, GroupApplication>()
}

/** An application to create a group; an approved one holds the group it made. */
class GroupApplication(val id: Long, val applicantId: Long, val title: String) {
    var status = "pending"
    var conversationId: Long? = null
}

/** The platform's review approving [application]: the applicant's new group, under [number]. */
fun ServerState.approveGroupApplication(application: GroupApplication, number: String) = synchronized(this) {
    val conv = createGroup(application.title, listOf(application.applicantId))
    group(conv.id).groupNumber = number
    application.status = "approved"; application.conversationId = conv.id
}

val ServerState.social: SocialState get() = part { SocialState() }

/** The group part of conversation [cid]; a group made without one is owned by its first member. */
fun ServerState.group(cid: Long): GroupInfo = synchronized(this) {
    val conv = chat.conversations[cid] ?: error("no conversation $cid")
    social.groups.getOrPut(cid) { GroupInfo(conv.members.first()).also { g -> conv.members.forEach { g.joinedAt[it] = conv.createdAt } } }
}

private fun ServerState.friends(a: Long, b: Long) = friendship(a, b)?.status == "accepted"
private fun ServerState.blocked(a: Long, b: Long) = (a to b) in social.blocks || (b to a) in social.blocks

private fun ServerState.personJson(user: User, viewerId: Long): JSONObject {
    val profile = social.friendProfiles[viewerId to user.id]
    return JSONObject().put("id", user.id).put("displayName", user.displayName)
        .put("username", user.username ?: JSONObject.NULL).put("elvozoId", user.elvozoId ?: JSONObject.NULL)
        .put("avatarUrl", user.avatarUrl ?: JSONObject.NULL)
        .put("remark", profile?.remark ?: "").put("category", profile?.category ?: "").put("muted", profile?.muted ?: false)
}

private fun ServerState.accountJson(user: User): JSONObject {
    val extra = social.profiles[user.id] ?: JSONObject()
    return userJson(user).put("phone", user.phone?.let { it.take(3) + "****" + it.takeLast(4) } ?: JSONObject.NULL)
        .put("bio", extra.optString("bio")).put("region", extra.optString("region"))
        .put("gender", extra.optString("gender")).put("birthday", extra.optString("birthday"))
}

private fun ElvozoServer.friendChanged(to: Long, change: String, f: Friendship, peer: User) {
    push(to, JSONObject().put("type", "friend-changed").put("change", change).put("friendshipId", f.id)
        .put("peerId", peer.id).put("peerName", peer.displayName))
}

private fun Call.checkPassword(user: User, password: String) {
    if (user.hasPassword && !state.checkPassword(user, password)) fail(403, "INVALID_PASSWORD", "当前密码错误")
}

private fun Call.group(userId: Long): Pair<ChatConversation, GroupInfo> {
    val conv = state.chat.conversations[longParam("cid")]?.takeIf { it.type == "group" && userId in it.members }
        ?: fail(404, "NOT_FOUND", "群聊不存在或已退出")
    return conv to state.group(conv.id)
}

private fun Call.manager(userId: Long): Pair<ChatConversation, GroupInfo> =
    group(userId).also { if (!it.second.canManage(userId)) fail(403, "FORBIDDEN", "仅群主或管理员可以操作") }

/** The group fields the detail reply adds to the chat area's conversation JSON. */
fun ServerState.groupDetail(conv: ChatConversation, viewerId: Long, json: JSONObject): JSONObject = synchronized(this) {
    if (conv.type != "group") return json
    val g = group(conv.id)
    val manage = g.canManage(viewerId)
    val members = JSONArray()
    if (manage || g.memberListVisibleToAll) conv.members.mapNotNull { user(it) }.forEach {
        members.put(JSONObject().put("user_id", it.id).put("display_name", it.displayName)
            .put("avatar_url", it.avatarUrl ?: JSONObject.NULL).put("member_role", g.role(it.id))
            .put("nickname", g.nicknames[it.id] ?: "").put("muted_until", g.mutedUntil[it.id] ?: "")
            .put("joined_at", isoTime(g.joinedAt[it.id] ?: conv.createdAt)))
    }
    json.put("members", members).put("member_role", g.role(viewerId)).put("member_count", conv.members.size)
        .put("can_manage", manage).put("can_view_members", manage || g.memberListVisibleToAll)
        .put("member_list_visible_to_all", g.memberListVisibleToAll).put("can_set_member_list_visibility", viewerId == g.ownerId)
        .put("nickname", g.nicknames[viewerId] ?: "").put("join_approval_required", g.joinApprovalRequired)
        .put("show_member_nicknames", g.showMemberNicknames).put("member_contact_restricted", g.memberContactRestricted)
        .put("is_muted", g.mutedUntil[viewerId]?.let { LocalDateTime.parse(it).isAfter(LocalDateTime.now()) } ?: false)
        .put("mute_all", g.muteAll).put("mute_all_until", g.muteAllUntil ?: "")
        .put("anti_flood_window_seconds", g.antiFloodWindowSeconds).put("anti_flood_max_messages", g.antiFloodMaxMessages)
        .put("announcement", conv.announcement ?: "").put("announcement_version", g.announcementVersion)
        .put("announcement_confirm_required", g.announcementConfirmRequired)
        .put("announcement_confirmed", viewerId in g.announcementConfirmed)
        .put("group_number", g.groupNumber ?: JSONObject.NULL).put("is_public", g.groupNumber != null)
}

/** A member's own group nickname (the chat area's PATCH /conversations/{cid}/me). */
fun ServerState.setGroupNickname(conv: ChatConversation, userId: Long, nickname: String) = synchronized(this) {
    if (conv.type != "group") return
    if (nickname.length > 30) fail(422, "VALIDATION_ERROR", "群昵称最多30字")
    group(conv.id).nicknames[userId] = nickname.trim()
}

private fun ServerState.addMember(conv: ChatConversation, g: GroupInfo, userId: Long) {
    conv.members += userId
    g.joinedAt[userId] = now()
    g.joinRequests.remove(userId)
}

/** One QR code found in a chat image: [kind] and [target] are what it opens for the viewer (qrCode). */
private class QrCode(val choiceId: String, val kind: String, val label: String, val target: JSONObject)

/**
 * What [text] opens for [me], from state: WeChat links are handed to WeChat. The app's own links are read by their
 * query parameter, as PendingReferral reads them: a platform invite link (`referralToken=`) is its owner's card (a
 * user whose 彩枢号 is a public number, 5 to 8 digits), a store's promotion or invite link (`referralToken=`,
 * `storeInvite=`) the viewer's chat with that store. Anything else is unsupported.
 */
private fun ServerState.qrCode(me: User, text: String, choiceId: String): QrCode {
    fun code(kind: String, label: String, target: JSONObject = JSONObject()) =
        QrCode(choiceId, kind, label.take(120), target.put("kind", kind).put("displayLabel", label.take(120)))
    val unsupported = code("unsupported", "不支持的二维码")
    if (text.matches(Regex("wxp://[A-Za-z0-9_-]{8,512}")) || Regex("^https://(wx\\.tenpay\\.com|u\\.wechat\\.com)/[!-~]*$").matches(text))
        return code("external_app", "微信${if (text.startsWith("wxp:")) "支付" else "链接"}", JSONObject().put("url", text))
    val (key, value) = Regex("^https?://[^?#]*\\?(?:[^#]*&)?(referralToken|storeInvite)=([A-Za-z0-9_-]+)").find(text)?.destructured
        ?: return unsupported
    val link = if (key == "referralToken") validReferralLink(value) ?: return unsupported else null
    val store = link?.storeId?.let { stores[it] } ?: if (key == "storeInvite") storeByInviteCode(value) ?: return unsupported else null
    if (store != null) {
        val service = chat.conversations.values.firstOrNull { it.storeId == store.id && it.customerUserId == me.id && me.id in it.members }
            ?: return unsupported
        return code("internal_conversation", "聊天：${store.name}", JSONObject().put("conversationId", service.id))
    }
    val owner = user(checkNotNull(link).ownerId)?.takeIf { it.status == "active" && it.elvozoId.orEmpty().matches(Regex("\\d{5,8}")) }
        ?: return unsupported
    val f = friendship(me.id, owner.id)?.takeIf { it.status != "rejected" }
    val relation = when { owner.id == me.id -> "self"; f == null -> "not_friend"; else -> f.status }
    val direct = if (relation != "accepted") null else chat.conversations.values.firstOrNull { it.type == "direct" && it.members == setOf(me.id, owner.id) }
    val canRequest = relation == "not_friend" && !blocked(me.id, owner.id)
    return code("internal_user", "用户：${owner.displayName}", JSONObject().put("card", JSONObject().put("elvozoId", owner.elvozoId)
        .put("displayName", owner.displayName).put("relationship", relation)
        .put("requestDirection", if (relation != "pending") "none" else if (f?.requesterId == me.id) "outgoing" else "incoming")
        .put("capabilities", JSONObject().put("canOpenConversation", direct != null).put("canRequestFriend", canRequest)))
        .put("userId", if (canRequest) owner.id else JSONObject.NULL).put("conversationId", direct?.id ?: JSONObject.NULL))
}

private class QrImage(val cid: Long, val mid: Long, val version: Long, val sha256: String, val codes: List<QrCode>)

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The image message of the path at the version the body names, with the QR codes it holds (at most 8). */
private fun Call.qrImage(): QrImage {
    val me = actor()
    val conv = state.chat.conversations[longParam("cid")]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在或已不可查看")
    val m = state.chat.messages.firstOrNull { it.id == longParam("mid") && it.conversationId == conv.id && it.recalledBy == null }
        ?: fail(404, "NOT_FOUND", "原图不存在或已撤回")
    if (body.optLong("version") != m.version) fail(409, "VERSION_CONFLICT", "原图已经变化，请重新打开")
    val bytes = m.attachmentId?.let { state.chat.attachments[it] }?.takeIf { it.first.startsWith("image/") }?.second
        ?: fail(422, "NOT_IMAGE", "这条消息不是图片")
    val sha = sha256(bytes)
    val picture = ImageIO.read(ByteArrayInputStream(bytes)) ?: fail(422, "NOT_IMAGE", "图片无法读取")
    val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
    val texts = try {
        QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels))))
            .map { it.text }.distinct().take(8)
    } catch (e: NotFoundException) {
        emptyList()
    }
    return QrImage(conv.id, m.id, m.version, sha, texts.map { state.qrCode(me, it, sha256((sha + it).toByteArray())) })
}

private fun Call.qrReply(image: QrImage) = JSONObject().put("autoOpen", false).put("paymentState", "unknown")
    .put("serverNowMs", state.now()).put("source", JSONObject().put("conversationId", image.cid)
        .put("messageId", image.mid).put("version", image.version).put("imageSha256", image.sha256))

fun ElvozoServer.installSocialRoutes() {
    // ---- contacts ----

    route("GET", "$API/social") { call ->
        val me = call.actor()
        val mine = state.friendships.filter { me.id == it.userLowId || me.id == it.userHighId }
        fun peer(f: Friendship) = state.user(if (f.userLowId == me.id) f.userHighId else f.userLowId)
        call.ok(JSONObject()
            .put("friends", call.array(mine.filter { it.status == "accepted" }.mapNotNull { f ->
                peer(f)?.let { state.personJson(it, me.id).put("friendshipId", f.id) } }))
            .put("incomingRequests", call.array(mine.filter { it.status == "pending" && it.requesterId != me.id }.mapNotNull { f ->
                peer(f)?.let { state.personJson(it, me.id).put("friendshipId", f.id) } }))
            .put("outgoingRequests", call.array(mine.filter { it.status == "pending" && it.requesterId == me.id }.mapNotNull { f ->
                peer(f)?.let { state.personJson(it, me.id).put("friendshipId", f.id) } })))
    }

    route("GET", "$API/social/search") { call ->
        val me = call.actor()
        val q = call.query("q").orEmpty().trim()
        if (q.length < 2) fail(422, "VALIDATION_ERROR", "请输入至少2位关键词")
        // A phone matches only exactly; ids and names match in part.
        val found = state.users.values.filter { u ->
            u.id != me.id && u.identityKind == "real" && u.status == "active" && !state.blocked(me.id, u.id) &&
                (u.phone == q || listOfNotNull(u.elvozoId, u.username, u.displayName).any { it.contains(q, true) })
        }.take(20)
        call.ok(JSONObject().put("users", call.array(found.map { u ->
            val f = state.friendship(me.id, u.id)
            state.personJson(u, me.id).put("friendshipStatus", f?.status?.takeIf { it != "rejected" } ?: "none")
        })))
    }

    route("POST", "$API/friends/requests") { call ->
        val me = call.actor()
        val peer = state.user(call.body.optLong("userId"))?.takeIf { it.id != me.id && it.status != "deleted" }
            ?: fail(404, "NOT_FOUND", "用户不存在")
        if (state.blocked(me.id, peer.id)) fail(403, "BLOCKED", "无法添加该用户")
        val existing = state.friendship(me.id, peer.id)
        when (existing?.status) {
            "accepted" -> fail(409, "ALREADY_FRIENDS", "你们已经是好友")
            "pending" -> fail(409, "REQUEST_PENDING", "好友申请处理中")
        }
        existing?.let { state.friendships.remove(it) }
        val f = Friendship(state.newId("friendship"), minOf(me.id, peer.id), maxOf(me.id, peer.id), "pending", me.id)
        state.friendships += f
        friendChanged(peer.id, "request", f, me)
        call.ok(JSONObject().put("friendshipId", f.id).put("status", f.status).put("userLowId", f.userLowId).put("userHighId", f.userHighId))
    }

    route("POST", "$API/friends/requests/{id}/{decision}") { call ->
        val me = call.actor()
        val f = state.friendships.firstOrNull { it.id == call.longParam("id") && it.status == "pending" &&
            it.requesterId != me.id && (me.id == it.userLowId || me.id == it.userHighId) }
            ?: fail(404, "NOT_FOUND", "好友申请不存在或已处理")
        val accept = when (call.param("decision")) { "accept" -> true; "reject" -> false; else -> fail(404, "NOT_FOUND", "接口不存在") }
        f.status = if (accept) "accepted" else "rejected"
        friendChanged(f.requesterId, if (accept) "accept" else "reject", f, me)
        call.ok(JSONObject().put("friendshipId", f.id).put("status", f.status))
    }

    route("PATCH", "$API/friends/{uid}/profile") { call ->
        val me = call.actor()
        val peer = state.user(call.longParam("uid"))?.takeIf { state.friends(me.id, it.id) } ?: fail(404, "NOT_FOUND", "好友不存在")
        val profile = state.social.friendProfiles.getOrPut(me.id to peer.id) { FriendProfile() }
        if (call.body.has("remark")) profile.remark = call.body.getString("remark").trim()
            .takeIf { it.length <= 60 } ?: fail(422, "VALIDATION_ERROR", "备注最多60字")
        if (call.body.has("category")) profile.category = call.body.getString("category").trim()
            .takeIf { it.length <= 40 } ?: fail(422, "VALIDATION_ERROR", "分类最多40字")
        if (call.body.has("muted")) profile.muted = call.body.getBoolean("muted")
        call.ok(state.personJson(peer, me.id))
    }

    route("DELETE", "$API/friends/{uid}") { call ->
        val me = call.actor()
        val f = state.friendship(me.id, call.longParam("uid"))?.takeIf { it.status == "accepted" } ?: fail(404, "NOT_FOUND", "好友不存在")
        state.friendships.remove(f)
        state.social.friendProfiles.remove(me.id to call.longParam("uid"))
        call.ok()
    }

    route("POST", "$API/friends/broadcast") { call ->
        val me = call.actor()
        val content = call.body.optString("content").trim()
        if (content.isEmpty() || content.length > 2000) fail(422, "VALIDATION_ERROR", "消息内容需为1-2000字")
        val ids = call.body.optJSONArray("userIds") ?: JSONArray()
        if (ids.length() !in 1..100) fail(422, "VALIDATION_ERROR", "请选择1-100位好友")
        val failures = JSONArray()
        var sent = 0
        for (i in 0 until ids.length()) {
            val peerId = ids.optLong(i)
            val reason = when {
                !state.friends(me.id, peerId) -> "对方不是你的好友"
                state.blocked(me.id, peerId) -> "对方暂时无法接收消息"
                else -> null
            }
            if (reason != null) { failures.put(JSONObject().put("userId", peerId).put("reason", reason)); continue }
            val conv = state.chat.conversations.values.firstOrNull { it.type == "direct" && it.members == setOf(me.id, peerId) }
                ?: ChatConversation(state.newId("conversation"), "direct", "", state.now()).also {
                    it.members += listOf(me.id, peerId)
                    state.chat.conversations[it.id] = it
                }
            post(conv, ChatMessage(state.newId("message"), conv.id, me.id, "text", content, "broadcast-${state.randomHex(8)}", null, state.now()))
            sent++
        }
        call.ok(JSONObject().put("sent", sent).put("failed", failures.length()).put("failures", failures))
    }

    // ---- account ----

    route("GET", "$API/account/profile") { call ->
        call.ok(JSONObject().put("user", state.accountJson(call.actor())))
    }

    route("PATCH", "$API/account/profile") { call ->
        val me = call.actor()
        val body = call.body
        val extra = state.social.profiles.getOrPut(me.id) { JSONObject() }
        if (body.has("displayName")) me.displayName = body.getString("displayName").trim()
            .takeIf { it.length in 2..40 } ?: fail(422, "VALIDATION_ERROR", "昵称需为2-40字")
        if (body.has("bio")) extra.put("bio", body.getString("bio").takeIf { it.length <= 200 } ?: fail(422, "VALIDATION_ERROR", "签名最多200字"))
        if (body.has("region")) extra.put("region", body.getString("region").takeIf { it.length <= 40 } ?: fail(422, "VALIDATION_ERROR", "地区最多40字"))
        if (body.has("gender")) extra.put("gender", body.getString("gender").takeIf { it in setOf("", "male", "female", "other") }
            ?: fail(422, "VALIDATION_ERROR", "性别无效"))
        if (body.has("birthday")) extra.put("birthday", body.getString("birthday").also {
            if (it.isNotEmpty() && runCatching { LocalDate.parse(it) }.getOrNull()?.isBefore(LocalDate.now()) != true) {
                fail(422, "VALIDATION_ERROR", "生日无效")
            }
        })
        call.ok(JSONObject().put("user", state.accountJson(me)))
    }

    route("POST", "$API/account/avatar") { call ->
        val me = call.actor()
        val data = call.body.optString("imageData")
        if (!data.matches(Regex("^data:image/(png|jpeg);base64,.+"))) fail(422, "VALIDATION_ERROR", "头像格式无效")
        val bytes = runCatching { Base64.getDecoder().decode(data.substringAfter(',')) }.getOrNull()
            ?.takeIf { it.size in 1..2_000_000 } ?: fail(422, "VALIDATION_ERROR", "头像内容无效")
        state.social.avatars[me.id] = bytes
        me.avatarUrl = "$API/users/${me.id}/avatar?v=${state.newId("avatar")}"
        call.ok(JSONObject().put("user", state.accountJson(me)))
    }

    route("GET", "$API/users/{uid}/avatar") { call ->
        val bytes = state.social.avatars[call.longParam("uid")] ?: fail(404, "NOT_FOUND", "头像不存在")
        call.bytes(bytes, if (bytes.size > 1 && bytes[0] == 0x89.toByte()) "image/png" else "image/jpeg")
    }

    route("PATCH", "$API/account/elvozo-id") { call ->
        val me = call.actor()
        val next = call.body.optString("elvozoId").trim()
        if (!next.matches(Regex("^[A-Za-z0-9_]{4,20}$"))) fail(422, "VALIDATION_ERROR", "星桥号需为4-20位字母、数字或下划线")
        call.checkPassword(me, call.body.optString("password"))
        if (state.users.values.any { it.id != me.id && it.elvozoId.equals(next, true) }) fail(409, "ELVOZO_ID_TAKEN", "该星桥号已被使用")
        me.elvozoId = next
        call.ok(JSONObject().put("user", state.accountJson(me)))
    }

    route("POST", "$API/account/phone/change") { call ->
        val me = call.actor()
        val phone = call.body.optString("phone").trim().takeIf { it.matches(ServerState.PHONE) } ?: fail(422, "INVALID_PHONE", "请输入正确的手机号")
        call.checkPassword(me, call.body.optString("password"))
        if (state.userByPhone(phone)?.takeIf { it.id != me.id } != null) fail(409, "PHONE_REGISTERED", "该手机号已被其他账号使用")
        state.consumeSmsCode(phone, "change_phone", call.body.optString("code").trim())
        me.phone = phone
        call.ok(JSONObject().put("user", state.accountJson(me)))
    }

    // ---- member profiles ----

    route("GET", "$API/users/{uid}/profile") { call ->
        val me = call.actor()
        val user = state.user(call.longParam("uid"))?.takeIf { it.status != "deleted" } ?: fail(404, "NOT_FOUND", "用户不存在")
        val f = state.friendship(me.id, user.id)?.takeIf { it.status != "rejected" }
        val extra = state.social.profiles[user.id] ?: JSONObject()
        val birthday = extra.optString("birthday").takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }
        call.ok(state.personJson(user, me.id).put("isSelf", user.id == me.id)
            .put("bio", extra.optString("bio")).put("region", extra.optString("region")).put("gender", extra.optString("gender"))
            .put("birthday", extra.optString("birthday"))
            .put("age", birthday?.let { java.time.Period.between(it, LocalDate.now()).years } ?: JSONObject.NULL)
            .put("friendshipStatus", f?.status ?: "none").put("friendshipId", f?.id ?: 0)
            .put("requestDirection", f?.takeIf { it.status == "pending" }?.let { if (it.requesterId == me.id) "outgoing" else "incoming" } ?: "")
            .put("isFollowing", (me.id to user.id) in state.social.follows)
            .put("blockedByMe", (me.id to user.id) in state.social.blocks)
            .put("followingCount", state.social.follows.count { it.first == user.id })
            .put("followerCount", state.social.follows.count { it.second == user.id })
            .put("likeCount", state.reco.recommendations.values.filter { it.authorId == user.id }.sumOf { it.likes.size }))
    }

    route("POST", "$API/users/{uid}/follow") { call ->
        val me = call.actor()
        val user = state.user(call.longParam("uid"))?.takeIf { it.id != me.id } ?: fail(404, "NOT_FOUND", "用户不存在")
        if (state.blocked(me.id, user.id)) fail(403, "BLOCKED", "无法关注该用户")
        state.social.follows += me.id to user.id
        call.ok()
    }

    route("DELETE", "$API/users/{uid}/follow") { call ->
        state.social.follows -= call.actor().id to call.longParam("uid")
        call.ok()
    }

    route("POST", "$API/blocks") { call ->
        val me = call.actor()
        val user = state.user(call.body.optLong("userId"))?.takeIf { it.id != me.id } ?: fail(404, "NOT_FOUND", "用户不存在")
        state.social.blocks += me.id to user.id
        // Blocking ends following both ways.
        state.social.follows -= me.id to user.id
        state.social.follows -= user.id to me.id
        call.ok()
    }

    route("DELETE", "$API/blocks/{uid}") { call ->
        state.social.blocks -= call.actor().id to call.longParam("uid")
        call.ok()
    }

    // ---- groups ----

    route("PATCH", "$API/conversations/{cid}") { call ->
        val me = call.actor()
        val (conv, g) = call.manager(me.id)
        val body = call.body
        if (body.has("title")) conv.title = body.getString("title").trim().takeIf { it.length in 1..30 } ?: fail(422, "VALIDATION_ERROR", "群名称需为1-30字")
        if (body.has("member_list_visible_to_all")) {
            if (me.id != g.ownerId) fail(403, "FORBIDDEN", "仅群主可以设置成员列表可见范围")
            g.memberListVisibleToAll = body.getBoolean("member_list_visible_to_all")
        }
        if (body.has("show_member_nicknames")) g.showMemberNicknames = body.getBoolean("show_member_nicknames")
        if (body.has("member_contact_restricted")) g.memberContactRestricted = body.getBoolean("member_contact_restricted")
        if (body.has("join_approval_required")) g.joinApprovalRequired = body.getBoolean("join_approval_required")
        if (body.has("anti_flood_window_seconds") || body.has("anti_flood_max_messages")) {
            val window = body.optInt("anti_flood_window_seconds")
            val max = body.optInt("anti_flood_max_messages")
            if (window !in 0..3600 || max !in 0..100 || (window == 0) != (max == 0)) fail(422, "VALIDATION_ERROR", "防刷屏设置无效")
            g.antiFloodWindowSeconds = window
            g.antiFloodMaxMessages = max
        }
        body.optJSONObject("announcement_payload")?.let { a ->
            val text = a.optString("text").trim()
            if (text.length > 2000) fail(422, "VALIDATION_ERROR", "群公告最多2000字")
            conv.announcement = text
            g.announcementVersion += 1
            g.announcementConfirmRequired = a.optBoolean("confirmRequired") && text.isNotEmpty()
            g.announcementConfirmed.clear()
        }
        conv.updatedAt = state.now()
        conv.members.forEach { push(it, JSONObject().put("type", "conversation-updated").put("conversation_id", conv.id)) }
        call.ok(state.groupDetail(conv, me.id, JSONObject().put("id", conv.id).put("title", conv.title).put("conversation_type", conv.type)))
    }

    route("POST", "$API/conversations/{cid}/announcement/confirm") { call ->
        val me = call.actor()
        val (_, g) = call.group(me.id)
        if (!g.announcementConfirmRequired) fail(409, "NOT_REQUIRED", "当前公告无需确认")
        g.announcementConfirmed += me.id
        call.ok(JSONObject().put("confirmed", true).put("version", g.announcementVersion))
    }

    route("POST", "$API/conversations/{cid}/mute-all") { call ->
        val me = call.actor()
        val (conv, g) = call.manager(me.id)
        g.muteAll = call.body.optBoolean("muted")
        g.muteAllUntil = if (g.muteAll) call.body.optString("until").takeIf { it.isNotEmpty() && it != "null" } else null
        conv.members.forEach { push(it, JSONObject().put("type", "conversation-updated").put("conversation_id", conv.id)) }
        call.ok(JSONObject().put("mute_all", g.muteAll).put("mute_all_until", g.muteAllUntil ?: ""))
    }

    route("PATCH", "$API/conversations/{cid}/members/{uid}") { call ->
        val me = call.actor()
        val (conv, g) = call.manager(me.id)
        val uid = call.longParam("uid").takeIf { it in conv.members } ?: fail(404, "NOT_FOUND", "成员不存在")
        if (uid == g.ownerId || (uid in g.admins && me.id != g.ownerId)) fail(403, "FORBIDDEN", "无权管理该成员")
        call.body.optString("memberRole").takeIf { it.isNotEmpty() }?.let { role ->
            if (me.id != g.ownerId) fail(403, "FORBIDDEN", "仅群主可以设置管理员")
            when (role) { "admin" -> g.admins += uid; "member" -> g.admins -= uid; else -> fail(422, "VALIDATION_ERROR", "角色无效") }
        }
        if (call.body.has("mutedUntil")) {
            val until = if (call.body.isNull("mutedUntil")) null else call.body.getString("mutedUntil")
            if (until == null) g.mutedUntil -= uid
            else g.mutedUntil[uid] = runCatching { LocalDateTime.parse(until).toString() }.getOrNull() ?: fail(422, "VALIDATION_ERROR", "禁言时间无效")
        }
        conv.members.forEach { push(it, JSONObject().put("type", "conversation-updated").put("conversation_id", conv.id)) }
        call.ok(JSONObject().put("user_id", uid).put("member_role", g.role(uid)).put("muted_until", g.mutedUntil[uid] ?: ""))
    }

    route("DELETE", "$API/conversations/{cid}/members/{uid}") { call ->
        val me = call.actor()
        val (conv, g) = call.manager(me.id)
        val uid = call.longParam("uid").takeIf { it in conv.members } ?: fail(404, "NOT_FOUND", "成员不存在")
        if (uid == g.ownerId || uid == me.id || (uid in g.admins && me.id != g.ownerId)) fail(403, "FORBIDDEN", "无权移除该成员")
        conv.members -= uid
        g.admins -= uid
        call.ok()
    }

    route("POST", "$API/conversations/{cid}/member-requests") { call ->
        val me = call.actor()
        val (conv, g) = call.group(me.id)
        val ids = call.body.optJSONArray("memberIds") ?: JSONArray()
        if (ids.length() == 0) fail(422, "VALIDATION_ERROR", "请选择好友")
        val invited = (0 until ids.length()).map { ids.optLong(it) }.filter { it !in conv.members }
        if (invited.any { !state.friends(me.id, it) }) fail(403, "FORBIDDEN", "只能邀请自己的好友")
        val approval = g.joinApprovalRequired && !g.canManage(me.id)
        invited.forEach { if (approval) g.joinRequests.getOrPut(it) { state.newId("join-request") } else state.addMember(conv, g, it) }
        call.ok(JSONObject().put("approval_required", approval).put("member_count", conv.members.size))
    }

    route("POST", "$API/conversations/{cid}/leave") { call ->
        val me = call.actor()
        val (conv, g) = call.group(me.id)
        if (me.id == g.ownerId) fail(409, "OWNER_CANNOT_LEAVE", "群主不能退出群聊，可解散群聊")
        conv.members -= me.id
        g.admins -= me.id
        call.ok()
    }

    route("DELETE", "$API/conversations/{cid}") { call ->
        val me = call.actor()
        val (conv, g) = call.group(me.id)
        if (me.id != g.ownerId) fail(403, "FORBIDDEN", "仅群主可以解散群聊")
        g.archived = true
        conv.members.forEach { push(it, JSONObject().put("type", "conversation-updated").put("conversation_id", conv.id).put("archived", true)) }
        call.ok()
    }

    // ---- QR codes in a chat image ----

    route("POST", "$API/conversations/{cid}/messages/{mid}/qr/inspect") { call ->
        val image = call.qrImage()
        call.ok(call.qrReply(image).put("status", when {
            image.codes.isEmpty() -> "no_code"
            image.codes.size > 1 -> "multiple_codes"
            image.codes[0].kind == "unsupported" -> "unsupported"
            else -> "recognized"
        }).put("items", call.array(image.codes.map {
            JSONObject().put("choiceId", it.choiceId).put("kind", it.kind).put("displayLabel", it.label)
        })))
    }

    route("POST", "$API/conversations/{cid}/messages/{mid}/qr/resolve") { call ->
        val image = call.qrImage()
        if (call.body.optString("imageSha256") != image.sha256) fail(409, "SOURCE_CHANGED", "原图已经变化，请重新识别")
        val code = image.codes.firstOrNull { it.choiceId == call.body.optString("choiceId") && it.kind != "unsupported" }
            ?: fail(404, "CHOICE_NOT_FOUND", "二维码目标不存在，请重新识别")
        call.ok(call.qrReply(image).put("target", code.target))
    }

    // ---- group applications ----

    route("GET", "$API/group-applications") { call ->
        val me = call.actor()
        val page = call.query("page")?.toIntOrNull()?.takeIf { it >= 0 } ?: fail(400, "BAD_REQUEST", "页码无效")
        val mine = state.social.groupApplications.values.filter { it.applicantId == me.id }.reversed()
        call.ok(JSONObject().put("page", page).put("total", mine.size).put("applications", call.array(mine.drop(page * 50).take(50).map { a ->
            JSONObject().put("id", a.id).put("title", a.title).put("status", a.status).put("applicant_id", a.applicantId)
                .put("conversation_id", a.conversationId ?: JSONObject.NULL)
                .put("group_number", a.conversationId?.let { state.group(it).groupNumber } ?: JSONObject.NULL)
        })))
    }

    // ---- group directory ----

    fun directoryGroup(number: String) = state.social.groups.entries
        .firstOrNull { it.value.groupNumber == number && !it.value.archived }?.let { state.chat.conversations[it.key]?.to(it.value) }
        ?: fail(404, "GROUP_NOT_FOUND", "未找到该群号")

    fun directoryJson(conv: ChatConversation, g: GroupInfo, userId: Long): JSONObject {
        val joined = userId in conv.members
        return JSONObject().put("group_number", g.groupNumber).put("title", conv.title).put("joined", joined)
            .put("conversation_id", if (joined) conv.id else JSONObject.NULL)
            .put("request_id", g.joinRequests[userId] ?: JSONObject.NULL).put("member_count", conv.members.size)
    }

    route("GET", "$API/group-directory/{number}") { call ->
        val me = call.actor()
        val (conv, g) = directoryGroup(call.param("number"))
        val status = when { me.id in conv.members -> "member"; me.id in g.joinRequests -> "pending"; else -> "not_member" }
        call.ok(directoryJson(conv, g, me.id).put("join_status", status).put("can_apply", status == "not_member"))
    }

    route("POST", "$API/group-directory/{number}/join-requests") { call ->
        val me = call.actor()
        val (conv, g) = directoryGroup(call.param("number"))
        if (me.id !in conv.members) {
            if (g.joinApprovalRequired) g.joinRequests.getOrPut(me.id) { state.newId("join-request") } else state.addMember(conv, g, me.id)
        }
        val pending = me.id !in conv.members
        call.ok(directoryJson(conv, g, me.id).put("status", if (pending) "pending" else "member").put("pending", pending))
    }
}
