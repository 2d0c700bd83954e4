/*
 * Wraps the messaging-domain HTTP endpoints for one session, bound to a Context, an acting
 * identity and the operator who opened it. The attachment methods run synchronously on the two
 * injected OkHttp clients and refuse to run once the stored login user differs from operatorId.
 * The suspend endpoints go through call and reshape its JSON into arrays, objects or UI parse
 * results. The identity header is added only when identityId is positive and the path passes
 * OperatingIdentity.socialPath.
 */
package com.elvozo.app.chat.net

import android.content.Context
import com.elvozo.app.chat.ui.GroupApplicationCapabilities
import com.elvozo.app.chat.ui.NativeDirectoryGroup
import com.elvozo.app.chat.ui.NativeGroupApplicationData
import com.elvozo.app.chat.ui.NativeGroupDirectoryData
import com.elvozo.app.chat.ui.NativePlatformAccess
import java.net.URI
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 消息域 HTTP 客户端。
 * suspend 函数须在协程中调用。
 */
class ChatApi(
    private val ctx: Context,
    private val identityId: Long = 0L,
    private val operatorId: Long = 0L,
    private val downloadClient: OkHttpClient,
    private val signedUrlClient: OkHttpClient,
) {

/** 下载附件；相对路径先补全为完整地址。 */
fun download(attachmentUrl: String): Response {
    // 登录账号已更换时拒绝以旧身份下载。
    if (identityId > 0L && operatorId != AuthStore.userId()) {
        // The check applies only when identityId is positive, so with the default 0 a download
        // proceeds whoever is logged in.
        throw ChatApiException("FORBIDDEN", 403, "登录账号已更换，请重新进入身份")
    }
    // Any string starting with "http", including "https", is used as given, while "/files/a.png"
    // goes through full first.
    val url = if (attachmentUrl.startsWith("http")) attachmentUrl else full(attachmentUrl)
    val req = Request.Builder().url(url)
    // 仅同源的社交路径带上当前身份。
    if (url.startsWith(ServerConfig.origin(ctx) + "/") && identityId > 0L) {
        val path = URI(url).path
        if (OperatingIdentity.socialPath(path)) req.header("X-Elvozo-Identity", identityId.toString())
    }
    // The Response is returned open, so the caller must close it.
    return downloadClient.newCall(req.build()).execute()
}

/**
 * Returns the redirect target of the attachment endpoint, or null when the server answers 2xx
 * without redirecting. The Location is read only if signedUrlClient returns the 3xx itself instead
 * of following it.
 */
fun signedAttachmentUrl(messageId: Long, cover: Boolean = false): String? {
    if (messageId <= 0L) throw IllegalArgumentException("消息号无效")
    if (identityId > 0L && operatorId != AuthStore.userId()) {
        throw ChatApiException("FORBIDDEN", 403, "登录账号已更换，请重新进入身份")
    }
    val path = "/api/business/messages/$messageId/attachment" + if (cover) "?variant=cover" else ""
    val req = Request.Builder().url(full(path))
    if (identityId > 0L && OperatingIdentity.socialPath(path)) {
        req.header("X-Elvozo-Identity", identityId.toString())
    }
    signedUrlClient.newCall(req.build()).execute().use { response ->
        if (!response.isRedirect) {
            // A redirect skips this branch, while any other non-2xx code, such as 404, becomes
            // MEDIA_URL_FAILED carrying that code.
            if (!response.isSuccessful) {
                throw ChatApiException("MEDIA_URL_FAILED", response.code, "视频地址获取失败（${response.code}）")
            }
            return null
        }
        // 跳转目标按请求地址解析为绝对地址。
        val location = response.header("Location")
            ?.takeIf { it.isNotBlank() }
            ?: throw ChatApiException("MEDIA_URL_FAILED", response.code, "视频地址响应缺少跳转地址")
        // A relative Location such as "/m/1.mp4" is resolved against the request URL, and resolve
        // gives null when it cannot parse the result.
        return response.request.url.resolve(location)?.toString()
            ?: throw ChatApiException("MEDIA_URL_FAILED", response.code, "视频地址无效")
    }
}

/**
 * A non-object reply becomes an empty object, so callers see missing fields rather than a cast
 * failure.
 */
private fun obj(d: Any?): JSONObject = d as? JSONObject ?: JSONObject()

/** GET /api/business/conversations */
suspend fun getConversations(): JSONArray {
    val d = call("/api/business/conversations")
    if (d is JSONArray) return d
    // Both a bare array and a wrapper {"conversations": [...]} are accepted.
    if (d is JSONObject) return d.optJSONArray("conversations")
        ?: throw IllegalStateException("会话列表响应缺少 conversations")
    throw IllegalStateException("会话列表响应格式错误")
}

/** GET /api/lottery/latest */
suspend fun getLatestDraws(): JSONObject = obj(call("/api/lottery/latest"))

/** GET /api/business/me：独立确认当前授权仍对应原登录身份。 */
suspend fun refreshCurrentUserVersion(): AuthStore.WriteResult? = try {
    // The snapshot is read once, so the token, user id, name and revision all describe the same
    // login.
    val snapshot = AuthStore.snapshot()
    val token = snapshot.token?.takeIf(String::isNotBlank)
    if (token == null) {
        null
    } else {
        // 请求绑定登录快照，保存时再按身份版本校验。
        val response = call("/api/business/me", snapshot = snapshot)
        // Accepts either {"user": {...}} or the user object at the top level.
        val user = (response as? JSONObject)
            ?.let { wrapper -> wrapper.optJSONObject("user") ?: wrapper }
            ?: throw ChatApiException("INVALID_RESPONSE", 200, "当前账号身份响应格式错误")
        // 响应中的用户 id 须与登录快照一致。
        val confirmedUserId = user.optLong("id").takeIf { it > 0L && it == snapshot.userId }
            ?: throw ChatApiException("IDENTITY_CHANGED", 403, "登录账号已改变，请重新进入聊天")
        // The first non-blank name wins, and the literal "null" is skipped. With no usable name it
        // falls back to the snapshot name, or "" if that is null.
        val displayName = sequenceOf("displayName", "username", "userName")
            .map { user.optString(it).trim() }
            .firstOrNull { it.isNotBlank() && it != "null" } ?: snapshot.userName.orEmpty()
        val lotteryVersion = when {
            user.has("lotteryVersion") -> user.optString("lotteryVersion", "unknown")
            user.has("lottery_version") -> user.optString("lottery_version", "unknown")
            // 两个字段都缺失时保留登录快照中的版本。
            else -> snapshot.lotteryVersion
        }
        // The snapshot's identityRevision goes with the save, tying the write to the login this
        // request was made under.
        AuthStore.saveIfCurrent(
            ctx = ctx, bearerToken = token, userId = confirmedUserId,
            userName = displayName, lotteryVersion = lotteryVersion,
            expectedIdentityRevision = snapshot.identityRevision,
        )
    }
} catch (thrown: Throwable) {
    throw rethrow(thrown)
}

/** GET /api/business/account/account-center，解析为平台入口。 */
suspend fun platformAccess(): NativePlatformAccess =
    NativePlatformAccess.parseAccountCenter(obj(call("/api/business/account/account-center")))

/** 查询群号 — GET /api/business/group-directory/:groupNumber。 */
suspend fun groupDirectory(number: String): NativeDirectoryGroup {
    val groupNumber = NativeGroupDirectoryData.number(number)
    val body = call("/api/business/group-directory/$groupNumber") as? JSONObject
        ?: throw IllegalArgumentException("群号查询响应格式错误")
    return NativeGroupDirectoryData.lookup(body, groupNumber)
}

/** 入群申请 — POST /api/business/group-directory/:groupNumber/join-requests。 */
suspend fun requestGroupDirectoryJoin(number: String): NativeDirectoryGroup {
    val groupNumber = NativeGroupDirectoryData.number(number)
    val body = call("/api/business/group-directory/$groupNumber/join-requests", "POST") as? JSONObject
        ?: throw IllegalArgumentException("入群申请结果未确认")
    return NativeGroupDirectoryData.joinResult(body, groupNumber)
}

/**
 * Unlike obj, a non-object reply here throws instead of becoming an empty object.
 */
private fun applicationObject(value: Any?): JSONObject =
    value as? JSONObject ?: throw IllegalArgumentException("建群申请响应格式错误")

/** GET /api/business/group-applications/capabilities */
suspend fun groupApplicationCapabilities(): GroupApplicationCapabilities =
    NativeGroupApplicationData.capabilities(
        applicationObject(call("/api/business/group-applications/capabilities")),
    )

}
