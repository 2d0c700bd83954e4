/*
 * Validates store acquisition data from the server: a promotion package bound to the current owner
 * and origin, QR image bytes against a hex SHA-256 digest, and funnel counts keyed by the names in
 * metrics. Every check uses require, so the first mismatch throws IllegalArgumentException with a
 * user-facing message. The expected digest that verifyQr compares against is the one pack returns
 * in the package. funnel hands back the same object it checked.
 */
package com.elvozo.app.chat.ui

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONObject

object NativeAcquisitionData {
    /**
     * Metric keys paired with empty labels; funnel requires each key to hold a valid count.
     */
    val metrics = listOf(
        "exposure" to "",
        "click" to "",
        "registered" to "",
        "profiled" to "",
        "reception" to "",
        "locked" to ""
    )

    fun pack(value: JSONObject, ownerId: Long, origin: String): NativeAcquisitionPackage {
        // A non-positive owner id fails even when the payload carries the same value.
        require(ownerId > 0L && value.getLong("ownerId") == ownerId) { "推广包与当前账号不一致" }
        val storeName = value.getString("storeName")
        val text = value.getString("text")
        val url = value.getString("landingUrl")
        val landing = URI(url)
        val current = URI(origin)
        require(storeName.isNotBlank() && text.isNotBlank() && text.length <= 30_000) { "推广包内容不完整" }
        // The landing link must use https on the same host and port as origin, at exactly
        // /acquire.html, with no user info or fragment.
        require(landing.scheme == "https" && landing.authority == current.authority &&
            landing.userInfo == null && landing.path == "/acquire.html" && landing.fragment == null) { "推广入口地址无效" }
        // E.g. ?referralToken=a%2Bb yields one token, a+b. Two referralToken pairs yield two and
        // fail the size check, and a bare referralToken yields a blank one.
        val queryTokens = (landing.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
            .filter { it.first() == "referralToken" }
            .map { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        require(queryTokens.size == 1 && queryTokens.single().isNotBlank() &&
            queryTokens.single() == value.getString("referralToken") &&
            text.contains(url)) { "推广包专属码不一致" }
        val qr = value.getString("qrUrl")
        require(qr.matches(Regex("^/api/business/store-acquisition/channels/[a-f0-9-]{36}/qr$"))) { "二维码地址无效" }
        val expected = value.getString("qrSha256")
        require(expected.matches(Regex("[0-9a-f]{64}"))) { "" }
        return NativeAcquisitionPackage(storeName, text, url, qr, expected)
    }

    fun verifyQr(bytes: ByteArray, expected: String) {
        // Accepts 8 to 65,536 bytes that begin with this fixed eight-byte header.
        require(bytes.size in 8..65_536 && bytes.take(8) == listOf<Byte>(
            137.toByte(), 80, 78, 71, 13, 10, 26, 10
        )) { "二维码图片无效" }
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        require(actual == expected) { "二维码校验失败，请重新生成" }
    }

    fun funnel(value: JSONObject, ownerId: Long): JSONObject {
        require(ownerId > 0L && value.getLong("ownerId") == ownerId &&
            value.getLong("storeId") > 0L && value.getString("storeName").isNotBlank()) { "获客数据与当前账号不一致" }
        val counts = value.getJSONObject("metrics")
        metrics.forEach {
            // A missing key throws from get rather than failing the require below.
            val count = counts.get(it.first)
            // Each count must be a non-negative whole number; e.g. 3.5 fails the whole-number
            // test, and NaN or infinity fails the range test.
            require(count is Number && Math.abs(count.toDouble()) <= Double.MAX_VALUE && count.toLong() >= 0L &&
                count.toDouble() == count.toLong().toDouble()) { "获客计数无效" }
        }
        return value
    }
}
