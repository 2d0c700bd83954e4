/*
 * Builds hex SHA-256 identities for marketing cover caching: accountScope hashes origin with a
 * user or token scope, and cacheKey hashes that scope with variant and path, so changing any of
 * them yields a separate entry.
 */
package com.elvozo.app.nativeapp

import java.security.MessageDigest

/**
 * 营销封面请求和磁盘缓存的账号作用域与缓存键。
 *
 * origin、账号和路径都参与 cache identity。
 */
object NativeMarketingCoverCachePolicy {
    fun accountScope(
        origin: String,
        userId: Long,
        token: String?,
    ): String {
        val originScope = origin
        // A non-positive userId falls back to the token hash; a null token hashes like a blank
        // one.
        val accountScope = if (userId > 0) {
            "user:$userId"
        } else {
            "anonymous:${sha256(token.orEmpty())}"
        }
        return sha256("$originScope\n$accountScope")
    }

    fun cacheKey(
        accountScope: String,
        variant: String,
        path: String,
    ): String = sha256("$accountScope\n$variant\n$path")

    /**
     * A blank coverPath falls back to the job cover endpoint.
     */
    fun workCoverPath(
        taskId: String,
        coverPath: String,
    ): String = coverPath.ifBlank { "/api/jobs/${NativeProfessionalMarketingData.id(taskId)}/cover" }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }
}
