/*
 * Validates the JSON responses for inspecting and resolving a QR code in a chat image, and builds
 * the matching request bodies. inspectionBody sends a version. inspection then checks the safety
 * flags, checks that the returned source matches the requested conversation, message and version,
 * and checks that the status agrees with at most eight candidate choices. resolveBody sends one
 * chosen candidate with the image digest. resolution repeats the safety and source checks, then
 * validates the target by kind: an internal conversation, a public user or group card, or an
 * external URL. Any violation throws through require or error instead of returning a partial
 * result.
 */
package com.elvozo.app.chat.ui

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

object NativeChatQrData {
    const val WECHAT_PACKAGE = "com.tencent.mm"
    /**
     * Exactly 64 lowercase hex characters, so an uppercase digest or choice id is rejected.
     */
    private val digest = Regex("[a-f0-9]{64}")
    private val kinds = setOf(
        "internal_conversation","external_app","unsupported","internal_user","internal_group")
    /**
     * Only JSON Int or Long values pass, so 3.0 or "3" fails, and so does zero or a negative
     * number.
     */
    private fun JSONObject.number(key: String): Long {
        val v = opt(key); require(v is Int || v is Long) { "二维码响应缺少有效数字" }
        return (v as Number).toLong().also { require(it > 0) { "二维码响应数字无效" } }
    }
    private fun JSONObject.text(key: String, max: Int): String {
        val v = opt(key) as? String ?: error("二维码响应缺少有效字段")
        // For example, with max 8 the value "123456789" fails, as does any string holding a C0
        // control character or DEL.
        require(v.isNotBlank() && v.length <= max && v.none { it.code < 32 || it.code == 127 }) {
            "二维码响应字段无效"
        }
        return v
    }
    /**
     * autoOpen must be present as the Boolean false and paymentState must be exactly "unknown";
     * serverNowMs is read only to prove it is a positive integer, and its value is discarded.
     */
    internal fun safety(value: JSONObject) {
        require(value.opt("autoOpen") is Boolean && !value.getBoolean("autoOpen")) { "二维码不能自动打开" }
        require(value.opt("paymentState") == "unknown") { "二维码不能推定款项状态" }
        value.number("serverNowMs")
    }
    /**
     * The nested source must repeat the ids the caller asked about; a mismatch means the image or
     * message changed in between.
     */
    private fun JSONObject.source(cid: Long, mid: Long, version: Long): NativeQrSource {
        val source = optJSONObject("source") ?: error("二维码响应缺少来源")
        return NativeQrSource(source.number("conversationId"),
            source.number("messageId"), source.number("version"), source.text("imageSha256", 64)).also {
            require(it.conversationId == cid && it.messageId == mid && it.version == version &&
                digest.matches(it.imageSha256)) { "二维码来源已经变化" }
        }
    }
    fun inspection(value: JSONObject, cid: Long, mid: Long, version: Long): NativeQrInspection {
        require(cid > 0 && mid > 0 && version > 0)
        safety(value); val source = value.source(cid, mid, version); val status = value.text("status", 32)
        return NativeQrInspection(source, status, choices(value, status))
    }
    /**
     * Candidates are capped at eight, and each must carry exactly the three string fields read
     * below.
     */
    internal fun choices(value: JSONObject, status: String): List<NativeQrChoice> {
        val arr = value.optJSONArray("items") ?: error("二维码响应缺少候选")
        require(arr.length() <= 8) { "二维码候选过多" }
        val items = (0 until arr.length()).map {
            val item = arr.getJSONObject(it)
            val choice = NativeQrChoice(
                item.text("choiceId", 64), item.text("kind", 32), item.text("displayLabel", 120))
            // This key-set check runs after the fields are read, so a missing field fails inside
            // text first and an extra key fails here.
            require(item.keys().asSequence().toSet() ==
                setOf("choiceId","kind","displayLabel")) { "二维码候选字段无效" }
            require(digest.matches(choice.choiceId) && choice.kind in kinds) { "二维码候选无效" }
            choice
        }
        // Choice ids must be unique across the list, even when every other field differs.
        require(items.distinctBy { it.choiceId }.size == items.size) { "二维码候选重复" }
        // For example, "recognized" with one external_app item passes, "multiple_codes" with one
        // item fails, and any status outside these four fails.
        require(when(status){
            "no_code" -> items.isEmpty(); "recognized" -> items.size == 1 &&
                items[0].kind != "unsupported"
            "unsupported" -> items.size == 1 && items[0].kind == "unsupported"
            "multiple_codes" -> items.size in 2..8; else -> false}) { "二维码状态与候选不一致" }
        return items
    }
    fun inspectionBody(version: Long) = JSONObject().apply {
        require(version > 0); put("version", version)
    }
    /**
     * An "unsupported" choice can never be resolved, so it is refused before any request body is
     * built.
     */
    fun resolveBody(source: NativeQrSource, choice: NativeQrChoice) = JSONObject().apply {
        require(source.version > 0 && digest.matches(source.imageSha256) &&
            digest.matches(choice.choiceId) && choice.kind in kinds - "unsupported")
        put("version", source.version); put("imageSha256", source.imageSha256)
        put("choiceId", choice.choiceId)
    }
    fun resolution(value: JSONObject, expected: NativeQrSource, choice: NativeQrChoice): NativeQrResolution {
        safety(value)
        val source = value.source(expected.conversationId, expected.messageId, expected.version)
        // source() already matched the three ids; this compares the whole parsed source with
        // expected using NativeQrSource's equality.
        require(source == expected) { "原图摘要已经变化" }
        return NativeQrResolution(source, target(value, choice))
    }
    internal fun target(value: JSONObject, choice: NativeQrChoice): NativeQrTarget {
        val target = value.optJSONObject("target") ?: error("二维码响应缺少目标")
        val kind = target.text("kind", 32)
        val label = target.text("displayLabel", 120)
        // The resolved kind must equal the chosen kind, so the server cannot swap a card for a
        // URL.
        require(kind == choice.kind && kind in kinds - "unsupported") { "二维码目标类型已经变化" }
        if (kind == "internal_user" || kind == "internal_group") {
            return target.publicCard(kind, label)
        }
        if (kind == "internal_conversation") {
            // An internal conversation may carry url only as absent or JSON null, and it needs a
            // positive conversationId.
            require(!target.has("url") || target.isNull("url")) { "内部目标不得携带外部地址" }
            return NativeQrTarget(kind, target.number("conversationId"), null, label)
        }
        // Only external_app reaches this point, and it must carry a url and no conversationId.
        require(!target.has("conversationId") || target.isNull("conversationId")) {
            "外部目标不得携带会话标识"
        }
        val uri = target.text("url", 4096)
        require(allowedExternalUri(uri)) { "该二维码目标不能安全打开" }
        return NativeQrTarget(kind, null, uri, label)
    }
    /**
     * An absent key or JSON null gives null; any other value must be a positive integer.
     */
    private fun JSONObject.optionalId(key: String): Long? =
        if (!has(key) || isNull(key)) null else number(key)
    /**
     * The value must be an actual JSON Boolean, so a missing flag or a string "true" throws.
     */
    private fun JSONObject.flag(key: String): Boolean =
        opt(key) as? Boolean ?: throw IllegalArgumentException("卡片权限未确认")
    private fun JSONObject.publicNumber(key: String): String {
        // text already caps the length at 8; the regex also demands at least 5 characters, all
        // digits.
        val value = text(key, 8); require(Regex("[0-9]{5,8}").matches(value)) { "公开号格式无效" }
        return value
    }
    private fun JSONObject.publicCard(kind: String, label: String): NativeQrTarget {
        // Top-level keys may be any subset of these five, and url is always forbidden.
        require(keys().asSequence().toSet().all {
            it in setOf("kind","displayLabel","card","userId","conversationId") } && !has("url")) {
            "公开号卡片字段无效"
        }
        val card = optJSONObject("card") ?: error("公开号卡片缺失")
        val capabilities = card.optJSONObject("capabilities") ?: error("公开号卡片权限缺失")
        val conversationId = optionalId("conversationId")
        val canOpenConversation = capabilities.flag("canOpenConversation")
        // A conversationId is present exactly when canOpenConversation is true.
        require(canOpenConversation == (conversationId != null)) {
            "会话访问权限未确认"
        }
        if (kind == "internal_user") {
            require(card.keys().asSequence().toSet() == setOf("elvozoId","displayName",
                "relationship","requestDirection","capabilities")) { "用户卡片字段无效" }
            require(capabilities.keys().asSequence().toSet() ==
                setOf("canOpenConversation","canRequestFriend")) { "用户卡片字段无效" }
            val relationship = card.text("relationship", 20)
            val direction = card.text("requestDirection", 20)
            require(relationship in setOf("self","accepted","pending","not_friend") &&
                direction in setOf("none","incoming","outgoing"))
            // "pending" needs an incoming or outgoing direction; every other relationship needs
            // "none".
            require(if (relationship == "pending") direction != "none" else direction == "none") {
                "好友申请方向与状态不一致"
            }
            val canFriend = capabilities.flag("canRequestFriend")
            val userId = optionalId("userId")
            // For example, not_friend with canRequestFriend true needs a userId, and
            // canOpenConversation true is allowed only for accepted.
            require(canFriend == (userId != null) && (!canFriend || relationship == "not_friend") &&
                (!canOpenConversation || relationship == "accepted")) { "好友操作权限与状态不一致" }
            return NativeQrTarget(kind, conversationId, null, label,
                NativeQrUserCard(card.publicNumber("elvozoId"),
                    card.text("displayName", 255), relationship, direction, userId, conversationId,
                    canOpenConversation, canFriend))
        }
        // A group card must not carry userId, and its card and capability keys must match these
        // sets exactly.
        require(!has("userId") && card.keys().asSequence().toSet() ==
            setOf("groupNumber","title","joinStatus","requestId","capabilities")) { "群卡片字段无效" }
        require(capabilities.keys().asSequence().toSet() ==
            setOf("canOpenConversation","canApply")) { "群卡片字段无效" }
        val joinStatus = card.text("joinStatus", 20)
        require(joinStatus in setOf("member","pending","rejected","not_member"))
        val requestId = card.optionalId("requestId")
        val canApply = capabilities.flag("canApply")
        // Opening requires membership, and applying is allowed only for not_member or rejected.
        require(!canOpenConversation || joinStatus == "member")
        require(!canApply || joinStatus in setOf("not_member","rejected"))
        // pending and rejected need a requestId; the other states may carry one or not.
        require(joinStatus !in setOf("pending","rejected") || requestId != null) {
            "群申请记录未确认"
        }
        return NativeQrTarget(kind, conversationId, null, label,
            groupCard = NativeQrGroupCard(card.publicNumber("groupNumber"), card.text("title", 255),
                joinStatus, requestId, conversationId, canOpenConversation, canApply))
    }
    // Only WeChat pay links or plain https links on the two WeChat hosts are opened.
    fun allowedExternalUri(raw: String): Boolean {
        // Only printable ASCII from '!' to '~' is allowed, so a space or backslash anywhere fails.
        if (raw.isBlank() || raw.length > 4096 || raw.any { it !in '!'..'~' || it == '\\' }) return false
        // A wxp link of 8 to 512 allowed characters passes here without URI parsing.
        if (raw.matches(Regex("wxp://[A-Za-z0-9_-]{8,512}"))) return true
        return try {
            val parsed = URI(raw)
            // An opaque or hostless URI has a null host, so lowercase throws and the catch returns
            // false.
            val sanctioned = parsed.host.lowercase() in setOf("wx.tenpay.com", "u.wechat.com")
            sanctioned && parsed.scheme == "https" && parsed.rawUserInfo == null &&
                parsed.rawFragment == null && parsed.port in setOf(-1, 443) &&
                parsed.rawAuthority.lowercase() in setOf(
                    parsed.host.lowercase(), "${parsed.host.lowercase()}:443") &&
                safeComponent(parsed.rawPath.orEmpty()) &&
                safeComponent(parsed.rawQuery.orEmpty())
        } catch (e: Exception) {
            false
        }
    }
    // Decodes up to three times, then rejects control chars, leftover escapes, nested schemes and dot segments.
    private fun safeComponent(input: String): Boolean {
        var value = input
        try {
            // return@repeat only ends the current pass, and decoding an unchanged value again
            // changes nothing. URLDecoder turns '+' into a space, which the check below rejects.
            repeat(3) {
                val decoded = URLDecoder.decode(value, "UTF-8")
                if (decoded == value) return@repeat
                value = decoded
            }
        } catch (e: IllegalArgumentException) {
            return false
        }
        // A '%' left after three passes fails. So does anything shaped like a scheme ("x:") or
        // "//", and any "." or ".." path segment.
        return value.none { it.code <= 32 || it.code == 127 || it == '\\' } && '%' !in value &&
            !value.contains(Regex("""(?i)(?:[a-z][a-z0-9+.-]*:|//)""")) &&
            !Regex("""(?:^|/)\.\.?(?:/|$)""").containsMatchIn(value)
    }
}
