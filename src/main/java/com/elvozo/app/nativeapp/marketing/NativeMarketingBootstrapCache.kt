/*
 * Stores one JSON payload per user and server origin under the app's files directory, wrapped in
 * an envelope that records protocol, account, origin and save time. read returns the payload only
 * when every envelope field matches and the entry is at most seven days old, and any failure
 * yields null. write builds the envelope into a temporary file and renames it into place,
 * swallowing every error. The Context overloads only resolve the root directory for the File-based
 * ones.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

internal object NativeMarketingBootstrapCache {
    private const val PROTOCOL = 1
    private const val DIRECTORY = "marketing-bootstrap"
    private const val MAX_BYTES = 8L * 1024 * 1024
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    fun read(context: Context, userId: Long, origin: String): JSONObject? =
        read(File(context.filesDir, DIRECTORY), userId, origin)

    fun write(context: Context, userId: Long, origin: String, payload: JSONObject) {
        write(File(context.filesDir, DIRECTORY), userId, origin, payload)
    }

    fun clear(context: Context, userId: Long, origin: String) {
        runCatching { file(File(context.filesDir, DIRECTORY), userId, origin).delete() }
    }

    internal fun read(root: File, userId: Long, origin: String): JSONObject? = runCatching {
        val file = file(root, userId, origin)
        // Missing, empty or larger-than-8-MiB files are skipped before any parsing.
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_BYTES) return@runCatching null
        val envelope = JSONObject(file.readText())
        require(envelope.optInt("protocol") == PROTOCOL) { "缓存协议不匹配" }
        require(envelope.optLong("userId") == userId) { "缓存账号不匹配" }
        require(envelope.optString("origin") == origin) { "缓存服务地址不匹配" }
        val age = System.currentTimeMillis() - envelope.optLong("savedAt")
        // A savedAt later than now gives a negative age, so it is rejected as well, for example
        // after the clock is set back.
        require(age in 0..MAX_AGE_MS) { "缓存已过期" }
        envelope.getJSONObject("payload")
    }.getOrNull()

    internal fun write(root: File, userId: Long, origin: String, payload: JSONObject) {
        runCatching {
            val file = file(root, userId, origin)
            file.parentFile?.mkdirs()
            val temporary = File(file.parentFile, "${file.name}.tmp")
            val body = JSONObject()
                .put("protocol", PROTOCOL)
                .put("userId", userId)
                .put("origin", origin)
                .put("savedAt", System.currentTimeMillis())
                .put("payload", payload)
                .toString()
            temporary.writeText(body)
            // If the first rename fails, the old file is deleted and the rename is retried once; a
            // second failure throws inside runCatching and is dropped, leaving the .tmp file
            // behind.
            if (!temporary.renameTo(file)) {
                file.delete()
                check(temporary.renameTo(file)) { "缓存写入失败" }
            }
        }
    }

    private fun file(root: File, userId: Long, origin: String) =
        File(root, "$userId-${originHash(origin)}.json")

    private fun originHash(origin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(origin.encodeToByteArray())
        // Only the first 8 digest bytes are kept, which gives 16 lowercase hex characters in the
        // file name.
        return bytes.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
