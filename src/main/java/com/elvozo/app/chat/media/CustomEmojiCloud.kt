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
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

class CustomEmojiCloud(
    ctx: Context,
    private val scope: CustomEmojiStore.Scope,
) {
    private val api = NativeApiClient(ctx, owner = scope.auth, operatingIdentityId = scope.identityId)

    /** The cloud's revision and ordered hashes; order is the local file names in that order (after sync). */
    data class Manifest(val revision: Long, val hashes: List<String>, val order: List<String> = emptyList())

    /** One emoji of the local collection as the sync sees it. */
    data class Local(val name: String, val mime: String, val file: File)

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

        /** Reads at most the emoji size limit from [input] and closes it; longer or empty input throws. */
        fun collectBounded(input: InputStream): ByteArray = input.use {
            ByteArrayOutputStream().also { out -> CustomEmojiData.copyBounded(it, out, 8L * 1024 * 1024) }.toByteArray()
        }

        /** Bytes the cloud has confirmed under their hash. */
        class Media(val sha256: String, val bytes: ByteArray)

        /** Uploads [bytes] to the library; they come back once the cloud lists their hash. */
        suspend fun upload(cloud: CustomEmojiCloud, bytes: ByteArray): Media {
            val hash = digest(bytes)
            val manifest = cloud.manifest(cloud.request(method = "POST", body = JSONObject().put(
                "base64", Base64.encodeToString(bytes, Base64.NO_WRAP),
            )))
            check(hash in manifest.hashes) { "表情上传未确认，请重试" }
            return Media(hash, bytes)
        }

        /** Writes the confirmed [media] to [target] once its content still matches its hash. */
        fun materializeVerified(target: File, cloud: CustomEmojiCloud, media: Media) {
            check(cloud.scope.auth.userId > 0 && digest(media.bytes) == media.sha256) { "表情内容校验失败" }
            target.writeBytes(media.bytes)
        }

        /**
         * Brings the local collection in line with the cloud's: each cloud emoji missing here (by
         * content) is downloaded and handed to [store] under the name "emoji_<hash>.<ext>". The
         * manifest comes back with the local names in the cloud's order.
         */
        suspend fun sync(
            cloud: CustomEmojiCloud,
            load: () -> List<Local>,
            store: (String, ByteArray) -> Unit,
        ): Manifest {
            val remote = cloud.list()
            val local = load().associateBy { digest(it.file.readBytes()) }
            val names = remote.hashes.map { hash ->
                local[hash]?.name ?: run {
                    val bytes = cloud.content(hash)
                    val format = CustomEmojiData.format(bytes.copyOf(minOf(12, bytes.size))) ?: error("表情格式无效")
                    "emoji_$hash.${format.extension}".also { store(it, bytes) }
                }
            }
            return remote.copy(order = names)
        }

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
