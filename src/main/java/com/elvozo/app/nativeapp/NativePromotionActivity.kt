/*
 * Promotion rewards, opened from the referral screen's "打开推广奖励与提现": points and cash
 * balances, the payout account, the tiers, the invitation code with its QR (share or copy),
 * accruals, withdrawals and a withdrawal request. The summary must load; records, payouts and the
 * invitation are optional parts (OptionalLoad) that show their own error when they fail.
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opened through intent(context). onCreate builds a scroll view whose only child is the vertical
 * column content. load and showError clear that column and fill it again on each pass.
 */
class NativePromotionActivity : ComponentActivity() {
    companion object {
        private const val API = "/api/business/promotion"

        fun intent(context: Context): Intent = Intent(context, NativePromotionActivity::class.java)
    }

    /** One optional part of the screen: its value, or why it could not be read. */
    class OptionalLoad<T>(val value: T?, val error: String?)

    /**
     * Lazy, so the client is built on first use. It takes the activity itself as its argument.
     */
    internal val api by lazy { NativeApiClient(this) }
    /**
     * Each load takes a token from begin. Views are touched only while isCurrent(token) holds for
     * that token, and onDestroy cancels the session.
     */
    private val taskSession = NativeTaskSession()
    /**
     * Assigned in onCreate before load runs, so every method that draws must run after onCreate.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(24)) }
        setContentView(ScrollView(this).apply { appBackgroundColor { AppColors.page }; addView(content) })
        load()
    }

    override fun onDestroy() {
        taskSession.cancel()
        super.onDestroy()
    }

    /**
     * Shows a loading line, then reads the summary and the three optional parts one after another
     * in a coroutine. A failed summary reaches the catches below and showError replaces
     * everything. The optional readers turn every failure except cancellation into an
     * OptionalLoad, so their errors only appear as lines under their own headings.
     */
    private fun load() {
        val token = taskSession.begin()
        content.removeAllViews()
        content.addView(line("正在读取推广奖励…"))
        lifecycleScope.launch {
            try {
                val summary = NativePromotionData.parseSummary(api.request("$API/summary"))
                val records = readRecords()
                val payouts = readPayouts()
                val invitation = readInvitation()
                // All four requests are awaited before this check, so a load whose token is no
                // longer current draws nothing at all.
                if (!taskSession.isCurrent(token)) return@launch
                content.removeAllViews()
                content.addView(line("推广奖励", bold = true))
                content.addView(line("积分 ${summary.points.balance} · 已邀请 ${summary.points.invitedCount} 人"))
                content.addView(line("可提现 ¥${yuan(summary.cash.availableCents)} · 待入账 ¥${yuan(summary.cash.pendingCents)} · 提现中 ¥${yuan(summary.cash.withdrawingCents)}"))
                content.addView(line(if (summary.identity.verified) "收款账户：${summary.identity.realName} ${summary.identity.alipayMasked}" else "收款账户未实名"))
                summary.rules.tiers.forEach { content.addView(line("${it.key} · ${NativePromotionData.tierLabel(it.minCents, it.maxCents)} · 佣金 ¥${yuan(it.commissionCents)}")) }
                if (summary.rules.taxNote.isNotBlank()) content.addView(line(summary.rules.taxNote))
                // The withdrawal button appears only for a verified account whose available cash
                // reaches the minimum. For example, 800 cents available against a 1000-cent
                // minimum shows no button.
                if (summary.identity.verified && summary.cash.availableCents >= summary.cash.minWithdrawCents) {
                    content.addView(button("申请提现") { withdraw(summary.cash) })
                }
                // A failed invitation or a QR that cannot be drawn does not stop the record
                // sections below.
                renderInvitation(invitation)
                content.addView(line("推广记录", bold = true))
                records.error?.let { content.addView(line(it)) }
                // optional fills either value or error and leaves the other null, so each section
                // shows its error line or its rows.
                records.value?.accruals?.forEach { content.addView(line("${it.createdAt} · ${it.sourceType} · ¥${yuan(it.commissionCents)} · ${it.status}")) }
                content.addView(line("提现记录", bold = true))
                payouts.error?.let { content.addView(line(it)) }
                payouts.value?.items?.forEach { content.addView(line("${it.requestedAt} · ¥${yuan(it.netCents)} · ${it.status}")) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) showError(error.error.message)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) showError(error.message ?: "推广奖励读取失败")
            }
        }
    }

    /**
     * Draws the heading, then the error or the code. If encoding throws, the code line stays but
     * the image and both buttons are left out.
     */
    private fun renderInvitation(invitation: OptionalLoad<NativePromotionInvitation>) {
        content.addView(line("邀请二维码", bold = true))
        invitation.error?.let { content.addView(line(it)) }
        val value = invitation.value ?: return
        content.addView(line("邀请码：${value.code}"))
        val bitmap = runCatching {
            // The link is encoded into a 512 by 512 module matrix and copied pixel by pixel: set
            // modules become black, all others white. The ImageView then shows the bitmap at
            // 200dp.
            val bits = QRCodeWriter().encode(value.link, BarcodeFormat.QR_CODE, 512, 512)
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until 512) for (y in 0 until 512) setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
            }
        }.getOrNull() ?: return
        content.addView(ImageView(this).apply { setImageBitmap(bitmap) }, LinearLayout.LayoutParams(dp(200), dp(200)))
        content.addView(button("分享二维码") { shareQr(value.code, bitmap) })
        content.addView(button("复制二维码") {
            lifecycleScope.launch {
                try {
                    // qrBytes compresses the PNG on Dispatchers.Default and the file is written on
                    // IO. The returned content URI is what the clip holds, so the image is read
                    // through that URI rather than copied into the clipboard.
                    val uri = withContext(Dispatchers.IO) { ShareFileProvider.writeClipboardImage(this@NativePromotionActivity, qrBytes(bitmap)) }
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newUri(contentResolver, "推广二维码", uri))
                    toast("二维码已复制")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    toast("二维码复制失败：${error.message ?: "未知错误"}")
                }
            }
        })
    }

    /**
     * The allowed range runs from minWithdrawCents up to the smaller of maxWithdrawCents and
     * availableCents. It is shown in the hint and checked again on submit.
     */
    private fun withdraw(cash: NativePromotionCash) {
        val amount = EditText(this).apply {
            hint = "提现金额（元，¥${yuan(cash.minWithdrawCents)}~¥${yuan(minOf(cash.maxWithdrawCents, cash.availableCents))}）"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        android.app.AlertDialog.Builder(this).setTitle("申请提现").setView(amount).setNegativeButton("取消", null)
            .setPositiveButton("提交") { _, _ ->
                val cents = amount.text.toString().toBigDecimalOrNull()?.movePointRight(2)?.toLong()
                // With a 1000 minimum, a 500000 maximum and 20000 available, only 1000 to 20000
                // cents pass. An invalid amount only shows a toast.
                if (cents == null || cents < cash.minWithdrawCents || cents > minOf(cash.maxWithdrawCents, cash.availableCents)) {
                    return@setPositiveButton toast("提现金额无效")
                }
                lifecycleScope.launch {
                    try {
                        // Posts amountCents, toasts the net amount from the parsed payout, then
                        // calls load so balances and records are read again.
                        val payout = NativePromotionData.parsePayout(api.request("$API/payouts", "POST", JSONObject().put("amountCents", cents)))
                        toast("提现申请已提交：¥${yuan(payout.netCents)}")
                        load()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: NativeApiException) {
                        toast(error.error.message)
                    } catch (error: Exception) {
                        toast(error.message ?: "提现申请失败")
                    }
                }
            }.show()
    }

    internal suspend fun readRecords(): OptionalLoad<NativePromotionRecords> = optional { NativePromotionData.parseRecords(api.request("$API/records")) }

    internal suspend fun readPayouts(): OptionalLoad<NativePromotionPayoutPage> = optional { NativePromotionData.parsePayouts(api.request("$API/payouts")) }

    internal suspend fun readInvitation(): OptionalLoad<NativePromotionInvitation> = optional { NativePromotionData.parseInvitation(api.request("$API/invitation")) }

    /**
     * Inline, so the lambda can call the suspending api.request from within the suspend readers.
     * Any failure except cancellation becomes a null value with a message, falling back to "读取失败"
     * when the exception has none.
     */
    private inline fun <T> optional(read: () -> T): OptionalLoad<T> = try {
        OptionalLoad(read(), null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: NativeApiException) {
        OptionalLoad(null, error.error.message)
    } catch (error: Exception) {
        OptionalLoad(null, error.message ?: "读取失败")
    }

    internal suspend fun qrBytes(bitmap: Bitmap): ByteArray = withContext(Dispatchers.Default) { bitmap.toPngBytes() }

    /** Saves a PNG to Pictures/彩枢汇 and returns its content URI. */
    internal fun savePngToGallery(bytes: ByteArray, fileName: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/彩枢汇")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法写入相册")
        try {
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("无法写入相册")
            contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            contentResolver.delete(uri, null, null)
            throw error
        }
        return uri
    }

    /**
     * Replaces the whole column, including parts that did load, with the message and a retry that
     * starts a new load.
     */
    private fun showError(message: String) {
        content.removeAllViews()
        content.addView(line(message))
        content.addView(button("重试") { load() })
    }

    private fun yuan(cents: Long) = NativeMembershipPlansData.yuan(cents)

}

/**
 * PNG is lossless, so the quality argument 100 has no effect; the bytes are collected in memory.
 */
internal fun Bitmap.toPngBytes(): ByteArray =
    ByteArrayOutputStream().use { out -> compress(Bitmap.CompressFormat.PNG, 100, out); out.toByteArray() }
