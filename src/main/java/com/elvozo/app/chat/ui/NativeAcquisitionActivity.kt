/*
 * Shows a store's customer-acquisition page: funnel counts for a chosen date range, plus an
 * optional promotion package made of share text and a QR image. reload and the generate button
 * fetch data through read and hand the funnel JSON to render, which rebuilds the whole body.
 * loadPackage fills the shared pack and qr fields, which render, share and saveQr then read. Every
 * path that outlives a network or disk call compares an AuthStore snapshot taken before the call,
 * so results for one account are never kept, shared or saved after a switch to another.
 */
package com.elvozo.app.chat.ui

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.time.LocalDate
import java.util.concurrent.CancellationException

import com.elvozo.app.ShareFileProvider
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.nativeapp.NativeMarketingActionFlow
import com.elvozo.app.nativeapp.NativeProfessionalMarketingClient
import com.elvozo.app.nativeapp.NativeStoreActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class NativeAcquisitionActivity : NativeServicePageActivity() {
    companion object {
        /**
         * An empty jobId is stored as blank, so reload does not auto-load a package and the user
         * must press the generate button, which POSTs for a tool package instead.
         */
        fun intent(context: Context, jobId: String = ""): Intent =
            Intent(context, NativeAcquisitionActivity::class.java).putExtra("acquisition_job", jobId)
    }
    /**
     * The default range covers 30 days including today; for example, on the 31st of a month, from
     * is the 2nd.
     */
    var from: LocalDate = LocalDate.now().minusDays(29)
    var to: LocalDate = LocalDate.now()
    /**
     * pack and qr are assigned together, and only after the identity check in loadPackage passes,
     * so render sees either both or neither from one load.
     */
    private var pack: NativeAcquisitionPackage? = null
    private var qr: ByteArray? = null
    /**
     * Created on the first job-based load, reused by later ones and closed in onDestroy.
     */
    private var marketing: NativeProfessionalMarketingClient? = null

    // A button that only takes the width of its text instead of the full row.
    private fun compactButton(text: String, action: () -> Unit): Button =
        button(text, action).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page("获客推广", savedInstanceState)
    }

    override fun reload() = read({
        // Only the first reload with a job id downloads the package, so later reloads after a date
        // change reuse the stored pack and qr.
        if (pack == null && intent.getStringExtra("acquisition_job").isNullOrBlank().not()) loadPackage()
        NativeAcquisitionData.funnel(objectCall("/api/business/store-acquisition/funnel?from=$from&to=$to"), AuthStore.userId())
    }, ::render)

    private suspend fun loadPackage() {
        // Taken before any network call, so a login switch during the request or download makes
        // the check at the end fail.
        val initialSnapshot = AuthStore.snapshot()
        val jobId = intent.getStringExtra("acquisition_job").orEmpty()
        // Without a job id, the package comes from a POST with an empty body; with one, it comes
        // through the marketing client keyed by that jobId.
        val json =
            if (jobId.isBlank()) objectCall("/api/business/store-acquisition/tool-package", "POST", JSONObject())
            else (
                marketing
                    ?: NativeProfessionalMarketingClient(this).also {
                        marketing = it
                    }
                )
                .objectApi("/acquisition-package", JSONObject().put("jobId", jobId))
        val parsed = NativeAcquisitionData.pack(json, initialSnapshot.userId, ServerConfig.shareOrigin(this))
        val bytes =
            withContext(
                Dispatchers.IO
            ) {
                ChatGraph.api.download(parsed.qrPath).use { response ->
                    check(response.isSuccessful) { "二维码读取失败（${response.code}）" }
                    // Reads at most 65,537 bytes of the body before verifyQr checks them against
                    // the package's qrSha256.
                    val data = checkNotNull(response.body?.byteStream()) { "二维码内容为空" }.readNBytes(65_537)
                    NativeAcquisitionData.verifyQr(data, parsed.qrSha256)
                    // The decode only validates the image: a null or non-512×512 bitmap fails the
                    // load. The bitmap is then recycled because only the raw bytes are kept.
                    val b = checkNotNull(BitmapFactory.decodeByteArray(data, 0, data.size)) { "二维码无法显示" }
                    require(
                        b.width == 512 &&
                            b.height == 512
                    ) { "二维码尺寸无效" }
                    b.recycle()
                    data
                }
            }
        // If the account changed while downloading, this throws before the fields are touched, so
        // an earlier pack and qr stay in place.
        check(AuthStore.isCurrentIdentity(initialSnapshot)) { "登录账号已改变，请重新进入" }
        pack = parsed
        qr = bytes
    }

    private fun render(json: JSONObject) {
        body.removeAllViews()
        card().apply {
            addView(label("转发我的二维码，接待我的客户", 18f))
            addView(
                label(
                    "${
                        json.getString(
                            "storeName"
                        )
                    }\n顾客通过你的链接或二维码注册，新客户就记到本店。",
                    14f
                )
            )
            // The label depends on whether a package has already been loaded in this activity.
            val actionText = if (pack == null) "生成我的推广包" else "重新生成推广包"
            addView(compactButton(actionText) {
                // Always calls loadPackage, even when a package exists, then fetches the funnel
                // again so the page is redrawn with the new package.
                read({
                    loadPackage()
                    NativeAcquisitionData.funnel(
                        objectCall("/api/business/store-acquisition/funnel?from=$from&to=$to"),
                        AuthStore.userId()
                    )
                }, ::render)
            })
            // This card appears only after a loadPackage has succeeded; otherwise the page shows
            // just the generate button.
            pack?.let { item ->
                card().apply {
                    addView(label("我的专属推广包", 18f))
                    addView(label("客户归属：${item.storeName}", 14f))
                    // The bitmap is decoded again from the stored bytes on every render, since
                    // none is kept after validation.
                    qr?.let {
                        addView(
                            ImageView(this@NativeAcquisitionActivity).apply {
                                setImageBitmap(
                                    BitmapFactory.decodeByteArray(
                                        it,
                                        0,
                                        it.size
                                    )
                                )
                                contentDescription = "我的专属获客二维码"
                            },
                            LinearLayout.LayoutParams(dp(240), dp(240)).apply { gravity = Gravity.CENTER_HORIZONTAL }
                        )
                    }
                    addView(
                        NativeMarketingActionFlow(this@NativeAcquisitionActivity).apply {
                            addView(button("复制文案链接") {
                                val clipboard =
                                    getSystemService(CLIPBOARD_SERVICE) as
                                        ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("我的获客内容包", item.text))
                                toast("文案和专属链接已复制")
                            })
                            addView(button("分享二维码") { share(false) })
                            addView(button("分享内容包") { share(true) })
                            addView(
                                button("保存到相册") {
                                    saveQr()
                                }
                            )
                        }
                    )
                    // The share text starts hidden, and the button below toggles it between GONE
                    // and VISIBLE.
                    val textView = label(item.text, 14f).apply {
                        setTextIsSelectable(true)
                        visibility = View.GONE
                    }
                    addView(compactButton("查看推广文案") {
                        textView.visibility = if (textView.visibility == View.GONE) View.VISIBLE else View.GONE
                    })
                    addView(textView)
                    addView(
                        label(
                            "朋友收到图片后，可长按识别二维码。二维码打开的仍是同一个网址；微信若提示无法访问，可尝试右上角菜单在浏览器打开。",
                            13f
                        )
                    )
                }
            }
        }
        card().apply {
            addView(label("我的获客人数", 18f))
            addView(
                compactButton("开始：$from") {
                    chooseDate(true)
                }
            )
            addView(
                compactButton("结束：$to") {
                    chooseDate(false)
                }
            )
            // Each key listed in NativeAcquisitionData.metrics must be present, because getLong
            // throws on a missing key and render then fails.
            val metrics = json.getJSONObject("metrics")
            for ((key, name) in NativeAcquisitionData.metrics) {
                addView(label("$name  ${metrics.getLong(key)}", 17f))
            }
            addView(label("展示只统计查询页内展示，不含微信阅读量。顾客注册即归属并建档，主动发消息后进入接待。", 13f))
            addView(compactButton("查看客户档案") {
                startActivity(
                    NativeStoreActivity.intent(
                        this@NativeAcquisitionActivity,
                        "customers",
                        json.getLong("storeId")
                    )
                )
            })
        }
    }

    private fun chooseDate(start: Boolean) {
        val initial = if (start) from else to
        DatePickerDialog(
            this,
            { _, y, m, d ->
                val selected = LocalDate.of(y, m + 1, d)
                // The picker's month is zero-based, hence m + 1 when the date is built. Only the
                // edited end changes; the other end keeps its current value.
                val nextFrom = if (start) selected else from
                val nextTo = if (start) to else selected
                // Allows ranges where to is not before from and at most 366 days after it, i.e. 1
                // to 367 days inclusive. From 2024-01-01, 2025-01-01 is accepted and 2025-01-02 is
                // rejected.
                if (nextTo.isBefore(
                        nextFrom
                    ) ||
                    nextTo.isAfter(nextFrom.plusDays(366))
                ) {
                    toast("请选择不超过367天的日期范围")
                } else {
                    from = nextFrom
                    to = nextTo
                    // Only the funnel is fetched again here, because pack is already set and
                    // reload skips loadPackage.
                    reload()
                }
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth
        )
            .show()
    }

    private fun share(includeText: Boolean) {
        // Does nothing until a package and its QR bytes are both loaded.
        val current = pack ?: return
        val image = qr ?: return
        val snapshot = AuthStore.snapshot()
        scope.launch {
            try {
                val uri =
                    withContext(
                        Dispatchers.IO
                    ) { ShareFileProvider.writeShareFile(this@NativeAcquisitionActivity, image, "我的专属获客二维码.png") }
                // The file write may finish after the activity is gone or the account has changed;
                // in either case nothing is sent.
                if (!active || !AuthStore.isCurrentIdentity(snapshot)) return@launch
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Setting clipData along with the read-grant flag lets the chosen receiving
                    // app open the provider URI.
                    clipData = ClipData.newUri(contentResolver, "获客二维码", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The content-package share adds the promotion text to the same image.
                    if (includeText) putExtra(Intent.EXTRA_TEXT, current.text)
                }
                startActivity(
                    Intent.createChooser(
                        send,
                        if (includeText) {
                            "分享我的获客内容包"
                        } else {
                            "分享我的专属二维码"
                        }
                    )
                )
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation goes on propagating instead of being
                // reported as a failed share.
                throw error
            } catch (error: Exception) {
                if (active) toast("分享未完成：${error.message}")
            }
        }
    }

    /**
     * Writes the stored QR bytes into the shared Pictures collection through MediaStore; the
     * timestamp in the name keeps each save distinct.
     */
    private fun saveQr() {
        val image = qr ?: return
        val snapshot = AuthStore.snapshot()
        write({
            withContext(Dispatchers.IO) {
                check(AuthStore.isCurrentIdentity(snapshot)) { "登录账号已改变" }
                val values = ContentValues().apply {
                    put(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        "彩枢汇-我的获客二维码-${System.currentTimeMillis()}.png"
                    )
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/彩枢汇")
                    // A pending entry stays hidden from other apps until IS_PENDING is cleared
                    // after the bytes are written.
                    put(
                        MediaStore
                            .Images
                            .Media
                            .IS_PENDING,
                        1
                    )
                }
                val destination = contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: error("无法创建相册图片")
                try {
                    contentResolver.openOutputStream(destination)?.use { it.write(image) }
                        ?: error("无法保存图片")
                    // Checked again after writing, so an account switch mid-save also ends in the
                    // delete below.
                    check(AuthStore.isCurrentIdentity(snapshot)) { "登录账号已改变" }
                    ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }.let {
                        contentResolver.update(destination, it, null, null)
                    }
                } catch (error: Exception) {
                    // Any failure removes the half-made gallery entry, then rethrows so write sees
                    // the error.
                    contentResolver.delete(destination, null, null)
                    throw error
                }
            }
            "二维码已保存到相册，可发给朋友或用于朋友圈配图"
        })
    }

    override fun onDestroy() {
        // Closed before super.onDestroy; it is null if no job-based package was ever loaded.
        marketing?.close()
        super.onDestroy()
    }
}
