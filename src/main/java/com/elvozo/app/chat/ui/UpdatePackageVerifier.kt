/*
 * Checks a downloaded update APK against its release record before install. It first matches the
 * package name, then streams the file through SHA-256 with a running size cap and hands the byte
 * count and hex digest to AppRelease.verify. Next it reads the archive's manifest and signing data
 * to match package, version code and version name. Finally it builds signing identities for the
 * installed app and the archive and lets UpdateSigningPolicy decide; every failure is an exception
 * with a user-facing message.
 */
package com.elvozo.app.chat.ui

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object UpdatePackageVerifier {
    /** 校验安装包的大小、摘要、包名、版本与签名，任一不符即抛出异常。 */
    fun verify(file: File, info: AppRelease, packageName: String, packages: PackageManager) {
        if (info.packageName != packageName) throw IllegalArgumentException("更新包不属于当前应用")
        if (!file.isFile) throw IllegalArgumentException("安装包不存在，请重新下载")
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                bytes += read
                // Stops reading as soon as the running total passes the declared size, so an
                // oversized file is rejected without hashing all of it; an exact-size file still
                // reaches the digest check.
                if (bytes > info.sizeBytes) throw IllegalArgumentException("安装包大小超出发布信息，请重新下载")
                digest.update(buffer, 0, read)
            }
        }
        AppRelease.verify(bytes, digest.digest().toHex(), info)

        // From Android P the signing-certificate flag exposes rotation history; older releases
        // only offer the deprecated signatures flag.
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        @Suppress("DEPRECATION")
        val archive = packages.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("安装包无法识别，请重新下载")
        if (archive.packageName != packageName ||
            PackageInfoCompat.getLongVersionCode(archive) != info.versionCode.toLong() ||
            archive.versionName != info.versionName
        ) throw IllegalArgumentException("安装包版本或包名与发布信息不符")

        @Suppress("DEPRECATION")
        val installed = packages.getPackageInfo(packageName, flags)
        if (!UpdateSigningPolicy.canUpdate(
                packageIdentity(installed),
                packageIdentity(archive),
            )
        ) throw IllegalArgumentException("安装包签名不一致或缺少有效轮换证明，无法覆盖升级")
    }

    private fun packageIdentity(info: PackageInfo): UpdateSigningPolicy.Identity? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            identity(info.signingInfo)
        } else {
            // P 之前只有当前 signatures；仅在单一签名者时把它同时作为签名历史。
            @Suppress("DEPRECATION")
            val signatures = info.signatures?.map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
            }.orEmpty()
            // Example: two signers give a null history and a true multiple-signer flag; one signer
            // gives a history holding just that digest.
            UpdateSigningPolicy.Identity(
                signatures,
                signatures.takeIf { it.size == 1 },
                signatures.size > 1,
            )
        }

    private fun identity(info: SigningInfo?): UpdateSigningPolicy.Identity? =
        info?.let {
            UpdateSigningPolicy.Identity(
                it.apkContentsSigners?.map { signature ->
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
                }.orEmpty(),
                it.signingCertificateHistory?.map { signature ->
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
                },
                it.hasMultipleSigners(),
            )
        }

    /**
     * Lowercase two-digit hex per byte; a negative byte such as -1 formats as ff.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
