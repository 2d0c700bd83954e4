/*
 * Hosts a store-tools web page in a WebView and serves that page and its files from packaged
 * assets under the configured server origin. It also exposes native helpers to the page's scripts.
 * onCreate records the signed-in account, builds the view, installs the JavaScript bridges and the
 * web clients, then loads the page for the requested tool. Every bridge call that touches the
 * account, the clipboard or the gallery first checks that the same identity is still current.
 * onResume closes the screen if the account has changed. onDestroy answers any open file chooser,
 * closes the media transfer and tears down the bridges.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.VideoPickerMediaTransfer
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor

import java.io.ByteArrayInputStream
import java.io.FileNotFoundException

import org.json.JSONObject

class NativeStoreToolsActivity : Activity() {
    /**
     * The identity captured at creation; checkOwner and onResume compare it with the current one,
     * so a switched account never reuses this token.
     */
    private lateinit var owner: AuthStore.Snapshot
    private lateinit var origin: String
    private lateinit var web: WebView
    /**
     * At most one pending file-chooser callback; each one must be answered exactly once, with null
     * on cancel or replacement.
     */
    private var files: ValueCallback<Array<Uri>>? = null
    private var media: VideoPickerMediaTransfer? = null
    /**
     * Throws IllegalStateException once the activity is finishing or the identity differs, so a
     * bridge call fails instead of acting for a stale account.
     */
    private fun checkOwner() {
        check(!isFinishing && AuthStore.isCurrentIdentity(owner)) { "账号已切换，请重新打开素材工具" }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthStore.init(this)
        owner = AuthStore.snapshot()
        origin = ServerConfig.origin(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { AppTheme.current.page } }
        web = WebView(this).apply { appBackgroundColor { AppTheme.current.page } }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        // The appended token lets the page detect that it runs inside this app.
        web.settings.userAgentString = "${web.settings.userAgentString} ElvoZoAndroidApp/1.14.421"
        // A height of 0 with weight 1 lets the WebView take all the space the root leaves.
        root.addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Pads the root by the system-bar insets so the page is not drawn under the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets -> val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets }
        AppTheme.applyWindow(window, AppTheme.current)
        WebView.setWebContentsDebuggingEnabled(false)
        // Without a user id or token, only a message is shown and nothing is loaded. The bridges,
        // clients and media stay uninstalled.
        if (owner.userId <= 0 || owner.token.isNullOrBlank()) {
            root.removeAllViews()
            root.addView(TextView(this).apply { text = "请先登录后打开素材工具"; appTextColor { AppTheme.current.text } })
            return
        }
        media = VideoPickerMediaTransfer(this, owner)
        // Two separate Bridge instances expose the same methods under two script names.
        web.addJavascriptInterface(Bridge(), "ElvoZoStoreTools")
        web.addJavascriptInterface(Bridge(), "ElvoZoAndroid")
        web.addJavascriptInterface(media!!, "ElvoZoVideoMedia")
        AppTheme.installWebView(web)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) = AppTheme.bindWebView(view)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Sub-frame navigations are never intercepted.
                if (!request.isForMainFrame) return false
                val value = request.url.scheme + "://" + request.url.authority
                // Only the tool page on the configured origin stays in the WebView. Other http or
                // https links open in an external app, and any other scheme is blocked.
                if (value == origin && request.url.path == "/store-tools.html") return false
                if (listOf("http", "https").contains(request.url.scheme)) startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
            // Same-origin GET requests are served from the packaged assets
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val value = request.url.scheme + "://" + request.url.authority
                // Other origins and non-GET requests get null, so the WebView loads them normally.
                if (value != origin || request.method != "GET") return null
                val path = request.url.path?.removePrefix("/") ?: return null
                // Rejecting ".." keeps the asset lookup inside the native-store-tools folder.
                if (path.contains("..")) return null
                return try {
                    val raw = assets.open("native-store-tools/$path")
                    // Only the tool page is read fully into memory so its text can be themed;
                    // every other file is streamed as opened.
                    val opened = if (path == "store-tools.html") {
                        val source = raw.bufferedReader().use { it.readText() }
                        ByteArrayInputStream(AppTheme.themedPackagedDocument(this@NativeStoreToolsActivity, source).toByteArray(Charsets.UTF_8))
                    } else raw
                    val extension = path.substringAfterLast('.')
                    // The type comes from the text after the last dot. For example, "js/app.mjs"
                    // gives "mjs" and so text/javascript. A path with no dot uses the whole path
                    // and falls to octet-stream.
                    val type = when(extension){"html"->"text/html";"css"->"text/css";"js","mjs"->"text/javascript";"json"->"application/json";"png"->"image/png";"webp"->"image/webp";"svg"->"image/svg+xml";"woff2"->"font/woff2";"ttf"->"font/ttf";else->"application/octet-stream"}
                    WebResourceResponse(type, if (type.startsWith("text/") || type == "application/json") "UTF-8" else null, opened)
                } catch (e: FileNotFoundException) { null }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // Answers any earlier callback with null so the page is not left waiting on it.
                files?.onReceiveValue(null)
                files = callback
                // If no app can handle the chooser intent, the callback is answered with null
                // right away and the field is cleared.
                return try { startActivityForResult(params.createIntent(), 7291); true } catch (e: Exception) { files = null; callback.onReceiveValue(null); false }
            }
        }
        // With no tool extra, the page opens the motion-privacy tool.
        val tool = intent.getStringExtra("tool") ?: "motion-privacy"
        web.loadUrl("${origin}/store-tools.html?tool=${Uri.encode(tool)}")
    }
    /**
     * Leaves the screen if the signed-in identity changed while it was in the background.
     */
    override fun onResume() { super.onResume(); if (::owner.isInitialized && !AuthStore.isCurrentIdentity(owner)) finish() }
    @Deprecated("Activity result used by WebView chooser")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseResult gives the chosen URIs, or null on cancel. Clearing the field keeps onDestroy
        // from answering a second time.
        if (requestCode == 7291) { files?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)); files = null }
    }
    @Deprecated("Native back closes a dialog before leaving the tool")
    override fun onBackPressed() = web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()") { if (it != "true") finish() }
    override fun onDestroy() {
        // A chooser still open at teardown is answered with null.
        files?.onReceiveValue(null); files = null; media?.close()
        if (::web.isInitialized) { web.stopLoading(); web.removeJavascriptInterface("ElvoZoStoreTools"); web.removeJavascriptInterface("ElvoZoAndroid"); web.removeJavascriptInterface("ElvoZoVideoMedia"); web.destroy() }
        super.onDestroy()
    }
    inner class Bridge {
        /**
         * Hands the page the captured token and identity fields as JSON, and throws if the account
         * has switched.
         */
        @JavascriptInterface fun getNativeAuth(): String { checkOwner(); return JSONObject().put("token", owner.token).put("userId", owner.userId).put("userName", owner.userName).put("identityRevision", owner.identityRevision).toString() }
        /**
         * Bridge methods are not called on the main thread, so finish is posted to it.
         */
        @JavascriptInterface fun close() { runOnUiThread { finish() } }
        /**
         * Needs no owner check because it reveals no account data.
         */
        @JavascriptInterface fun getNativeCapabilities(): String = JSONObject().put("platform", "android").put("verified", true).put("gallerySave", true).put("versionName", "1.14.421").put("versionCode", 601).toString()
        @JavascriptInterface fun writeClipboardText(text: String): Boolean { checkOwner(); getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("彩枢汇文案", text)); return true }
        /**
         * The owner is checked again after the file is written, so an account switch during the
         * write stops the clipboard offer.
         */
        @JavascriptInterface fun writeClipboardImage(encoded: String): Boolean { checkOwner(); val data = png(encoded); val uri = ShareFileProvider.writeClipboardImage(this@NativeStoreToolsActivity, data); checkOwner(); ImageClipboard.copyAndOffer(this@NativeStoreToolsActivity, uri, "彩枢汇图片"); return true }
        // Decodes base64 input and checks the PNG signature bytes
        private fun png(encoded: String): ByteArray { require(encoded.length <= 28 * 1024 * 1024) { "图片超过20MB" }; val data = Base64.decode(encoded, Base64.DEFAULT); require(data.size >= 8 && data[0] == 0x89.toByte() && data[1] == 'P'.code.toByte()) { "图片不是有效PNG" }; return data }
        @JavascriptInterface fun saveImageToGallery(encoded: String, name: String): String {
            // Declared outside the try so the catch can delete a half-created gallery entry.
            var uri: Uri? = null
            return try {
                checkOwner(); val data = png(encoded)
                // Path and reserved characters are replaced, so "a/b:c.png" becomes "a_b_c.png".
                // IS_PENDING 1 keeps the entry hidden until it is published.
                val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name.replace(Regex("[/\\\\:*?\"<>|]"), "_")); put(MediaStore.Images.Media.MIME_TYPE, "image/png"); put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/彩枢汇"); put(MediaStore.Images.Media.IS_PENDING, 1) }
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("无法创建相册图片")
                contentResolver.openOutputStream(uri, "w")!!.use { it.write(data) }
                // Reads the stored bytes back and compares them with the input, so a silently
                // truncated write is caught.
                val verified = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                check(data.contentEquals(verified)) { "图片写入校验失败" }
                // The values are cleared so the update only publishes the entry, and it must
                // affect exactly one row.
                checkOwner(); values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); check(contentResolver.update(uri, values, null, null) == 1)
                // displayName reports the name as passed in, not the sanitized one.
                JSONObject().put("ok", true).put("uri", uri.toString()).put("relativePath", "Pictures/彩枢汇").put("displayName", name).put("bytes", data.size).toString()
            } catch (error: Exception) {
                // Any failure removes the inserted row and returns ok false with the exception
                // message.
                uri?.let { contentResolver.delete(it, null, null) }
                JSONObject().put("ok", false).put("error", error.message).toString()
            }
        }
    }
    /**
     * Maps the "ai-copy" id to "copy"; all other ids pass through unchanged.
     */
    companion object { fun intent(context: Context, tool: String) = Intent(context, NativeStoreToolsActivity::class.java).putExtra("tool", if (tool == "ai-copy") "copy" else tool) }
}
