/*
 * Shares a recommendation card through WeChat, QQ or the clipboard from a dialog opened by show. A
 * Card is built from a JSON row and checked so that both links are https addresses on one fixed
 * host, under fixed path prefixes. WeChat and QQ shares pass through withConsent, which asks once
 * per provider, stores the answer, and turns any RuntimeException from the share into a toast. For
 * QQ, the host activity must forward its activity results to handleActivityResult so that the QQ
 * SDK receives the outcome.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import com.elvozo.app.R
import com.elvozo.app.chat.ui.NativeAboutActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import org.json.JSONObject

/**
 * Shares a recommendation card to WeChat, QQ or the clipboard. Each external
 * provider is only invoked after the user has consented once for it.
 */
object NativeRecommendationExternalShare {
    private const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val CONSENT_PREF = "recommendation_share_consent"

    data class Card(
        val label: String,
        val title: String,
        val summary: String,
        val url: String,
        val image: String
    ) {
        /**
         * Used as the WeChat and QQ title and as the clipboard label.
         */
        val headline: String get() = "【$label】$title"
        val text: String
            get() = listOf(headline, summary, url).joinToString("\n") {
                // Each part has its runs of line breaks, including the Unicode line and paragraph
                // separators, turned into one space, so the text is always exactly three lines; a
                // summary of "a\r\nb" becomes "a b".
                it.replace(Regex("[\\r\\n\\u2028\\u2029]+"), " ").trim()
            }

        companion object {
            fun from(row: JSONObject): Card {
                val url = row.getString("url")
                val image = row.getString("imageUrl")
                // Rejects the row with IllegalArgumentException unless the link path starts with
                // "/s/" and the image path with "/assets/app-brand/"; an http scheme fails as
                // well, because only "https" matches.
                require(url.isPublicUrl("/s/") && image.isPublicUrl("/assets/app-brand/")) {
                    "推荐卡片地址无效"
                }
                return Card(
                    row.getString("label"),
                    row.getString("title"),
                    row.getString("summary"),
                    url,
                    image
                )
            }

            private fun String.isPublicUrl(pathPrefix: String): Boolean {
                val uri = Uri.parse(this)
                return uri.scheme == "https" &&
                    uri.authority == "app.example" &&
                    uri.path.orEmpty().startsWith(pathPrefix)
            }
        }
    }

    fun show(host: Activity, card: Card) {
        val options = arrayOf("分享到微信好友或群", "分享到QQ好友或群", "复制分享内容")
        AlertDialog.Builder(host)
            .setTitle("转发推荐卡片")
            .setItems(options) { _, index ->
                when (index) {
                    // The positions in options decide the action, so reordering that array changes
                    // which provider each entry opens.
                    0 -> withConsent(host, "微信") { wechat(host, card) }
                    1 -> withConsent(host, "QQ") { qq(host, card) }
                    2 -> copy(host, card)
                }
            }
            .setNegativeButton("取消", null).show()
    }

    fun copy(host: Activity, card: Card) {
        host.getSystemService(Activity.CLIPBOARD_SERVICE)
            .let { it as ClipboardManager }
            .setPrimaryClip(ClipData.newPlainText(card.headline, card.text))
        notice(host, "推荐卡片已复制，可粘贴发送")
    }

