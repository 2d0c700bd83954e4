/*
 * SERVER REPLACEMENT: sign-in and account basics, as the app's AuthApiClient, ChatApi (/me,
 * account/preferences), AppTheme and NativeAppUpdateActivity call them: password login (phone or
 * username), SMS codes (register, recover, bind, change_phone), password recovery, registration with
 * consents and a referral link or store invite code, referral-link preview, WeChat/QQ app login
 * (only credentials this server issued in their place are known) with phone binding, /me, account
 * preferences, and the published app release with its APK.
 */
package com.elvozo.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

private const val API = "/api/business"
private val PURPOSES = setOf("register", "recover", "bind", "change_phone")
private val SOUNDS = setOf("default", "soft", "bell", "clear", "double", "urgent", "strong", "none")
private val LOTTERY_VERSIONS = setOf("welfare", "sports", "dual")

fun ElvozoServer.installAuthRoutes() {
    route("POST", "$API/login") { call ->
        val login = call.body.optString("username").trim()
        val password = call.body.optString("password")
        if (login.isEmpty() || password.isEmpty()) fail(400, "VALIDATION_ERROR", "请输入账号和密码")
        val user = state.userByLogin(login)?.takeIf { it.identityKind == "real" && it.status != "deleted" }
            ?: fail(401, "INVALID_CREDENTIALS", "账号或密码错误")
        if (!user.hasPassword) fail(400, "PASSWORD_NOT_SET", "该账号尚未设置密码，请用短信验证码重置密码")
        if (!state.checkPassword(user, password)) fail(401, "INVALID_CREDENTIALS", "账号或密码错误")
        call.session(user)
    }

    route("POST", "$API/auth/sms/request") { call ->
        val phone = call.phone()
        val purpose = call.body.optString("purpose")
        if (purpose !in PURPOSES) fail(400, "INVALID_PURPOSE", "验证码用途无效")
        val registered = state.userByPhone(phone) != null
        if (purpose == "register" && registered) fail(409, "PHONE_REGISTERED", "该手机号已注册，请直接登录或找回密码")
        if (purpose == "change_phone" && registered) fail(409, "PHONE_REGISTERED", "该手机号已被其他账号使用")
        if (purpose == "recover" && !registered) fail(404, "PHONE_NOT_REGISTERED", "该手机号尚未注册")
        val code = state.issueSmsCode(phone, purpose)
        call.ok(JSONObject().put("phone", phone).put("purpose", purpose)
            .put("expiresInSeconds", (code.expiresAt - state.now()) / 1000)
            .put("developmentCode", code.code))
    }

    route("POST", "$API/auth/password/recover") { call ->
        val phone = call.phone()
        val code = call.smsCode()
        val password = call.body.optString("password")
        if (password.length < 8) fail(400, "WEAK_PASSWORD", "新密码至少8位")
        val user = state.userByPhone(phone)?.takeIf { it.status != "deleted" }
            ?: fail(404, "PHONE_NOT_REGISTERED", "该手机号尚未注册")
        state.consumeSmsCode(phone, "recover", code)
        state.setPassword(user, password)
        state.revokeSessions(user.id, "UNAUTHORIZED", "密码已重置，请重新登录")
        call.session(user)
    }

    route("POST", "$API/auth/register") { call ->
        val body = call.body
        val phone = call.phone()
        val name = body.optString("displayName").trim()
        if (name.length !in 2..32) fail(400, "INVALID_DISPLAY_NAME", "聊天昵称需为2-32个字符")
        val code = call.smsCode()
        val password = body.optString("password")
        if (password.isNotEmpty() && password.length < 8) fail(400, "WEAK_PASSWORD", "密码至少8位")
        call.requireConsent()
        if (state.userByPhone(phone) != null) fail(409, "PHONE_REGISTERED", "该手机号已注册，请直接登录或找回密码")
        val source = call.source(body.optString("referralToken").trim())
        state.consumeSmsCode(phone, "register", code)
        val version = body.optString("lotteryVersion").trim().lowercase().takeIf { it in LOTTERY_VERSIONS } ?: "dual"
        val user = state.createUser(phone, password, name, lotteryVersion = version)
        user.consents.put("ageConfirmed", true).put("termsAccepted", true)
            .put("analyticsConsent", body.optBoolean("analyticsConsent"))
            .put("personalizationConsent", body.optBoolean("personalizationConsent"))
        source.applyTo(state, user, newAccount = true)
        call.session(user)
    }

    route("GET", "$API/public/referral-links/{token}") { call ->
        val link = state.referralLinks[call.param("token")]
        val valid = link != null && state.validReferralLink(link.token) != null
        val data = JSONObject().put("valid", valid)
        if (link != null && valid) data.put("serviceKind", link.serviceKind).put("serviceName", link.serviceName)
            .put("storeId", link.storeId ?: JSONObject.NULL)
        else data.put("reason", if (link == null) "not_found" else "expired")
        call.ok(data)
    }

    route("POST", "$API/auth/oauth/{provider}/app-login") { call ->
        val provider = call.param("provider")
        val providerName = when (provider) { "wechat" -> "微信"; "qq" -> "QQ"; else -> fail(404, "NOT_FOUND", "接口不存在") }
        val credential = call.body.optString(if (provider == "wechat") "code" else "accessToken").trim()
        val grant = state.oauthCredentials.remove("$provider:$credential")
            ?: fail(401, "OAUTH_INVALID", "${providerName}授权无效或已过期，请重新授权")
        val linked = state.socialLinks["$provider:${grant.openId}"]?.let { state.user(it) }?.takeIf { it.status != "deleted" }
        if (linked != null) {
            call.session(linked, JSONObject().put("status", "login"))
        } else {
            val ticket = SocialTicket(
                state.randomHex(24), provider, grant.openId, grant.nickname,
                call.body.optString("referralToken").trim().ifEmpty { null },
                state.now() + ServerState.SMS_VALIDITY_MS,
            )
            state.socialTickets[ticket.ticket] = ticket
            call.ok(JSONObject().put("status", "phone-required").put("ticket", ticket.ticket)
                .put("provider", provider).put("nickname", grant.nickname)
                .put("expiresInSeconds", ServerState.SMS_VALIDITY_MS / 1000))
        }
    }

    route("POST", "$API/auth/oauth/phone/complete") { call ->
        val ticket = state.socialTickets[call.body.optString("ticket")]?.takeIf { it.expiresAt > state.now() }
            ?: fail(400, "SOCIAL_TICKET_EXPIRED", "快捷登录票据已失效，请重新授权")
        val phone = call.phone()
        val code = call.smsCode()
        call.requireConsent()
        val existing = state.userByPhone(phone)?.takeIf { it.status != "deleted" }
        if (existing != null && state.socialLinks.any { it.key.startsWith("${ticket.provider}:") && it.value == existing.id }) {
            fail(409, "SOCIAL_ALREADY_BOUND", "该手机号已绑定其他${if (ticket.provider == "wechat") "微信" else "QQ"}账号")
        }
        val source = call.source(ticket.referralToken.orEmpty())
        state.consumeSmsCode(phone, "bind", code)
        val user = existing ?: state.createUser(
            phone, null,
            ticket.nickname.trim().takeIf { it.length in 2..32 }
                ?: ((if (ticket.provider == "wechat") "微信用户" else "QQ用户") + phone.takeLast(4)),
        ).also { user ->
            user.consents.put("ageConfirmed", true).put("termsAccepted", true)
                .put("analyticsConsent", call.body.optBoolean("analyticsConsent"))
                .put("personalizationConsent", call.body.optBoolean("personalizationConsent"))
        }
        state.socialLinks["${ticket.provider}:${ticket.openId}"] = user.id
        state.socialTickets.remove(ticket.ticket)
        source.applyTo(state, user, newAccount = existing == null)
        call.session(user)
    }

    route("GET", "$API/me") { call ->
        call.ok(JSONObject().put("user", state.userJson(call.requireUser())))
    }

    route("GET", "$API/account/preferences") { call ->
        call.ok(preferencesReply(call.requireUser()))
    }

    route("PATCH", "$API/account/preferences") { call ->
        val user = call.requireUser()
        val next = JSONObject(user.preferences.toString())
        call.body.optJSONObject("preferences")?.let { changes ->
            changes.keys().forEach { key ->
                val value = changes.get(key)
                if (key == "notifications" || value !is String && value !is Boolean && value !is Number) {
                    fail(400, "VALIDATION_ERROR", "偏好 $key 的取值无效")
                }
                next.put(key, value)
            }
        }
        call.body.optJSONObject("notifications")?.let { changes ->
            val notifications = next.optJSONObject("notifications") ?: JSONObject()
            if (changes.has("chatMuted")) notifications.put("chatMuted", changes.getBoolean("chatMuted"))
            if (changes.has("chatSound")) notifications.put("chatSound", changes.getString("chatSound")
                .takeIf { it in SOUNDS } ?: fail(400, "VALIDATION_ERROR", "提示音无效"))
            if (changes.has("chatSoundVolume")) notifications.put("chatSoundVolume", changes.getInt("chatSoundVolume")
                .takeIf { it in 0..100 } ?: fail(400, "VALIDATION_ERROR", "音量需在0-100之间"))
            next.put("notifications", notifications)
        }
        user.preferences = next
        call.ok(preferencesReply(user))
    }

    route("GET", "/app-release.json") { call ->
        val release = state.latestRelease() ?: fail(404, "NO_RELEASE", "暂无发布版本")
        call.json(JSONObject().put("schemaVersion", 1).put("versionCode", release.versionCode)
            .put("versionName", release.versionName).put("packageName", "com.elvozo.app")
            .put("apkPath", release.apkPath).put("sizeBytes", release.apk.size.toLong())
            .put("sha256", release.sha256).put("releaseNotes", release.notes))
            .setHeader("Cache-Control", "no-store")
    }

    route("GET", "/downloads/{file}") { call ->
        val release = state.releases.firstOrNull { it.fileName == call.param("file") }
            ?: fail(404, "NOT_FOUND", "安装包不存在")
        call.bytes(release.apk, "application/vnd.android.package-archive")
    }
}

