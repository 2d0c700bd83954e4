/*
 * Keeps one account and identity's custom emoji library in step with a server endpoint. Every call
 * goes through request, which returns a JSON object only if the login scope still holds and the
 * reply names the same account and identity. list, add, remove and order parse that reply into a
 * Manifest of revision and ordered hashes, while content downloads one emoji and checks it.
 */
package com.elvozo.app.chat.media

import android.content.Context
import android.util.Base64
import com.elvozo.app.nativeapp.NativeApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class CustomEmojiCloud(
    ctx: Context,
    private val scope: CustomEmojiStore.Scope,
) {
    private val api = NativeApiClient(ctx, owner = scope.auth, operatingIdentityId = scope.identityId)

    data class Manifest(val revision: Long, val hashes: List<String>)

    private suspend fun request(
        suffix: String = "",
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject {
        // The scope is checked both before and after the await, so a login change during the call
        // discards the reply instead of returning another scope's data.
        if (!CustomEmojiStore.isCurrent(scope)) throw IllegalStateException("登录状态已变化")
        val value = api.request("$PATH$suffix", method, body).json
        // Accepts either a reply with a "data" object inside or the bare object itself.
        val data = (value as? JSONObject)?.optJSONObject("data")
            ?: value as? JSONObject
            ?: throw IllegalStateException("表情库响应无效")
        if (!CustomEmojiStore.isCurrent(scope)) throw IllegalStateException("登录状态已变化")
        // The response must belong to the account and identity this client was created for.
        require(data.getLong("accountId") == scope.auth.userId) { "表情库身份不匹配" }
        require(data.getLong("identityId") == scope.identityId) { "表情库身份不匹配" }
        return data
    }

    private fun manifest(value: JSONObject): Manifest {
        val items = value.getJSONArray("items")
        require(items.length() <= 200) { "表情数量无效" }
        val hashes = (0 until items.length()).map { index ->
            items.getJSONObject(index).getString("sha256")
        }
        // Each hash must be exactly 64 lowercase hex characters and unique; one bad or repeated
        // entry rejects the whole manifest.
        require(hashes.all { it.matches(Regex("[0-9a-f]{64}")) } && hashes.toSet().size == hashes.size) {
            "表情编号无效"
        }
        return Manifest(value.getLong("revision"), hashes)
    }

    suspend fun list(): Manifest = manifest(request())

    suspend fun add(file: File): Manifest =
        manifest(request(method = "POST", body = JSONObject().put(
            "base64",
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP),
        )))

    suspend fun remove(hash: String): Manifest = manifest(request("/$hash", "DELETE"))

    /**
     * Sends the revision the caller holds together with the complete new order of hashes.
     */
    suspend fun order(revision: Long, hashes: List<String>): Manifest = manifest(request(
        "/order",
        "PUT",
        JSONObject()
            .put("revision", revision)
            .put("hashes", JSONArray(hashes)),
    ))

    suspend fun content(hash: String): ByteArray {
        val data = request("/$hash")
        require(data.getString("sha256") == hash) { "表情编号不匹配" }
        val bytes = Base64.decode(data.getString("base64"), Base64.DEFAULT)
        // Content must be non-empty, at most 8 MiB, and match its SHA-256 name.
        require(bytes.size in 1..8388608 && digest(bytes) == hash) {
            "表情内容校验失败"
        }
        return bytes
    }

    companion object {
        const val PATH = "/api/business/social/custom-emojis"
        /**
         * For example, "emoji_ab12.png" gives "ab12"; a name without the prefix keeps only its
         * part before the first dot.
         */
        fun hash(file: File): String = file.name.removePrefix("emoji_").substringBefore('.')
        /**
         * Masking with 0xff turns a signed byte such as -1 into "ff", so the result is lowercase
         * hex in the same form manifest accepts.
         */
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
