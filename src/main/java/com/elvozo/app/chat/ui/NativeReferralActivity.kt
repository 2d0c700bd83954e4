/*
 * Builds a referral page that shows sharing-reward statistics and, for each of the user's own
 * stores, an invite link with a QR code drawn on the device, plus copy and share actions. reload
 * fetches the two sources through optional, so a failure in one becomes an error string in
 * PageData while the other still renders. Cancellation and HTTP 401 are the exceptions: they
 * propagate instead. The QR bitmaps are made once in reload on Dispatchers.Default. render
 * rebuilds the views from PageData, and copyQr and shareQr PNG-encode those same bitmaps on
 * Dispatchers.IO.
 */
package com.elvozo.app.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.nativeapp.NativePlatformShare
import com.elvozo.app.nativeapp.NativePromotionActivity
import com.elvozo.app.nativeapp.NativeSharingRewards
import com.elvozo.app.nativeapp.NativeSharingRewardsData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 原生推广中心：邀请链接、本地生成二维码、复制和系统分享。 */
class NativeReferralActivity : NativeServicePageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); page("分享提成", savedInstanceState) }

    override fun reload() {
        read({
            // Rewards are read on their own, so a failure leaves rewards null with an error
            // message while store promotions still load.
            val (rewards, rewardsError) = optional { NativeSharingRewardsData.parse(objectCall("/api/business/account/sharing-rewards")) }
            val (promotions, promotionError) = optional {
                // A storeId of 0, the default from intent(), keeps every store marked mine.
                // Otherwise only the store with that id is kept. For example, storeId 12 keeps
                // only store 12, and if no store matches, promotions is empty and the "no store"
                // notice shows.
                val storeId = intent.getLongExtra(EXTRA_STORE_ID, 0L)
                val myStores = NativeServiceData.objects(objectCall("/api/business/stores").getJSONArray("stores"))
                    .filter { it.optBoolean("mine") && (storeId == 0L || NativeServiceData.id(it, "id") == storeId) }
                // QR encoding is CPU-bound, so it runs on Dispatchers.Default rather than the
                // caller's thread.
                withContext(Dispatchers.Default) { myStores.map { store ->
                    val inviteCode = store.optString("invite_code")
                    val inviteUrl = "${ServerConfig.shareOrigin(this@NativeReferralActivity)}/invite.html?storeInvite=$inviteCode"
                    // Only codes of 4 to 16 ASCII letters or digits get a QR. "ab12" qualifies,
                    // while "ab-12" or a blank code gives null, and render then shows the "not
                    // open" notice instead of the link.
                    val qr = if (inviteCode.matches(Regex("[A-Za-z0-9]{4,16}"))) {
                        val bits = QRCodeWriter().encode(inviteUrl, BarcodeFormat.QR_CODE, 512, 512)
                        // The pixel index is row-major: x = i % 512 and y = i / 512, so i = 513
                        // maps to (1, 1). Set modules become opaque black and the rest opaque
                        // white.
                        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { setPixels(IntArray(512 * 512) { i -> if (bits.get(i % 512, i / 512)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }, 0, 512, 0, 0, 512, 512) }
                    } else null
                    Promotion(store.optString("name", "我的门店"), inviteCode, qr)
                } }
            }
            // orEmpty makes promotions an empty list on failure, and promotionError tells a failed
            // read apart from a genuinely empty result.
            PageData(rewards, rewardsError, promotions.orEmpty(), promotionError)
        }, ::render)
    }

    /**
     * Returns (value, null) on success or (null, message) on failure, with "读取失败" when the
     * exception has no message. CancellationException is rethrown so coroutine cancellation still
     * works. A 401 ChatApiException is rethrown so it escapes to the caller instead of showing as
     * an inline card error.
     */
    private suspend fun <T> optional(work: suspend () -> T): Pair<T?, String?> = try {
        work() to null
    } catch (error: CancellationException) { throw error } catch (error: ChatApiException) {
        if (error.http == 401) throw error else null to (error.message ?: "读取失败")
    } catch (error: Exception) { null to (error.message ?: "读取失败") }

    private fun render(data: PageData) {
        // Clearing first makes a retry through reload() redraw the page rather than append a
        // second copy.
        body.removeAllViews()
        card().apply {
            addView(label("推广奖励 · 现金提现", 17f))
            addView(label("邀请好友、实名与支付宝收款账户、申请提现和提现记录，请在推广奖励页操作。", 13f))
            addView(button("打开推广奖励与提现") { startActivity(NativePromotionActivity.intent(this@NativeReferralActivity)) })
        }
        // The trailing slash is trimmed so the link built below does not contain "//invite.html".
        val origin = ServerConfig.shareOrigin(this).trimEnd('/')
        val rewards = data.rewards
        val rewardsCard = card()
        rewardsCard.addView(label("分享提成收入统计", 17f))
        // When rewards are null, the card shows the error and a retry button, and the promotion
        // cards are still drawn below it.
        if (rewards == null) {
            rewardsCard.addView(label("分享提成读取失败：${data.rewardsError}", 13f))
            rewardsCard.addView(button("重新读取分享提成") { reload() })
        } else {
            rewardsCard.addView(label(
                "已奖励邀请数：${rewards.rewardedInvites}\n累计提成收入：${rewards.totalPoints} ${rewards.unit}\n本月提成收入：${rewards.monthPoints} ${rewards.unit}",
                15f
            ))
            rewardsCard.addView(label("当前奖励单位为${rewards.unit}，按已入账流水统计；好友每实付满 100 元奖励 ${rewards.pointsPer100Yuan} ${rewards.unit}。", 13f))
            val personalCode = rewards.referralCode
            rewardsCard.addView(label("我的推广码：${personalCode.ifBlank { "暂未生成" }}", 15f))
            // The copy button appears only when the code is non-blank, so an empty code is never
            // copied.
            if (personalCode.isNotBlank()) {
                rewardsCard.addView(button("复制推广码") { copyText(personalCode, "推广码已复制") })
            }
        }
        // The error message takes priority over the "no stores" message. Since promotions is empty
        // on error, the loop below draws nothing.
        if (data.promotionError != null) {
            card().apply { addView(label("推广信息读取失败：${data.promotionError}", 13f)) }
        } else if (data.promotions.isEmpty()) {
            card().apply { addView(label("当前账号没有可推广的门店，可复制个人推广码用于新用户注册。", 13f)) }
        }
        data.promotions.forEach { promotion ->
            val inviteCode = promotion.code
            val qr = promotion.qr
            card().apply {
                addView(label("${promotion.name} · 推广链接与二维码", 17f))
                if (qr == null) {
                    addView(label("本店暂未开放邀请码，请联系平台核验门店状态。", 13f))
                    // Leaving apply early keeps this card to its title and notice, with no link or
                    // share buttons.
                    return@apply
                }
                val inviteUrl = "$origin/invite.html?storeInvite=$inviteCode"
                addView(label("扫码或打开链接注册，会自动填写门店邀请码并建立好友与客户档案。", 13f))
                addView(label(inviteUrl, 13f))
                addView(button("复制链接") { copyText(inviteUrl) })
                addView(button("分享链接") { shareText(promotion.name, inviteUrl) })
                val qrView = ImageView(this@NativeReferralActivity).apply {
                    setImageBitmap(qr)
                    adjustViewBounds = true
                    contentDescription = "本店推广二维码"
                }
                // The view is a fixed 220dp square whatever the bitmap's pixel size is, and it is
                // centred horizontally with a top margin.
                addView(qrView, LinearLayout.LayoutParams(dp(220), dp(220)).apply { topMargin = dp(10); gravity = Gravity.CENTER_HORIZONTAL })
                addView(button("复制二维码") { copyQr(qr) })
                addView(button("分享二维码") { shareQr(qr, inviteCode) })
                addView(label("邀请码由平台为门店生成；注册后自动建立好友与客户档案，入群仍由店方按流程处理。", 13f))
            }
        }
        if (rewards != null) {
            card().apply {
                addView(label("分享提成收入明细", 17f))
                addView(label("最近 ${rewards.recordLimit} 条；累计与本月收入按全部历史流水计算。", 13f))
                if (rewards.records.isEmpty()) addView(label("暂无分享提成记录", 14f))
                rewards.records.forEach { record ->
                    val signedPoints = if (record.points > 0) "+${record.points}" else "${record.points}"
                    addView(label(
                        "${record.inviteeName}  $signedPoints ${rewards.unit}\n${record.createdAt.replace('T', ' ').take(19)} · 收入后余额 ${record.balanceAfter}",
                        14f
                    ))
                }
            }
        }
    }

    /**
     * The default toast is for the invite link. The personal code passes its own message.
     */
    private fun copyText(value: String, message: String = "推广链接已复制") {
        getSystemService(CLIPBOARD_SERVICE).let { it as ClipboardManager }
            .setPrimaryClip(ClipData.newPlainText("推广链接", value)); toast(message)
    }

    /**
     * The text for the system chooser puts the store name on the first line and the URL on the
     * second, while NativePlatformShare receives the bare URL and a separate title.
     */
    private fun shareText(storeName: String, value: String) {
        val text = "$storeName · 彩枢汇邀请注册\n$value"
        NativePlatformShare.show(this, scope, "invite", "$storeName 邀请注册", value) {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享推广链接"))
        }
    }

    /**
     * PNG is lossless, so the quality value 100 does not affect the output. A false result from
     * compress throws through error(), which the callers' Exception handlers turn into a toast.
     */
    private fun qrBytes(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use { output ->
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
            error("二维码编码失败")
        }
        output.toByteArray()
    }

    private fun copyQr(bitmap: Bitmap) {
        // Encoding and file writing run on IO, and the clipboard call and toast run after them in
        // scope. Any failure along the way, other than cancellation, shows a single failure toast.
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { qrBytes(bitmap) }
                val uri = withContext(Dispatchers.IO) { ShareFileProvider.writeClipboardImage(this@NativeReferralActivity, bytes) }
                ImageClipboard.copy(this@NativeReferralActivity, listOf(uri), "推广二维码")
                toast("二维码已复制")
            } catch (error: CancellationException) { throw error } catch (error: Exception) { toast("二维码复制失败：${error.message ?: "未知错误"}") }
        }
    }

    private fun shareQr(bitmap: Bitmap, inviteCode: String) {
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { qrBytes(bitmap) }
                val uri = withContext(Dispatchers.IO) {
                    // The file name includes the invite code and the current milliseconds, so
                    // repeated shares of the same QR get distinct names.
                    ShareFileProvider.writeShareFile(this@NativeReferralActivity, bytes, "推广二维码-$inviteCode-${System.currentTimeMillis()}.png")
                }
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Without this flag, the receiving app could not read the file URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(share, "分享推广二维码"))
            } catch (error: CancellationException) { throw error } catch (error: Exception) { toast("二维码分享失败：${error.message ?: "未知错误"}") }
        }
    }

    companion object {
        private const val EXTRA_STORE_ID = "store_id"
        /**
         * Omitting storeId passes 0, which makes reload list all of the user's stores.
         */
        fun intent(context: Context, storeId: Long = 0): Intent =
            Intent(context, NativeReferralActivity::class.java).putExtra(EXTRA_STORE_ID, storeId)
    }

    /**
     * A null qr marks an invite code that failed the format check in reload, and render uses it to
     * hide the link and share actions.
     */
    private data class Promotion(val name: String, val code: String, val qr: Bitmap?)
    /**
     * Each value is paired with its own error string, so render can tell a failed source from an
     * empty one. promotions is never null.
     */
    private data class PageData(
        val rewards: NativeSharingRewards?,
        val rewardsError: String?,
        val promotions: List<Promotion>,
        val promotionError: String?
    )
}
