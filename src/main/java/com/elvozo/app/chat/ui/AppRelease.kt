/*
 * Holds an app update description and the checks around it. parse reads a schema-1 JSON manifest
 * and rejects it unless the package matches, apkPath is a bare /downloads path to an .apk, the
 * size and SHA-256 are well-formed, and release notes are present. After a download, verify checks
 * the byte count and the hex hash against the parsed values. Each failed check throws
 * IllegalArgumentException with a user-facing message.
 */
package com.elvozo.app.chat.ui

import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val packageName: String,
    val apkPath: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String,
) {
    fun isNewerThan(installedCode: Int): Boolean {
        return versionCode > installedCode
    }

    companion object {
        fun parse(json: JSONObject, expectedPackage: String): AppRelease {
            require(json.getInt("schemaVersion") == 1) { "更新信息版本不支持" }
            val code = json.getInt("versionCode")
            val name = json.getString("versionName")
            val packageName = json.getString("packageName")
            val path = json.getString("apkPath")
            val size = json.getLong("sizeBytes")
            val sha256 = json.getString("sha256").lowercase()
            require(code > 0 && name.isNotBlank()) { "更新版本信息无效" }
            require(packageName == expectedPackage) { "更新包不属于当前应用" }
            val uri = URI(path)
            require(uri.scheme == null && uri.rawAuthority == null && uri.rawQuery == null && uri.rawFragment == null
                && path.matches(Regex("/downloads/[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk")) && !path.contains("..")) {
                "更新地址无效"
            }
            // The accepted size is 10,000 to 500,000,000 bytes inclusive.
            require(size in 10_000L..500_000_000L) { "安装包大小无效" }
            require(sha256.matches(Regex("[0-9a-f]{64}"))) { "安装包校验信息无效" }
            return AppRelease(code, name, packageName, path, size, sha256, json.getString("releaseNotes").also {
                require(it.isNotBlank()) { "更新说明缺失" }
            })
        }

        fun verify(bytesRead: Long, hash: String, release: AppRelease) {
            // Size is checked first, so a truncated download reports "incomplete" before any hash
            // comparison.
            require(bytesRead == release.sizeBytes) { "安装包不完整，请重新下载" }
            // The hash is lowercased to match the lowercase value stored by parse, and
            // MessageDigest.isEqual then compares the byte arrays.
            val actual = hash.lowercase().toByteArray()
            val expected = release.sha256.toByteArray()
            require(MessageDigest.isEqual(actual, expected)) { "安装包校验失败，请重新下载" }
        }
    }
}