/** A referral link or a store invite code that a registration or a phone binding came with. */
private class Source(val link: ReferralLink?, val store: Store?) {
    fun applyTo(state: ServerState, user: User, newAccount: Boolean) {
        if (link != null && newAccount) state.applyReferral(user, link)
        else if (link != null) {
            val linkStore = link.storeId?.let { state.stores[it] }
            if (linkStore != null) state.bindStore(user.id, linkStore)
            else if (link.ownerId != user.id) state.makeFriends(link.ownerId, user.id)
        }
        if (store != null) state.bindStore(user.id, store)
    }
}

private fun Call.source(referralToken: String): Source {
    val invite = body.optString("storeInviteCode").trim()
    if (referralToken.isNotEmpty() && invite.isNotEmpty()) fail(400, "REFERRAL_CONFLICT", "推广链接与门店邀请码不能同时使用")
    val link = referralToken.takeIf { it.isNotEmpty() }?.let {
        state.validReferralLink(it) ?: fail(400, "REFERRAL_INVALID", "推广链接无效或已过期，请移除推广来源后再试")
    }
    val store = invite.takeIf { it.isNotEmpty() }?.let {
        state.storeByInviteCode(it) ?: fail(400, "STORE_INVITE_INVALID", "门店邀请码无效，请核对后重试")
    }
    return Source(link, store)
}

