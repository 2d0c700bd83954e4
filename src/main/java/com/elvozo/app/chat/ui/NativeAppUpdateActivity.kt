/*
 * Checks a server-hosted release description, downloads the announced package into the app cache,
 * verifies it and hands it to the system installer. onCreate either restores a saved release and
 * already-downloaded file or starts checkUpdate. When the fetched release is newer, checkUpdate
 * chains into download, which streams the package into a temporary file while hashing it, verifies
 * it, renames it to its final name and then calls install. install either sends the user to the
 * unknown-sources settings page, which onResume follows up on, or opens the installer. The fields
 * release, downloaded and busy are shared by all of these steps and decide what the single button
 * does.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Button
import com.elvozo.app.BuildConfig
import com.elvozo.app.chat.net.ServerConfig
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class NativeAppUpdateActivity : MinePageActivity() {
    /**
     * Redirects are not followed, so a 3xx answer counts as unsuccessful and is reported with its
     * status code.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    private lateinit var status: TextView
    private lateinit var details: TextView
    private lateinit var progress: ProgressBar
    private lateinit var button: Button
    /**
     * Last parsed release; null while a check runs or after a failed one, so the button falls back
     * to checking again.
     */
    private var release: AppRelease? = null
    /**
     * Non-null only once a package has passed every verification and been renamed to its final
     * .apk name.
     */
    private var downloaded: File? = null
    /**
     * Stops a check and a download from overlapping.
     */
    private var busy = false
    /**
     * Set when the user was sent to grant install permission, so onResume knows to retry the
     * install.
     */
    private var waitingForPermission = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        buildPage("检查更新")
        section("") {
            text("当前版本 ${BuildConfig.VERSION_NAME}", 16, { ink }, true).apply {
                setPadding(dp(18), dp(20), dp(18), dp(8)); addView(this)
            }
            status = note("正在检查更新…").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; addView(this) }
            details = note("").also { addView(it) }
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }.also { body.addView(it) }
        // A downloaded package is tested first, so a verified file is installed rather than
        // fetched again.
        button = action("重新检查") {
            when {
                downloaded != null -> install()
                release?.isNewerThan(BuildConfig.VERSION_CODE) == true -> download()
                else -> checkUpdate()
            }
        }.also { body.addView(it) }
        // A saved release exists only when onSaveInstanceState stored one, which it does only when
        // a package had been downloaded.
        val saved = state?.getString("release")?.let { JSONObject(it) }
        if (saved != null) {
            release = AppRelease.parse(saved, packageName)
            // If the cached file has since disappeared, downloaded stays null and a fresh check
            // runs instead.
            downloaded = File(cacheDir, "updates/mine-${release!!.versionCode}.apk").takeIf(File::isFile)
            // state cannot be null here because saved was read from it.
            waitingForPermission = state!!.getBoolean("waiting")
            if (downloaded != null) { status.text = "安装包已下载"; button.text = "继续安装" } else checkUpdate()
        } else checkUpdate()
    }

    private fun checkUpdate() {
        if (busy) return
        busy = true
        release = null
        downloaded = null
        status.text = "正在检查更新…"
        details.text = ""
        button.isEnabled = false
        scope.launch {
            val newer = try {
                val parsed = withContext(Dispatchers.IO) {
                    client.newCall(Request.Builder().url("${ServerConfig.origin(this@NativeAppUpdateActivity)}/app-release.json")
                        .header("Cache-Control", "no-cache, no-store").build()).execute().use { response ->
                        if (!response.isSuccessful) error("检查更新失败（${response.code}），请稍后重试")
                        val body = response.body ?: error("更新信息为空")
                        // contentLength is -1 when unknown, so this only rejects bodies that
                        // declare more than 64 KiB; require(false) throws with the message that
                        // the catch below shows.
                        val length = body.contentLength(); if (length > 65536) require(false) { "更新信息过大" }
                        // One byte over the limit so an oversized body can be detected
                        val bytes = ByteArray(65537); var offset = 0
                        // Reads until the buffer is full or the stream ends; a 70,000-byte body
                        // stops at 65,537 and is rejected, while one of exactly 65,536 bytes is
                        // accepted.
                        body.byteStream().use { input -> while (offset < bytes.size) {
                            val count = input.read(bytes, offset, bytes.size - offset); if (count < 0) break; offset += count
                        } }
                        if (offset > 65536) require(false) { "更新信息过大" }
                        val text = String(bytes, 0, offset, Charsets.UTF_8)
                        AppRelease.parse(JSONObject(text), packageName)
                    }
                }
                // Assigned back on the main thread once the IO block returns.
                release = parsed
                if (parsed.isNewerThan(BuildConfig.VERSION_CODE)) {
                    status.text = "发现新版本 ${parsed.versionName}"
                    // Size is shown in MiB with one decimal, so 10,485,760 bytes reads as 10.0.
                    details.text = "安装包 ${"%.1f".format(parsed.sizeBytes / 1_048_576.0)} MB\n\n${parsed.notes}"
                    button.text = "下载更新"; true
                } else {
                    status.text = "已是最新版本"
                    details.text = "当前版本 ${BuildConfig.VERSION_NAME}"
                    button.text = "重新检查"; false
                }
            } catch (ex: CancellationException) { throw ex } catch (ex: Exception) {
                status.text = ex.message ?: "检查更新失败，请重试"; button.text = "重新检查"; false
            } finally { busy = false; button.isEnabled = true }
            if (newer) download()
        }
    }

    private fun download() {
        if (busy) return
        val info = release ?: return
        busy = true
        button.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.progress = 0
        status.text = "正在下载更新…"
        scope.launch {
            try {
                downloaded = withContext(Dispatchers.IO) {
                    val directory = File(cacheDir, "updates")
                    if (!directory.isDirectory && !directory.mkdirs()) error("无法创建更新目录")
                    // Partial data goes to a .download name, so it never matches the .apk name
                    // that onCreate restores.
                    val temporary = File(directory, "mine-${info.versionCode}.download")
                    val target = File(directory, "mine-${info.versionCode}.apk")
                    try {
                        client.newCall(Request.Builder().url("${ServerConfig.origin(this@NativeAppUpdateActivity)}${info.apkPath}").build()).execute().use { response ->
                            if (!response.isSuccessful) error("下载失败（${response.code}）")
                            val body = response.body ?: error("安装包为空")
                            // A declared length must equal the release size; an unknown length
                            // (-1) is checked while streaming instead.
                            if (body.contentLength() != -1L && body.contentLength() != info.sizeBytes) require(false) { "安装包长度与发布信息不符" }
                            val digest = MessageDigest.getInstance("SHA-256")
                            var total = 0L; var lastPercent = -1
                            body.byteStream().use { input -> temporary.outputStream().use { output ->
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    // Lets cancellation stop the transfer between reads; the
                                    // finally below then deletes the partial file.
                                    ensureActive()
                                    val count = input.read(buffer); if (count < 0) break
                                    total += count
                                    if (total > info.sizeBytes) require(false) { "安装包大小超出发布信息" }
                                    output.write(buffer, 0, count); digest.update(buffer, 0, count)
                                    // With sizeBytes 2,000,000, after 16,384 bytes this gives
                                    // 1,638,400 / 2,000,000 = 0, so the first visible step comes
                                    // only after 20,000 bytes.
                                    val percent = (total * 100 / info.sizeBytes).toInt()
                                    // UI is updated only when the integer percent changes, so the
                                    // main thread is hit at most about 101 times.
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        withContext(Dispatchers.Main) {
                                            progress.progress = percent
                                            status.text = "正在下载更新 $percent%"
                                        }
                                    }
                                }
                            } }
                            // The digest is passed as lowercase two-digit hex together with the
                            // byte count.
                            AppRelease.verify(total, digest.digest().joinToString("") { "%02x".format(it) }, info)
                        }
                        // The package check runs on the temporary file, before it can take the
                        // final name.
                        UpdatePackageVerifier.verify(temporary, info, packageName, packageManager)
                        if (target.exists() && !target.delete()) error("旧安装包无法替换")
                        if (!temporary.renameTo(target)) error("安装包无法保存")
                        target
                    } finally { if (temporary.exists() && !temporary.delete()) error("临时安装包清理失败") }
                }
                status.text = "下载完成，安装包校验通过"
                button.text = "立即安装"
                install()
            } catch (ex: CancellationException) { throw ex } catch (ex: Exception) {
                status.text = ex.message ?: "下载失败，请重试"; button.text = "重新下载"
            } finally { busy = false; progress.visibility = View.GONE; button.isEnabled = true }
        }
    }

    // The archive must match the release metadata and be signed by the same signers as the installed app
    internal fun validateArchive(file: File, release: AppRelease) {
        @Suppress("DEPRECATION")
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: error("安装包无法识别")
        // The archive must carry this app's package name and the release's exact version code and
        // name.
        if (archive.packageName != packageName || archive.longVersionCode != release.versionCode.toLong() || archive.versionName != release.versionName) {
            require(false) { "安装包版本或包名与发布信息不符" }
        }
        @Suppress("DEPRECATION")
        val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!
            .apkContentsSigners.map { it.toByteArray().toList() }.toSet()
        val downloadedSigners = archive.signingInfo!!.apkContentsSigners.map { it.toByteArray().toList() }.toSet()
        if (downloadedSigners != installed) require(false) { "安装包签名不一致，无法覆盖升级" }
    }

    private fun install() {
        val file = downloaded ?: return
        try {
            // Without install permission the user is sent to settings and the install is retried
            // from onResume.
            if (!packageManager.canRequestPackageInstalls()) {
                waitingForPermission = true
                status.text = "请允许安装应用，返回后继续安装"
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                return
            }
            waitingForPermission = false
            // The file is addressed by name under updates through a content URI on this package's
            // .clipboard authority; the read-permission flag lets the installer open it.
            val uri = Uri.parse("content://$packageName.clipboard/updates/${file.name}")
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            status.text = "已打开系统安装界面"
            button.text = "继续安装"
        } catch (ex: Exception) {
            status.text = ex.message ?: "无法打开安装界面，请重试"
            button.text = "继续安装"
        }
    }

    override fun onResume() {
        super.onResume()
        // Only retries when the permission request came from install and has since been granted.
        if (waitingForPermission && packageManager.canRequestPackageInstalls()) install()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // The release is saved with the same keys AppRelease.parse reads, and only when a
        // downloaded package exists to be restored.
        if (downloaded != null) release?.let { info ->
            out.putString("release", JSONObject().put("schemaVersion", 1)
                .put("versionCode", info.versionCode).put("versionName", info.versionName)
                .put("packageName", info.packageName).put("apkPath", info.apkPath)
                .put("sizeBytes", info.sizeBytes).put("sha256", info.sha256)
                .put("releaseNotes", info.notes).toString())
        }
        out.putBoolean("waiting", waitingForPermission)
        super.onSaveInstanceState(out)
    }

    companion object { fun intent(context: Context): Intent = Intent(context, NativeAppUpdateActivity::class.java) }
}
