/*
 * Ties a locally queued emoji send to the login that created it, then later decides whether that
 * login still matches, may resend, and which outbox files belong to it. bind builds an Owner from
 * the current login and stores a SHA-256 hex digest in place of the credential. requireValid
 * rejects malformed Owners before matches and ownedFiles use them. confirmed compares the receipt
 * taken at send time with the current one to see whether the server has assigned an id.
 */
package com.elvozo.app.chat.data

import java.io.File
import java.security.MessageDigest
import java.util.UUID

object NativeEmojiDeliveryData {
    const val META_KEY = "_local_emoji_delivery"
    /**
     * Generated once per process, so an Owner bound in an earlier process never carries the
     * current value.
     */
    val processId: String = UUID.randomUUID().toString()

    data class Owner(
        val userId: Long,
        val identityId: Long,
        val credentialHash: String,
        val loginRevision: Long,
        val processId: String
    )

    data class Receipt(
        val localId: Long,
        val conversationId: Long,
        val clientMessageId: String,
        val senderId: Long,
        val serverId: Long?
    )

    /**
     * Origin's serverId is never compared. For example, origin serverId null and current serverId
     * 42 with the same four ids gives true.
     */
    fun confirmed(origin: Receipt, current: Receipt?): Boolean =
        origin.localId > 0 &&
            origin.conversationId > 0 &&
            origin.clientMessageId.isNotBlank() &&
            current != null &&
            current.serverId != null &&
            current.serverId > 0 &&
            current.localId == origin.localId &&
            current.conversationId == origin.conversationId &&
            current.clientMessageId == origin.clientMessageId &&
            current.senderId == origin.senderId

    fun bind(
        userId: Long,
        identityId: Long,
        credential: String?,
        loginRevision: Long,
        processId: String = this.processId
    ): Owner {
        // userId must be positive, while identityId and loginRevision may be zero. On failure,
        // require throws IllegalArgumentException with this message.
        require(userId > 0 && identityId >= 0L && !credential.isNullOrBlank() &&
            loginRevision >= 0L && processId.isNotBlank()) { "登录身份无效，请重新发送表情" }
        return Owner(
            userId = userId,
            identityId = identityId,
            credentialHash = hash(credential),
            loginRevision = loginRevision,
            processId = processId
        )
    }

    fun requireValid(owner: Owner) {
        // Only 64 lowercase hex characters pass, which is exactly what hash produces. An uppercase
        // digest fails.
        require(owner.userId > 0 && owner.identityId >= 0 &&
            owner.loginRevision >= 0 && owner.processId.isNotBlank() &&
            owner.credentialHash.matches(Regex("[0-9a-f]{64}"))) {
            "表情发送身份记录无效，请重新添加表情"
        }
    }

    fun matches(
        owner: Owner,
        userId: Long,
        identityId: Long,
        credential: String?,
        loginRevision: Long,
        processId: String = this.processId
    ): Boolean {
        requireValid(owner)
        return userId == owner.userId && identityId == owner.identityId &&
            !credential.isNullOrBlank() && hash(credential) == owner.credentialHash &&
            (owner.processId != processId || owner.loginRevision == loginRevision)
    }

    /**
     * Skips requireValid and ignores credential, revision and process.
     */
    fun mayResend(owner: Owner, userId: Long, identityId: Long): Boolean {
        return owner.userId == userId && owner.identityId == identityId
    }

    fun ownedFiles(filesDir: File, path: String?, owner: Owner): Pair<File, File>? {
        requireValid(owner)
        if (path.isNullOrBlank()) return null
        val root = filesDir.canonicalFile
        val outbox = File(root, "chat-emoji-outbox/${owner.userId}_${owner.identityId}").canonicalFile
        // Canonical paths resolve ".." and symlinks, so the outbox must sit exactly two levels
        // below filesDir.
        if (outbox.parentFile?.parentFile != root) return null
        val original = File(path).canonicalFile
        // The original must lie directly in the outbox and be named as a lowercase UUID with one
        // of four extensions. A name like "abc.gif" returns null.
        if (original.parentFile != outbox ||
            !original.name.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.(gif|png|jpg|webp)"))) {
            return null
        }
        // "x.gif" yields "x.thumb.jpg". Neither file has to exist for this check.
        val thumbnail = File(outbox, "${original.nameWithoutExtension}.thumb.jpg").canonicalFile
        if (thumbnail.parentFile != outbox) return null
        return original to thumbnail
    }

    private fun hash(credential: String): String =
        MessageDigest.getInstance("SHA-256").digest(credential.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
