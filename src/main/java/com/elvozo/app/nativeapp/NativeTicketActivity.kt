/*
 * Lets the user check a lottery ticket from a photo taken with the camera, an image picked from
 * documents, or pasted text. Images are decoded and downscaled off the main thread, then sent as a
 * Base64 JPEG to the server OCR endpoint, and the text it returns goes to runTextCheck, the same
 * method the paste button calls. runTextCheck detects the game through NativeTicketScannerData,
 * fetches the matching draw with loadDraw and renders a prize card. Every step writes its progress
 * and errors into the shared status and result views. Those views are created by renderContent, so
 * it must run before any of these paths, and cameraOutUri carries the pending photo target across
 * the trip to the camera app.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeTicketActivity : Activity() {
    companion object {
        /**
         * The request codes tell onActivityResult which picker returned; any other code ends in
         * its else branch without touching status.
         */
        private const val REQUEST_CAMERA = 9001
        private const val REQUEST_ALBUM = 9002
        @JvmStatic fun intent(context: Context): Intent = Intent(context, NativeTicketActivity::class.java)
    }

    /**
     * Main.immediate keeps every status and result write on the UI thread. SupervisorJob stops one
     * failed check from cancelling later launches, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy, so the client is built on first use, once the activity can serve as its context.
     */
    private val api by lazy { NativeApiClient(this) }
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var result: LinearLayout
    private lateinit var textInput: EditText
    /**
     * Set just before the camera launches and cleared once its result is handled. It is saved in
     * the instance state so the activity can still find the photo if it is recreated while the
     * camera app is in front.
     */
    private var cameraOutUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraOutUri = savedInstanceState?.getString("cameraOutUri")?.let(Uri::parse)
        buildUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraOutUri?.let { outState.putString("cameraOutUri", it.toString()) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera branch is tested first because the camera writes into EXTRA_OUTPUT and its
        // data intent may be null. The second branch is reached only for the album. An album
        // result that is OK but has a null intent falls through to else.
        when {
            requestCode == REQUEST_CAMERA && resultCode == RESULT_OK -> {
                cameraOutUri?.let(::uploadUri)
                cameraOutUri = null
            }
            resultCode == RESULT_OK && data != null -> when (requestCode) {
                // When the picker returns an intent whose data is null, nothing is uploaded and
                // status is left unchanged.
                REQUEST_ALBUM -> data.data?.let(::uploadUri)
            }
            else -> {
                cameraOutUri = null
                if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_ALBUM) {
                    status.text = "未选择图片，可继续拍照、选择相册或粘贴票面文字"
                }
            }
        }
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { AppColors.page } }
        val header = FrameLayout(this).apply { appBackgroundColor { AppColors.panel }; elevation = dp(2).toFloat() }
        ImageButton(this).apply {
            setImageResource(R.drawable.ic_chat_back); appImageTint { AppTheme.colors(context).text }; appBackgroundColor { Color.TRANSPARENT }; contentDescription = "返回"; setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { finish() }
        }.also { header.addView(it, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.CENTER_VERTICAL or Gravity.START)) }
        TextView(this).apply { text = "扫码验奖"; textSize = 18f; appTextColor { AppColors.text }; gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD }
            .also { header.addView(it, FrameLayout.LayoutParams(-1, dp(52)).apply { leftMargin = dp(48); rightMargin = dp(48) }) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(28)) }
        root.addView(header, LinearLayout.LayoutParams(-1, dp(52)))
        // A height of 0 with weight 1 makes the scroll area fill whatever height the header
        // leaves.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // The header grows by the top system-bar inset and pads its content below it, and the root
        // is padded by the bottom inset so the last card stays above the navigation bar.
        root.setOnApplyWindowInsetsListener { _, insets ->
            val safe = insets.getInsets(WindowInsets.Type.systemBars())
            header.layoutParams.height = dp(52) + safe.top
            header.setPadding(0, safe.top, 0, 0); root.setPadding(0, 0, 0, safe.bottom); insets
        }
        // Light status bar icons (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or 0x2000
        renderContent()
    }

    private fun renderContent() {
        // Clears and rebuilds every view, so calling this again reassigns status, result and
        // textInput to fresh views.
        body.removeAllViews()
        body.addView(intro("票面识别", "支持双色球、福彩3D核奖；其余彩种会明确提示建设状态。"))
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(primaryButton("拍照识别") { openCamera() }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(6) })
            addView(secondaryButton("相册选择") { openAlbum() }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginStart = dp(6) })
        })
        status = TextView(this).apply {
            text = "服务器 OCR（PaddleOCR）识别票面文字后核奖"
            textSize = 13f
            appTextColor { AppColors.muted }
            setPadding(0, dp(10), 0, dp(10))
            contentDescription = text
        }
        body.addView(status)
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.panel }
            setPadding(dp(14), dp(12), dp(14), dp(14))
            elevation = dp(1).toFloat()
            addView(TextView(context).apply { text = "也可以粘贴票面文字"; textSize = 15f; appTextColor { AppColors.text }; typeface = Typeface.DEFAULT_BOLD })
            // The two buttons below read textInput through the field when they are clicked, so
            // they always see the current view.
            textInput = EditText(context).apply {
                hint = "例如：双色球 2026086期 02+05+09+13+17+28 + 15 [1倍]"
                minLines = 3
                gravity = Gravity.TOP or Gravity.START
                textSize = 14f
                setPadding(dp(10), dp(10), dp(10), dp(10))
                contentDescription = "票面文字输入"
            }
            addView(textInput, LinearLayout.LayoutParams(-1, dp(104)).apply { topMargin = dp(8) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Moves the cursor to the end so typing continues after the sample text.
                addView(secondaryButton("填入示例") { textInput.setText("中国福利彩票 双色球 2026086期 02+05+09+13+17+28 + 15 [1倍]"); textInput.setSelection(textInput.length()) },
                    LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(6) })
                addView(primaryButton("按文字核奖") { runTextCheck(textInput.text.toString()) }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(6) })
            }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        }, LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        result = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; contentDescription = "核奖结果" }
        body.addView(result)
        body.addView(TextView(this).apply { text = "线下实体店或者彩票中心兑奖为准"; textSize = 12f; appTextColor { AppColors.muted }; setPadding(0, dp(12), 0, 0) })
    }

    private fun openCamera() {
        // Each shot gets a new timestamped file under cacheDir/camera.
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "ticket_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared for this app, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "com.elvozo.app.fileprovider", file)
        cameraOutUri = uri
        // Grant flags cover an intent's data and ClipData but not its extras, so the output URI is
        // also placed in ClipData to pass write access to the camera app.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("ticket-camera", uri) }
        // With no activity to handle the capture, the pending URI is dropped so a later result
        // cannot upload a file that never existed.
        if (intent.resolveActivity(packageManager) == null) {
            cameraOutUri = null; status.text = "设备没有可用相机，请改用相册选择"
            return
        }
        status.text = "等待相机返回票面照片…"
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    private fun openAlbum() {
        // The returned URI is read once, right away, in uploadUri, so no persistable permission is
        // taken.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
        startActivityForResult(intent, REQUEST_ALBUM)
    }

    private fun uploadUri(uri: Uri) {
        status.text = "正在读取票面图片…"
        scope.launch {
            try {
                val image = withContext(Dispatchers.IO) {
                    // use accepts a null stream, and the explicit null check turns it into an
                    // exception that the catch below reports.
                    contentResolver.openInputStream(uri).use { input ->
                        if (input == null) throw IllegalArgumentException("无法读取相册图片")
                        val source = BitmapFactory.decodeStream(input) ?: throw IllegalStateException("图片格式无法解析")
                        // The decoded source is recycled once encoding finishes, since only the
                        // Base64 string is needed afterwards.
                        encodeBitmap(source).also { source.recycle() }
                    }
                }
                requestOcr(image)
            } catch (exception: Exception) {
                // Only read, decode and encode failures reach here, because requestOcr catches its
                // own errors.
                status.text = "图片读取失败：${exception.message ?: "未知错误"}"
            }
        }
    }

    private fun uploadBitmap(bitmap: Bitmap) {
        status.text = "正在准备票面图片…"
        scope.launch {
            // The caller's bitmap is recycled after encoding, so it must not be used afterwards.
            val image = withContext(Dispatchers.IO) { encodeBitmap(bitmap) }.also { bitmap.recycle() }
            requestOcr(image)
        }
    }

    private suspend fun requestOcr(image: String) {
        status.text = "正在识别票面文字（服务器 PaddleOCR）…"
        try {
            val payload = JSONObject().put("image", image).put("tiled", false)
            val response = api.request("/api/ticket/ocr", "POST", payload)
            // A body that is not a JSON object becomes an empty object, which then fails the text
            // lookup and ends in the no-text message.
            val json = response.json as? JSONObject ?: JSONObject()
            // The recognized text may sit at the top level or under "data"
            val text = json.optString("text").takeIf { it.isNotBlank() }
                ?: json.optJSONObject("data")?.optString("text")?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("未识别到文字")
            // Runs on the main thread; runTextCheck launches its own coroutine for the draw
            // lookup.
            runTextCheck(text)
        } catch (error: NativeApiException) {
            status.text = "识别失败：${error.error.message}；可改用下方粘贴方式"
        } catch (error: Exception) {
            status.text = "识别失败：${error.message ?: "未知错误"}；可改用下方粘贴方式"
        }
    }

    private fun runTextCheck(raw: String) {
        // Only surrounding whitespace is trimmed; blank input stops here with a prompt and leaves
        // the earlier result cards in place.
        val text = raw.trim()
        if (text.isBlank()) {
            status.text = "请先拍照、选择图片或粘贴票面文字"
            return
        }
        status.text = "识别成功，正在核奖…"
        result.removeAllViews()
        // Only the first 400 characters are shown, but the full text is used for detection and
        // parsing.
        result.addView(textCard("识别文字", text.take(400)))
        val game = NativeTicketScannerData.detectGame(text)
        if (game == null) {
            status.text = "未识别出彩种，请确认票面照片清晰"
            result.addView(messageCard(status.text.toString()))
            return
        }
        // Only ssq and fc3d are checked; any other detected code gets a message naming the game
        // through gameName.
        if (game != "ssq" && game != "fc3d") {
            status.text = "已识别票面，当前彩种核奖建设中"
            result.addView(messageCard("已识别为${gameName(game)}票面，该彩种核奖建设中（当前支持双色球/福彩3D）"))
            return
        }
        scope.launch {
            try {
                val check = if (game == "ssq") {
                    val ticket = NativeTicketScannerData.parseSsqTicket(text)
                    // ticket.issue is used first, then drawIssue. If both are blank, loadDraw
                    // falls back to the last history row.
                    val draw = loadDraw("ssq", ticket.issue.ifBlank { ticket.drawIssue }) ?: throw IllegalStateException("开奖数据加载失败：暂无对应期号")
                    NativeTicketScannerData.calculateSsq(ticket, draw).let { it to "双色球" }
                } else {
                    val ticket = NativeTicketScannerData.parseFc3dTicket(text)
                    val draw = loadDraw("fc3d", ticket.issue) ?: throw IllegalStateException("开奖数据加载失败：暂无对应期号")
                    // fc3d is checked against the draw's digits only.
                    NativeTicketScannerData.calculateFc3d(ticket, draw.digits).let { it to "福彩3D" }
                }
                status.text = "核奖完成"
                result.addView(prizeCard(check.first, check.second))
            } catch (error: NativeApiException) {
                status.text = "开奖数据加载失败：${error.error.message}"
                result.addView(messageCard(status.text.toString()))
            } catch (error: Exception) {
                status.text = "核奖失败：${error.message ?: "解析异常"}"
                result.addView(messageCard(status.text.toString()))
            }
        }
    }

    private suspend fun loadDraw(game: String, period: String): NativeTicketDraw? {
        // The whole history for the game is fetched on every check.
        val lottery = NativeLotteryData.history(api.request("/api/lottery/history/$game"), Int.MAX_VALUE)
        // Falls back to the last row when the period is blank; a period that is not found gives null
        val row = (if (period.isBlank()) lottery.lastOrNull() else lottery.firstOrNull { it.period == period }) ?: return null
        // With no zones, values 1,5,9,13,17,28,15 become red 01,05,09,13,17,28 and blue 15. For
        // fc3d each of the first three values keeps its last character, so 07 becomes 7.
        return if (game == "ssq") NativeTicketDraw(row.period, row.date, (row.zones["red"] ?: row.values.take(6)).map { it.padStart(2, '0') }, (row.zones["blue"] ?: row.values.drop(6).take(1)).map { it.padStart(2, '0') })
        else NativeTicketDraw(row.period, row.date, digits = row.values.take(3).map { it.takeLast(1) })
    }

    private fun prizeCard(check: NativeTicketCheckResult, gameName: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        appBackgroundColor { AppColors.panel }
        setPadding(dp(14), dp(14), dp(14), dp(14))
        elevation = dp(1).toFloat()
        addView(TextView(context).apply { text = "核奖结果（$gameName · 真算）"; textSize = 16f; appTextColor { AppColors.accent }; typeface = Typeface.DEFAULT_BOLD })
        addView(TextView(context).apply {
            // The red highlight and winning text are chosen only when totalPrize is above zero.
            text = if (check.totalPrize > 0) "检测到中奖 · ¥${check.totalPrize}" else "未达到派奖条件 · ¥0"
            textSize = 20f
            appTextColor { if (check.totalPrize > 0) Color.rgb(209, 79, 57) else AppColors.muted }
            setPadding(0, dp(8), 0, dp(8))
        })
        if (check.rows.isEmpty()) addView(messageText("未中奖或未命中固定奖级"))
        // The total on each line is the row amount times the ticket multiple, e.g. an amount of 5
        // with multiple 2 shows ¥10.
        check.rows.forEach { addView(messageText("${it.level}  ·  ${it.tickets} 注 × ¥${it.unitPrize} × ${check.multiple} 倍 = ¥${it.amount * check.multiple}")) }
        if (check.note.isNotBlank()) addView(messageText(check.note))
        addView(messageText("投注注数：${check.betCount}；以官方兑奖结果为准"))
    }

    private fun textCard(title: String, body: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        appBackgroundColor { AppColors.panel }
        setPadding(dp(14), dp(12), dp(14), dp(12))
        addView(TextView(context).apply { text = title; textSize = 13f; appTextColor { AppColors.accent } })
        addView(TextView(context).apply { text = body; textSize = 13f; appTextColor { AppColors.text }; setPadding(0, dp(5), 0, 0) })
        // Layout params are set here so the top margin applies when the card is added with a plain
        // addView(view).
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
    }

    private fun messageCard(message: String): View = textCard("处理状态", message)
    private fun messageText(message: String): TextView = TextView(this).apply { text = message; textSize = 13f; appTextColor { AppColors.muted }; setPadding(0, dp(4), 0, dp(4)) }

    private fun intro(title: String, detail: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { text = title; textSize = 17f; appTextColor { AppColors.text }; typeface = Typeface.DEFAULT_BOLD })
        addView(TextView(context).apply { text = detail; textSize = 13f; appTextColor { AppColors.muted }; setPadding(0, dp(5), 0, dp(14)) })
    }

    private fun primaryButton(text: String, onClick: () -> Unit): Button = Button(this).apply {
        // Both minHeight and minimumHeight are set so the 48dp floor holds at the TextView and
        // View levels.
        appControlTheme(); this.text = text; isAllCaps = false; minHeight = dp(48); minimumHeight = dp(48); appTextColor { Color.WHITE }
        AppTheme.bind(this, "background-tint") { backgroundTintList = ColorStateList.valueOf(AppColors.primary) }
        contentDescription = text
        setOnClickListener { onClick() }
    }

    private fun secondaryButton(text: String, onClick: () -> Unit): Button = Button(this).apply {
        appControlTheme(); this.text = text; isAllCaps = false; minHeight = dp(48); minimumHeight = dp(48); contentDescription = text
        setOnClickListener { onClick() }
    }

    private fun encodeBitmap(source: Bitmap): String {
        // Wider images are scaled to 1600px wide, keeping the aspect ratio with integer math:
        // 4000×3000 becomes 1600×1200.
        val scaled = if (source.width > 1600) {
            val height = source.height * 1600 / source.width
            Bitmap.createScaledBitmap(source, 1600, height, true)
        } else source
        return ByteArrayOutputStream().use {
            // JPEG quality is 88; a false return from compress is turned into an exception for the
            // caller's catch.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 88, it)) throw IllegalStateException("图片编码失败")
            Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
        }.also { if (scaled != source) scaled.recycle() }
    }

    /**
     * Codes outside this map are shown unchanged.
     */
    private fun gameName(game: String): String = mapOf("dlt" to "大乐透", "kl8" to "快乐8", "pl3" to "排列3", "pl5" to "排列5")[game] ?: game
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5 = 28.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