    private fun withConsent(host: Activity, provider: String, share: () -> Unit) {
        // Consent is stored under the provider's display name as the key, so renaming "微信" or "QQ"
        // asks the user again.
        val prefs = host.getSharedPreferences(CONSENT_PREF, Activity.MODE_PRIVATE)
        val execute = {
            try {
                share()
            } catch (error: RuntimeException) {
                // The checks in wechat and qq throw IllegalStateException with user-facing text,
                // which is shown here; if the message is blank, a generic message naming the
                // provider is shown instead.
                notice(host, error.message?.takeIf { it.isNotBlank() } ?: "暂时无法打开${provider}分享")
            }
        }
        // Once consent has been stored, the dialog is skipped and the share runs at once.
        if (prefs.getBoolean(provider, false)) return execute()
        AlertDialog.Builder(host).setTitle("分享到$provider")
            .setMessage(
                "将调用${provider}分享组件，向该平台传递推荐的公开标题、摘要、封面和链接。请在${provider}内选择接收会话。"
            )
            .setNeutralButton("隐私政策") { _, _ ->
                host.startActivity(
                    Intent(host, NativeAboutActivity::class.java)
                        .putExtra("document", "privacy-policy")
                )
            }
            .setPositiveButton("同意并继续") { _, _ ->
                prefs.edit().putBoolean(provider, true).apply()
                // Consent is saved before the share runs, so a share that then fails does not
                // bring the dialog back.
                execute()
            }
            .setNegativeButton("取消", null).show()
    }

    private fun wechat(host: Activity, card: Card) {
        check(WX_APP_ID.isNotBlank()) { "微信分享尚未配置" }
        val api = WXAPIFactory.createWXAPI(host.applicationContext, WX_APP_ID, true)
        try {
            check(api.isWXAppInstalled) { "请先安装微信" }
            check(api.registerApp(WX_APP_ID)) { "微信分享注册失败" }
            val body = WXWebpageObject(card.url)
            val message = WXMediaMessage(body).apply {
                title = card.headline
                description = card.summary
                val source = BitmapFactory.decodeResource(host.resources, R.drawable.ai_logo_elvozo)
                // createScaledBitmap can return the source itself when the size already matches,
                // so the identity check below stops the same bitmap from being recycled twice.
                val thumb = Bitmap.createScaledBitmap(source, 96, 96, true)
                setThumbImage(thumb)
                if (thumb !== source) thumb.recycle()
                source.recycle()
            }
            val request = SendMessageToWX.Req().apply {
                // nanoTime makes the transaction tag differ between calls.
                transaction = "recommendation-${System.nanoTime()}"
                this.message = message
                // WXSceneSession sends to a chat or group, not to Moments.
                scene = SendMessageToWX.Req.WXSceneSession
            }
            check(api.sendReq(request)) { "未能打开微信分享，请稍后重试" }
        } finally {
            // In finally, so the API object is detached even when one of the checks above throws.
            api.detach()
        }
    }

    private fun qq(host: Activity, card: Card) {
        check(QQ_APP_ID.isNotBlank()) { "QQ分享尚未配置" }

        // Called before createInstance, after the user has agreed in withConsent.
        Tencent.setIsPermissionGranted(true, Build.MODEL)
        val tencent = Tencent.createInstance(
            QQ_APP_ID,
            host.applicationContext,
            "${host.packageName}.fileprovider"
        )
        if (tencent == null || !tencent.isQQInstalled(host)) {
            // Thrown, not toasted, so that withConsent reports it like the WeChat failures.
            throw IllegalStateException("请先安装QQ")
        }
        val params = Bundle().apply {
            putInt("req_type", 1)
            putString("title", card.headline)
            putString("summary", card.summary)
            putString("targetUrl", card.url)
            putString("imageUrl", card.image)
            putString("appName", "示例应用")
        }
        tencent.shareToQQ(
            host, params,
            object : IUiListener {
                override fun onComplete(response: Any?) = notice(host, "QQ已确认分享")
                override fun onCancel() = notice(host, "已取消QQ分享")

                override fun onError(error: UiError?) {
                    notice(host, error?.errorMessage ?: "QQ分享失败")
                }

                override fun onWarning(code: Int) = notice(host, "QQ分享环境异常（$code）")
            }
        )
    }

    fun handleActivityResult(request: Int, result: Int, data: Intent?) {
        // 10103 is the QQ share request code
        if (request == 10103) {
            // Other request codes are ignored, so the host can pass all of its results through
            // here.
            Tencent.onActivityResultData(request, result, data, null)
        }
    }

    private fun notice(host: Activity, text: String) = Toast.makeText(host, text, Toast.LENGTH_SHORT).show()
}
