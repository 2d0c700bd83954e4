/*
 * Binds a signed-in user to video drafts by hashing their credential, and later checks whether a
 * stored owner or conversation selection still fits the current session. Drafts live in an outbox
 * folder per user and identity, under random UUID names. ownedFile accepts a path only if it
 * resolves directly inside that folder with that name shape. copyOriginal streams a source into a
 * draft under size limits, and the hash helpers return lowercase hex SHA-256.
 */
package com.elvozo.app.chat.data

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

object NativeChatVideoData {
    const val META_KEY = "_local_video_delivery"
    const val CALL_TIMEOUT_SECONDS = 180L
    const val READ_TIMEOUT_SECONDS = 150L
    /**
     * Random for each process, so an owner restored after a restart carries another process value,
     * and matches skips its revision check.
     */
    private val processId = UUID.randomUUID().toString()
    data class Owner(val userId: Long, val identityId: Long, val credentialHash: String, val revision: Long, val process: String)
    data class Selection(val owner: Owner, val conversationId: Long, val generation: Long)
    /**
     * Throws unless userId is positive, identityId is zero or more and the credential is
     * non-blank; only the credential's SHA-256 hex is kept.
     */
    fun bind(userId: Long, identityId: Long, credential: String?, revision: Long) =
        Owner(userId, identityId, hash((credential?.takeIf { userId > 0 && identityId >= 0 && it.isNotBlank() } ?: throw IllegalArgumentException("请先登录再发送视频")).toByteArray(Charsets.UTF_8)), revision, processId)
    fun requireValid(owner: Owner) = require(owner.userId > 0 && owner.identityId >= 0 && owner.credentialHash.matches(Regex("[a-f0-9]{64}")) && owner.process.isNotBlank())
    /**
     * Ignores credential and revision, so the same user and identity may resend a draft after
     * signing in again.
     */
    fun mayResend(owner: Owner, userId: Long, identityId: Long) = owner.userId == userId && owner.identityId == identityId
    // The revision can only be compared for owners bound in this process.
    fun matches(owner: Owner, userId: Long, identityId: Long, credential: String?, revision: Long): Boolean {
        return mayResend(owner, userId, identityId) &&
            owner.credentialHash == hash((credential?.takeIf { it.isNotBlank() } ?: return false).toByteArray(Charsets.UTF_8)) &&
            (owner.process != processId || owner.revision == revision)
    }
    fun current(
        selection: Selection,
        userId: Long,
        identityId: Long,
        credential: String?,
        revision: Long,
        conversationId: Long,
        generation: Long,
    ) = selection.conversationId == conversationId && selection.generation == generation &&
        matches(selection.owner, userId, identityId, credential, revision)
    fun mime(name: String) = if (name.endsWith(".webm", true)) "video/webm" else "video/mp4"
    fun newFile(filesDir: File, owner: Owner, name: String): File {
        requireValid(owner)
        val directory = File(filesDir, "chat-video-outbox/${owner.userId}_${owner.identityId}")
        if (!directory.isDirectory && !directory.mkdirs()) error("无法保存视频草稿")
        val extension = if (mime(name) == "video/webm") "webm" else "mp4"
        return File(directory, "${UUID.randomUUID()}.$extension")
    }
    fun ownedFile(filesDir: File, path: String?, owner: Owner): File? {
        requireValid(owner)
        val file = path?.let(::File)?.canonicalFile ?: return null
        val directory = File(filesDir, "chat-video-outbox/${owner.userId}_${owner.identityId}").canonicalFile
        // canonicalFile resolves ".." first, so outbox/1_0/../2_0/x.mp4 is refused because its
        // parent is not the owner's folder.
        return file.takeIf { it.parentFile == directory && it.name.matches(Regex("[a-f0-9-]{36}\\.(mp4|webm)")) }
    }
    fun copyOriginal(input: InputStream, output: OutputStream): Long {
        var copied = 0L
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            // At end of stream, zero bytes copied is an error; otherwise the total is returned.
            if (read < 0) return if (copied <= 0L) throw IllegalArgumentException("视频文件为空，尚未发送") else copied
            copied += read
            // Checked before writing, so an input of 100 MiB plus one byte throws with at most 100
            // MiB written, and the partial output stays with the caller.
            if (copied > 100L * 1024L * 1024L) throw IllegalArgumentException("视频不能超过100MB，尚未发送")
            output.write(buffer, 0, read)
        }
    }
    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun fileHash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