private fun Call.phone(): String = body.optString("phone").trim().takeIf { it.matches(ServerState.PHONE) }
    ?: fail(400, "INVALID_PHONE", "请填写正确的11位手机号")

private fun Call.smsCode(): String = body.optString("code").trim().takeIf { it.matches(Regex("^[0-9]{6}$")) }
    ?: fail(400, "SMS_CODE_INVALID", "请填写6位验证码")

private fun Call.requireConsent() {
    if (!body.optBoolean("ageConfirmed") || !body.optBoolean("termsAccepted")) {
        fail(400, "CONSENT_REQUIRED", "请阅读并同意《彩枢汇用户协议》")
    }
}

/** `{token, user}` for a new session; a restricted account gets no session. */
private fun Call.session(user: User, data: JSONObject = JSONObject()): MockResponse {
    if (user.status == "restricted") fail(403, "ACCOUNT_RESTRICTED", "账号已被限制登录，可通过申诉入口处理")
    return ok(data.put("token", state.createSession(user)).put("user", state.userJson(user)))
}

private fun preferencesReply(user: User): JSONObject {
    val notifications = JSONObject().put("chatMuted", false).put("chatSound", "default").put("chatSoundVolume", 100)
    user.preferences.optJSONObject("notifications")?.let { saved -> saved.keys().forEach { notifications.put(it, saved.get(it)) } }
    val preferences = JSONObject(user.preferences.toString()).put("notifications", notifications)
    return JSONObject().put("preferences", preferences).put("notifications", notifications)
}
