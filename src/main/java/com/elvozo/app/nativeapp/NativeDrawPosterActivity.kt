/*
 * Draw-result poster: the latest draws of every game in GAME_ORDER on a themed poster with the
 * store's own lines, avatar and QR code. The preview sits above the editor; the handle between them
 * moves the split. The poster saves to the album or goes to the share sheet as a PNG.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the latest draws on a poster that the editor below it customises, then writes the poster
 * out as PNG bytes. The preview is rebuilt from the editor fields each time renderPreview runs.
 * Nothing is drawn until the draw list has loaded.
 */
class NativeDrawPosterActivity : Activity() {
    companion object {
        /**
         * Only games with these codes reach the poster; the fetch drops every other code.
         */
        val GAME_ORDER = listOf("ssq", "dlt", "fc3d", "pl3", "pl5", "kl8")
        private const val REQUEST_AVATAR = 7201
        private const val REQUEST_QR = 7202
        @JvmStatic fun intent(context: Context): Intent = Intent(context, NativeDrawPosterActivity::class.java)
    }

    /**
     * The scope runs on the main thread and is cancelled in onDestroy. SupervisorJob keeps a
     * failed export or image pick from cancelling the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api by lazy { NativeApiClient(this) }
    /**
     * Read once, when the activity is constructed. It picks the per-user avatar file used at 72.
     */
    val userId: Long = AuthStore.userId()
    lateinit var root: LinearLayout
    lateinit var previewArea: FrameLayout
    lateinit var editorPanel: ScrollView
    lateinit var posterView: NativeDrawPosterView
    lateinit var topEdit: EditText
    lateinit var topCount: TextView
    lateinit var bottomCount: TextView
    private lateinit var bottomEdit: EditText
    private lateinit var storeEdit: EditText
    private lateinit var theme: Spinner
    private lateinit var status: TextView
    private var games: List<NativeDrawSummary> = emptyList()
    private var avatar: Bitmap? = null
    private var qr: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved avatar is restored only if the file exists. decodeFile gives null for an
        // unreadable file, which leaves the poster without an avatar.
        avatar = avatarFile(userId).takeIf(File::isFile)?.let { BitmapFactory.decodeFile(it.path) }
        posterView = NativeDrawPosterView(this)
        // The poster is wrap-content wide and match-parent tall, centred in the preview area.
        previewArea = FrameLayout(this).apply { addView(posterView, FrameLayout.LayoutParams(-2, -1, android.view.Gravity.CENTER)) }
        val editor = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(16)) }
        editorPanel = ScrollView(this).apply { addView(editor) }
        status = text("正在读取最新开奖…")
        // The 16-character filter matches the "/16" counter at 81, and the 24 at 79 matches 82.
        // The counters start from the length of the first preset.
        topEdit = EditText(this).apply { setText(NativeDrawPosterOptions.topPresets.first()); contentDescription = "海报标语"; filters = arrayOf(InputFilter.LengthFilter(16)) }
        bottomEdit = EditText(this).apply { setText(NativeDrawPosterOptions.bottomPresets.first()); contentDescription = "海报寄语"; filters = arrayOf(InputFilter.LengthFilter(24)) }
        storeEdit = EditText(this).apply { setText(AuthStore.snapshot().userName.orEmpty()); contentDescription = "门店信息"; isSingleLine = true }
        topCount = text("${topEdit.length()}/16")
        bottomCount = text("${bottomEdit.length()}/24")
        topEdit.addTextChangedListener(PosterTextWatcher(topEdit, this))
        bottomEdit.addTextChangedListener(PosterTextWatcher(bottomEdit, this))
        storeEdit.addTextChangedListener(PosterTextWatcher(storeEdit, this))
        val themes = NativeDrawPosterThemes.list
        theme = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, themes.map { it.label })
            contentDescription = "海报配色"
            // indexOfFirst returns -1 when defaultId is missing from the list; coerceAtLeast(0)
            // then selects the first theme.
            setSelection(themes.indexOfFirst { it.id == NativeDrawPosterThemes.defaultId }.coerceAtLeast(0))
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                // Any selection, including the spinner's first one, calls renderPreview. That does
                // nothing until games is filled, so a theme chosen earlier first shows at the
                // render after loading.
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, position: Int, id: Long) = renderPreview()
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
            }
        }
        listOf(status, topEdit, topCount, bottomEdit, bottomCount, storeEdit, theme).forEach(editor::addView)
        editor.addView(button("选择头像") { pick(REQUEST_AVATAR) })
        editor.addView(button("选择二维码") { pick(REQUEST_QR) })
        editor.addView(button("保存海报") { export(share = false) })
        editor.addView(button("分享海报") { export(share = true) })
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
            // The preview and the editor each get height 0 and weight 1, so they split the space
            // left by the 24 dp handle equally.
            addView(previewArea, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(PosterHandleView(this@NativeDrawPosterActivity), LinearLayout.LayoutParams(-1, dp(24)))
            addView(editorPanel, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        setContentView(root)
        scope.launch {
            try {
                // Games outside GAME_ORDER and games with no values are dropped before sorting. An
                // empty result leaves the poster model unset.
                games = NativeLotteryData.latest(api.request("/api/lottery/latest"), AuthStore.snapshot().lotteryVersion)
                    .filter { it.game in GAME_ORDER && it.values.isNotEmpty() }.sortedWith(GameOrderComparator())
                // Each entry is the game name and its period, joined with "、"; with nothing left
                // the status says there is no data.
                status.text = if (games.isEmpty()) "暂无开奖数据" else "最新开奖：${games.joinToString("、") { "${it.name} ${it.period}期" }}"
                renderPreview()
            } catch (error: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that, after onDestroy, the coroutine stops instead
                // of writing to the status view.
                throw error
            } catch (error: Exception) {
                // The server's error message is preferred, then the exception's message, then the
                // fixed fallback.
                status.text = (error as? NativeApiException)?.error?.message ?: error.message ?: "开奖读取失败"
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun renderPreview() {
        // This guard keeps the model null until games load, which is what export checks at 143.
        if (games.isEmpty()) return
        posterView.model = NativePosterModel(
            games = games,
            topText = topEdit.text.toString(),
            bottomText = bottomEdit.text.toString(),
            avatar = avatar,
            qr = qr,
            storeLine = storeEdit.text.toString().trim(),
            stamp = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()),
            themeId = NativeDrawPosterThemes.list.getOrNull(theme.selectedItemPosition)?.id ?: NativeDrawPosterThemes.defaultId,
        )
    }

    private fun export(share: Boolean) {
        if (posterView.model == null) return toast("海报数据尚未就绪")
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.Default) {
                    // Rendering and PNG encoding run on Dispatchers.Default, off the main thread.
                    // PNG is lossless, so the quality argument 100 has no effect.
                    ByteArrayOutputStream().use { renderPoster().compress(Bitmap.CompressFormat.PNG, 100, it); it.toByteArray() }
                }
                // The stamp has one-second resolution and goes into the saved or shared file name.
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date())
                if (share) {
                    // The file is written on IO. The invoke receives the coroutine scope as its
                    // argument.
                    val uri = withContext(Dispatchers.IO) { NativeDrawPosterShareUri(this@NativeDrawPosterActivity, bytes, stamp)(this) }
                    // FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the chooser open the
                    // content Uri.
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享开奖海报"))
                } else {
                    withContext(Dispatchers.IO) { saveGeneratedPoster(bytes, stamp) }
                    toast("开奖海报已保存到相册")
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (error: Exception) {
                // A save or share failure is reported as a toast with the exception's message or
                // the fallback.
                toast(error.message ?: "海报导出失败")
            }
        }
    }

    private fun pick(requestCode: Int) {
        // The request code decides, in onActivityResult, whether the chosen image becomes the
        // avatar or the QR.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: return
        // A cancelled pick, or one with no data, returns without any message.
        if (resultCode != RESULT_OK) return
        scope.launch {
            val chosen = withContext(Dispatchers.IO) {
                when (requestCode) {
                    // For the avatar, a null at any step of the chain gives null. Only a non-null
                    // square reaches saveAvatarSquare, which persists it for the next launch.
                    REQUEST_AVATAR -> loadAvatarSource(uri)?.let(::cropAvatarSquare)?.also(::saveAvatarSquare)
                    REQUEST_QR -> loadQrSource(uri)?.let(::cropQrSquare)
                    else -> null
                }
            } ?: return@launch toast("图片无法读取")
            // Only REQUEST_AVATAR and REQUEST_QR get here with an image, so the else branch always
            // means the QR.
            if (requestCode == REQUEST_AVATAR) avatar = chosen else qr = chosen
            renderPreview()
        }
    }

    /** Decodes an image no larger than [maximum] pixels on its long side. */
    fun decodeUri(uri: Uri, maximum: Int): Bitmap? {
        // This first pass reads only the dimensions. If the stream can't be opened or the data
        // isn't an image, the bounds stay at or below zero and the method returns null at 192.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // The sample doubles while half the long side still reaches maximum. Example: 4000×3000
        // with maximum 1000 gives 2000≥1000 (sample 2), then 1000≥1000 (sample 4), then 500 stops
        // the loop, so the image decodes at about 1000×750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maximum) sample *= 2
        // The stream is opened a second time because the bounds pass has already consumed the
        // first one.
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    /** The centred square of an avatar, at most 512 px. */
    fun squareAvatar(source: Bitmap): Bitmap = square(source, 512)

    /** The centred square of a QR image, at most 640 px so its modules stay sharp. */
    fun squareQr(source: Bitmap): Bitmap = square(source, 640)

    /**
     * There is one file per user id in private storage, so switching accounts does not show
     * another user's avatar.
     */
    fun avatarFile(userId: Long) = File(filesDir, "draw-poster-avatar-$userId.png")

    private fun square(source: Bitmap, limit: Int): Bitmap {
        val side = min(source.width, source.height)
        // The crop is centred. Example: 1200×800 gives side 800 and offsets (200, 0).
        val cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        // The image is scaled down only when it is larger than the limit. An 800 px avatar square
        // becomes 512×512, while a 400 px one keeps its size.
        return if (side > limit) Bitmap.createScaledBitmap(cropped, limit, limit, true) else cropped
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        appControlTheme(); text = label; isAllCaps = false; setOnClickListener { action() }
    }

    private fun text(value: String) = TextView(this).apply { text = value; textSize = 13f; appTextColor { AppColors.text } }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. Example: 3 dp at density 1.5 is
     * 4.5 + 0.5 = 5 px.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
