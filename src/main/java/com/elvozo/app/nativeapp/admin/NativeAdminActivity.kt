/*
 * The platform back office (平台后台). Each instance shows one screen, named by the "admin_screen"
 * extra (the overview when absent) with the target id of a detail screen in "admin_target_id";
 * navigate(key, id) opens another instance, and the section strip switches this one in place. The
 * screens themselves are the render functions of this package; this class holds what they share:
 * the admin API for the signed-in snapshot (every call passes NativeAdminApi.verify), the content
 * column, load and runWrite with their busy and revision guards, forms and confirmations in
 * dialogs, file picking, previews, and the filter and paging state the screens keep here.
 */
package com.elvozo.app.nativeapp.admin

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.nativeapp.membershipEditions as editions
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor
import java.io.File
import java.net.URLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NativeAdminActivity : Activity() {
    internal lateinit var api: NativeAdminApi
    /**
     * Read through api on every access, so it always gives the snapshot api was built with.
     */
    internal val owner: AuthStore.Snapshot get() = api.owner
    /**
     * The column inside the scroll view; content sits in it, and runWrite puts its cancel button
     * above content at index 0.
     */
    lateinit var body: LinearLayout
    lateinit var content: LinearLayout
    /**
     * The header button; it refreshes normally, and runWrite disables it and shows write progress
     * in it while busy.
     */
    lateinit var topAction: Button
    private lateinit var heading: TextView
    private lateinit var bottomBar: FrameLayout
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The running load, cancelled by the next load and by deny.
     */
    private var loadJob: Job? = null
    /**
     * Every dialog shown through dialog(), kept so closeDialogs and deny can dismiss them all.
     */
    private val dialogs = mutableListOf<AlertDialog>()
    /**
     * The size limit and callback of a file pick in progress, set by chooseFile and consumed once
     * by onActivityResult.
     */
    private var picking: Pair<Long, (AdminFile) -> Unit>? = null
    /**
     * The key that reload maps to a render function, set from the extra in onCreate or by the
     * section strip.
     */
    private var screen = "overview"

    /** True while a write runs; commands and new writes wait for it. */
    var busy = false
    /**
     * True between onResume and onPause.
     */
    var resumed = false
    /** Bumped by every load, so a write started on an earlier view reports no success on this one. */
    var revision = 0L
    /**
     * The record a detail screen shows; open resets it to 0.
     */
    var targetId = 0L
    /**
     * The search text and zero-based page that listRender uses; open clears both.
     */
    var filter = ""
    var page = 0
    var groupStatus = ""
    var contactsVisible = false
    var contactDirectory: Map<Long, JSONObject> = emptyMap()
    var userIdentityFilter = "all"
    var userVersionFilter = "all"
    var userStatusFilter = "all"
    /**
     * The merchant-review list's status filter, page and page size; open does not reset these, and
     * neither do the user filters above.
     */
    var merchantReviewStatus = "pending"
    var merchantReviewPage = 0
    var merchantReviewPageSize = 10
    internal var learningUpload: AdminLearningUpload? = null
    val membershipEditions: Map<String, String> get() = editions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AuthStore is initialised before the snapshot is taken that api keeps as its owner.
        AuthStore.init(this)
        api = NativeAdminApi(this, AuthStore.snapshot())
        screen = intent.getStringExtra(EXTRA_SCREEN) ?: "overview"
        targetId = intent.getLongExtra(EXTRA_TARGET, 0L)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { AppColors.page } }
        heading = caption("", 18).apply { typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER_VERTICAL }
        // command returns a View, so the cast gives the Button whose text and enabled state
        // runWrite and progress change.
        topAction = command("刷新") { reload() } as Button
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(12), px(6), px(8), px(6))
            addView(heading, LinearLayout.LayoutParams(0, -2, 1f))
            addView(topAction)
        })
        val strip = LinearLayout(this).apply { setPadding(px(8), 0, px(8), px(4)) }
        // Each section button switches this instance in place through open; navigate opens a new
        // one instead.
        sections.forEach { (key, label) -> strip.addView(command(label) { open(key) }) }
        root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(strip) })
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(12), px(8), px(12), px(16)); addView(content) }
        // Height 0 with weight 1 lets the scroll view fill the space between the header rows and
        // the bottom bar.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Hidden until a screen calls showPageBottomBar; each load hides and empties it again.
        bottomBar = FrameLayout(this).apply { visibility = View.GONE }
        root.addView(bottomBar)
        setContentView(root)
        reload()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Once api.current() reports false on return to the activity, the console is replaced by
        // the deny panel.
        if (!api.current()) deny("登录账号已变化，请重新进入平台后台")
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Dialogs are dismissed before the scope is cancelled, so none outlives the activity.
        closeDialogs()
        scope.cancel()
        super.onDestroy()
    }

    /** Draws the current screen again from the server. */
    fun reload() {
        // Screens without a title entry fall back to the generic back-office heading.
        heading.text = titles[screen] ?: "平台后台"
        // Any key not listed, "overview" included, draws the overview.
        when (screen) {
            "users" -> renderUsers()
            "user" -> renderUser()
            "groups" -> renderGroups()
            "revenue" -> renderRevenue()
            "video-templates" -> renderVideoTemplates()
            "douyin" -> renderDouyin()
            "advertisements" -> renderAdvertisements()
            "configuration" -> renderConfiguration()
            "professional" -> renderProfessional()
            "learning" -> renderLearning()
            "learning-item" -> renderLearningItem()
            "merchant-review" -> renderMerchantReview()
            "merchant-review-item" -> renderMerchantReviewItem()
            "moderation" -> renderModeration()
            "violations" -> renderViolations()
            "feedback" -> renderFeedback()
            "data-requests" -> renderDataRequests()
            "permission-applications" -> renderPermissionApplications()
            "social-settings" -> renderSocialSettings()
            "pricing" -> renderPricing()
            else -> renderOverview()
        }
    }

    /** Opens a screen in a new instance, on top of this one. */
    fun navigate(key: String, id: Long = 0) {
        // The new instance reads the screen key and target id from the extras in its own onCreate;
        // id defaults to 0 for list screens.
        startActivity(Intent(this, NativeAdminActivity::class.java).putExtra(EXTRA_SCREEN, key).putExtra(EXTRA_TARGET, id))
    }

    private fun open(key: String) {
        // Only targetId, filter, page and groupStatus are reset; the user and merchant-review
        // filters keep their values across section switches.
        screen = key; targetId = 0; filter = ""; page = 0; groupStatus = ""
        reload()
    }

    /**
     * Clears the content and runs [loader]; its value is drawn by [render] unless another load
     * started meanwhile. A refused admin gate ends in deny, any other failure in a retry panel.
     */
    fun <T> load(loader: suspend () -> T, render: (T) -> Unit) {
        // The pre-incremented revision identifies this load; the later checks compare against it,
        // and deny or any newer load makes them differ.
        val version = ++revision
        loadJob?.cancel()
        hidePageBottomBar()
        content.removeAllViews()
        content.addView(caption("正在读取…", 13))
        loadJob = scope.launch {
            try {
                val value = loader()
                // A load overtaken while loader ran draws nothing, even when it was not cancelled
                // in time.
                if (version != revision) return@launch
                content.removeAllViews()
                render(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (version != revision) return@launch
                // An expired session, or a snapshot that is no longer current, ends in deny; any
                // other failure draws a retry panel that calls reload.
                if (NativeAdminAccess.isSessionExpired(e) || !api.current()) deny(e.message ?: "管理员授权已失效")
                else {
                    content.removeAllViews()
                    content.addView(emptyPanel("读取失败", e.message ?: "请稍后重试"))
                    content.addView(command("重新读取") { reload() })
                }
            }
        }
    }

    /** Runs one write at a time, with a cancel button while it lasts (see NativeAdminRunWrite). */
    fun runWrite(work: suspend () -> Unit) {
        // A second write while one runs is dropped silently rather than queued.
        if (busy) return
        busy = true
        topAction.text = "处理中"; topAction.isEnabled = false
        // Created with an empty action because the job it cancels exists only after the launch
        // below.
        val cancel = command("取消当前操作") {} as Button
        body.addView(cancel, 0)
        // The revision at start goes with the write, so the overload can tell whether a load has
        // happened since.
        val job = scope.launch { runWrite(work, revision, cancel) }
        cancel.setOnClickListener { job.cancel() }
    }

    /** Shows a write's progress in the header action, which the write restores when it ends. */
    fun progress(text: String) = runOnUiThread { topAction.text = text }

    /** The admin gate refused: nothing of the console stays on screen. */
    fun deny(message: String) {
        // Bumping revision makes an in-flight load's result and error both be ignored.
        revision++
        loadJob?.cancel()
        closeDialogs()
        hidePageBottomBar()
        content.removeAllViews()
        content.addView(emptyPanel("无法进入平台后台", message))
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun closeDialogs() {
        // Iterates a copy because each dialog's dismiss listener removes it from dialogs.
        dialogs.toList().forEach { it.dismiss() }
        dialogs.clear()
    }

    private fun dialog(builder: AlertDialog.Builder): AlertDialog = builder.create().also { dialog ->
        dialog.setOnDismissListener { dialogs.remove(dialog) }
        dialogs += dialog
        dialog.show()
    }

    /** A form in a dialog; saving reads and checks every field, then runs [save] as a write. */
    internal fun edit(
        title: String,
        fields: List<AdminField>,
        note: String? = null,
        setup: ((NativeAdminForm) -> Unit)? = null,
        save: suspend (JSONObject) -> Unit,
    ) {
        val form = NativeAdminForm(this, fields)
        note?.let(form::note)
        setup?.invoke(form)
        val dialog = dialog(AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(form.view) })
            .setNegativeButton("取消", null).setPositiveButton("保存", null))
        // This listener replaces the one set in dialog(), so it has to remove the dialog from
        // dialogs itself; it also clears the form's secret fields on every dismissal.
        dialog.setOnDismissListener { form.clearSecrets(); dialogs.remove(dialog) }
        // Set after show so a click no longer closes the dialog on its own; with bad input the
        // dialog stays open with the admin's entries.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (busy) return@setOnClickListener
            // form.data() throws on a field that fails its check, and its message becomes the
            // toast.
            val values = try { form.data() } catch (e: Exception) { toast(e.message ?: "请检查填写内容"); return@setOnClickListener }
            runWrite { runEditSave(values, save) }
        }
    }

    /** Asks first, then sends [method] [path] with [body] as a write. */
    fun confirm(title: String, message: String, path: String, method: String = "POST", body: JSONObject? = null) {
        // A missing body is sent as an empty JSON object; the request runs only after the confirm
        // button is pressed.
        dialog(AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ -> runWrite { sendConfirmed(path, method, body ?: JSONObject()) } })
    }

    /** Lets the admin pick a file of [mime]; it is copied to the cache and handed over when within [maxBytes]. */
    internal fun chooseFile(mime: String, maxBytes: Long, picked: (AdminFile) -> Unit) {
        // Stored before the picker starts so onActivityResult can find the limit and callback.
        picking = maxBytes to picked
        try {
            // CATEGORY_OPENABLE asks for content that openInputStream can read, which copy needs.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE)
        } catch (e: ActivityNotFoundException) {
            // With no picker app the pending pick is dropped, so a later result is ignored.
            picking = null
            toast("没有可选择文件的应用")
        }
    }

    @Deprecated("Activity result of chooseFile")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns for other request codes and when no pick is pending.
        val request = picking.takeIf { requestCode == PICK_FILE } ?: return
        picking = null
        // A cancelled pick or an empty result only clears the pending pick.
        val uri = data?.data.takeIf { resultCode == RESULT_OK } ?: return
        scope.launch {
            try {
                // The copy runs on the IO dispatcher, and the callback then runs on the main
                // thread.
                request.second(withContext(Dispatchers.IO) { copy(uri, request.first) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "文件读取失败")
            }
        }
    }

    private fun copy(uri: Uri, maxBytes: Long): AdminFile {
        // Prefers the provider's display name and falls back to the last path segment, then to
        // "file".
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/').ifBlank { "file" }
        // The provider's type comes first, then a guess from the name, then a generic binary type.
        val mime = contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        // The temporary file keeps the picked name's extension, or "bin" when the name has no dot.
        val file = File.createTempFile("native-admin-", "." + name.substringAfterLast('.', "bin"), cacheDir)
        try {
            val input = contentResolver.openInputStream(uri) ?: error("无法读取所选文件")
            input.use { source ->
                file.outputStream().use { target ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checked while reading, so an oversized stream stops at the first buffer
                        // past the limit; with maxBytes 10485760 the message reads 10MB, and the
                        // integer division turns 5.5 MB into 5.
                        require(total <= maxBytes) { "文件不能超过${maxBytes / 1024 / 1024}MB" }
                        target.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: Exception) {
            // The partial temporary file is deleted before the error goes on to onActivityResult's
            // toast.
            file.delete()
            throw e
        }
        return AdminFile(file, name, mime)
    }

    fun video(url: String) = play("视频", url)

    fun previewVideo(label: String, path: String) = play(label, path)

    /** Plays a video in a dialog; an app path is fetched with this session's credentials. */
    private fun play(label: String, url: String) {
        // A blank address only shows a toast.
        if (url.isBlank()) { toast("暂无播放地址"); return }
        scope.launch {
            try {
                // An address starting with "/" is an app path: the session is verified, the server
                // origin is prefixed and the bearer token is attached; any other URL gets no
                // headers.
                val own = url.startsWith("/")
                if (own) api.verify()
                val player = VideoView(this@NativeAdminActivity)
                player.setMediaController(MediaController(this@NativeAdminActivity).also { it.setAnchorView(player) })
                player.setOnPreparedListener { it.start() }
                player.setVideoURI(
                    Uri.parse(if (own) ServerConfig.origin(this@NativeAdminActivity) + url else url),
                    if (own) mapOf("Authorization" to "Bearer ${owner.token}") else emptyMap(),
                )
                // Playback stops when the dialog is dismissed, whether by its button or by
                // closeDialogs.
                dialog(AlertDialog.Builder(this@NativeAdminActivity).setTitle(label).setView(player).setPositiveButton("关闭", null))
                    .setOnDismissListener { player.stopPlayback() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "视频无法播放")
            }
        }
    }

    fun previewImage(label: String, path: String) {
        scope.launch {
            try {
                api.verify()
                // A body that cannot be decoded becomes null and then the error toast.
                val bitmap = adminBitmap(api.client.requestBytes(path)) ?: error("图片无法显示")
                // Checked again after the download, before anything is shown.
                api.requireCurrent()
                dialog(AlertDialog.Builder(this@NativeAdminActivity).setTitle(label)
                    .setView(ImageView(this@NativeAdminActivity).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                    .setPositiveButton("关闭", null))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "图片读取失败")
            }
        }
    }

    /** Decodes an image, halving its size until its longer side is under 2048 px. */
    fun adminBitmap(bytes: ByteArray): Bitmap? {
        // The first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // A 5000×3000 image gives 5000 > 2048, then 2500 > 2048, then 1250, so sample is 4; when
        // the bounds cannot be read the sizes stay below 0 and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun showPageBottomBar(bar: View) {
        bottomBar.removeAllViews()
        bottomBar.addView(bar)
        bottomBar.visibility = View.VISIBLE
    }

    fun hidePageBottomBar() {
        bottomBar.removeAllViews()
        bottomBar.visibility = View.GONE
    }

    /**
     * Rounds to the nearest pixel: 3 at density 2.625 is 7.875 + 0.5, which gives 8.
     */
    fun px(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun caption(text: String, size: Int = 14): TextView = TextView(this).apply {
        this.text = text
        textSize = size.toFloat()
        setLineSpacing(0f, 1.15f)
        setPadding(px(2), px(3), px(2), px(3))
        appTextColor { AppColors.text }
    }

    fun command(label: String, action: () -> Unit): View = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 14f
        minHeight = px(44); minimumHeight = px(44)
        setPadding(px(12), 0, px(12), 0)
        appBackground { adminSurface(AppColors.wash, AppColors.border, 10) }
        appTextColor { AppColors.primary }
        // Every command ignores clicks while a write is busy, the section strip and retry buttons
        // included.
        setOnClickListener { if (!busy) action() }
    }.also { it.layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, px(3), px(6), px(3)) } }

    /** A titled panel added to [parent]; callers add their commands to the panel it returns. */
    fun card(title: String, body: String, parent: LinearLayout = content): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(12), px(10), px(12), px(10))
        appBackground { adminSurface(AppColors.panel, AppColors.border, 12) }
        addView(caption(title, 16).apply { typeface = Typeface.DEFAULT_BOLD })
        if (body.isNotBlank()) addView(caption(body, 13).apply { appTextColor { AppColors.muted } })
        parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(10) })
    }

    /** "label：value" lines for the fields [item] holds, values in their display labels. */
    fun facts(item: JSONObject, vararg fields: Pair<String, String>): String = fields.mapNotNull { (key, label) ->
        val value = item.opt(key)?.takeUnless { it == JSONObject.NULL || it.toString().isBlank() } ?: return@mapNotNull null
        // Array values are joined with the enumeration comma, each element passed through
        // adminLabel.
        val text = if (value is JSONArray) (0 until value.length()).joinToString("、") { adminLabel(value.optString(it)) } else adminLabel(value.toString())
        "$label：$text"
    }.joinToString("\n")

    /** The account-opening totals; amounts are cents, shown in yuan. */
    fun financeFacts(summary: JSONObject): String {
        // Cents are divided by 100: 12345 shows as ¥123.45, and a missing key as ¥0.00.
        fun yuan(key: String) = "¥%.2f".format(summary.optLong(key) / 100.0)
        return "开通笔数：${summary.optLong("count")}\n实收合计：${yuan("actualAmountCents")}\n" +
            "成本合计：${yuan("costCents")}\n净收入：${yuan("netCents")}"
    }

    fun adminSectionTitle(title: String, sub: String) {
        content.addView(caption(title, 20).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(px(2), px(6), px(2), 0) })
        content.addView(caption(sub, 13).apply { appTextColor { AppColors.muted }; setPadding(px(2), 0, px(2), px(8)) })
    }

    /** Two tiles a row: label, value, hint. */
    fun adminMetricGrid(items: List<Triple<String, String, String>>) {
        // Five items give rows of two, two and one.
        items.chunked(2).forEach { pair ->
            val row = LinearLayout(this)
            pair.forEachIndexed { index, (label, value, hint) ->
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(px(10), px(8), px(10), px(8))
                    appBackground { adminSurface(AppColors.panel, AppColors.border, 12) }
                    addView(caption(label, 12).apply { appTextColor { AppColors.muted } })
                    addView(caption(value, 20).apply { typeface = Typeface.DEFAULT_BOLD })
                    addView(caption(hint, 12).apply { appTextColor { AppColors.muted } })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) leftMargin = px(8) })
            }
            // A spacer with the same weight keeps a lone last tile at half width.
            if (pair.size == 1) row.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f).apply { leftMargin = px(8) })
            content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(8) })
        }
    }

    fun adminStatusRow(label: String, value: String, ok: Boolean): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(caption(label, 14), LinearLayout.LayoutParams(0, -2, 1f))
        addView(caption(value, 14).apply { typeface = Typeface.DEFAULT_BOLD; appTextColor { if (ok) AppColors.primary else AppColors.warning } })
    }

    fun adminSurface(fill: Int, stroke: Int, radius: Int): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = px(radius).toFloat()
        // The stroke is never thinner than one pixel.
        setStroke(px(1).coerceAtLeast(1), stroke)
    }

    fun emptyPanel(title: String, detail: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(px(16), px(20), px(16), px(20))
        appBackground { adminSurface(AppColors.panel, AppColors.border, 12) }
        addView(caption(title, 16).apply { typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER })
        addView(caption(detail, 13).apply { appTextColor { AppColors.muted }; gravity = Gravity.CENTER })
    }

    /** A searchable, paged list of [rows]; SearchWatcher keeps filter and page and redraws it. */
    fun list(
        title: String,
        rows: List<JSONObject>,
        label: (JSONObject) -> String,
        summary: (JSONObject) -> String?,
        open: (JSONObject) -> Unit,
    ) {
        content.addView(caption(title, 16).apply { typeface = Typeface.DEFAULT_BOLD })
        val search = EditText(this).apply {
            hint = "搜索"
            isSingleLine = true
            minHeight = px(48)
            setText(filter)
            setPadding(px(12), 0, px(12), 0)
            appTextColor { AppColors.text }
            appHintColor { AppColors.muted }
            appBackground { adminSurface(AppColors.field, AppColors.border, 10) }
        }
        content.addView(search, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(6) })
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(results)
        // The watcher gets the same arguments as listRender, so each edit redraws results from the
        // full rows.
        search.addTextChangedListener(SearchWatcher(this, results, rows, label, summary, open, search))
        // The first draw uses the filter and page already held, which survive a reload of the same
        // screen.
        listRender(results, rows, this, label, summary, open, search)
    }

    companion object {
        const val EXTRA_SCREEN = "admin_screen"
        const val EXTRA_TARGET = "admin_target_id"
        /**
         * The request code that onActivityResult matches to a chooseFile pick.
         */
        private const val PICK_FILE = 7401

        private val sections = listOf(
            "overview" to "运营总览", "users" to "账号目录", "groups" to "群聊目录", "merchant-review" to "店主认证",
            "video-templates" to "视频模板", "douyin" to "抖音素材", "advertisements" to "广告位置",
            "configuration" to "服务配置", "professional" to "知识与资讯", "learning" to "文章与课程",
            "moderation" to "内容审核", "violations" to "违规处理", "feedback" to "用户反馈", "data-requests" to "数据申请",
            "permission-applications" to "权限申请", "social-settings" to "社交设置", "pricing" to "功能定价",
        )
        /**
         * Section labels plus titles for the detail screens, which have no strip button.
         */
        private val titles = sections.toMap() + mapOf(
            "user" to "账号详情", "revenue" to "开通收费与收支", "learning-item" to "文章与课程", "merchant-review-item" to "认证资料审核",
        )
    }
}

/** Draws the rows of a list() that match the filter, twenty to a page. */
internal fun listRender(
    results: LinearLayout,
    rows: List<JSONObject>,
    activity: NativeAdminActivity,
    label: (JSONObject) -> String,
    summary: (JSONObject) -> String?,
    open: (JSONObject) -> Unit,
    search: EditText,
): Unit = with(activity) {
    results.removeAllViews()
    // A row matches when its label or summary contains the filter, ignoring case; a blank filter
    // matches everything.
    val matched = rows.filter { filter.isBlank() || "${label(it)}\n${summary(it).orEmpty()}".contains(filter, ignoreCase = true) }
    // Pages are rounded up with at least one: 41 matches give (41 + 19) / 20 = 3 pages, and 0 give
    // 1.
    val pages = maxOf(1, (matched.size + 19) / 20)
    // Clamped so a page number left from a larger result, for example after a narrower search,
    // falls back to the last page that still exists.
    page = page.coerceIn(0, pages - 1)
    results.addView(caption("共 ${matched.size} 条 · 第 ${page + 1}/$pages 页", 13).apply { appTextColor { AppColors.muted } })
    // Page 2 shows matches 40 to 59, at most twenty cards, each with its detail command.
    for (row in matched.drop(page * 20).take(20)) card(label(row), summary(row).orEmpty(), results).addView(command("查看详情") { open(row) })
    // Tells an empty list apart from a search that matched nothing.
    if (matched.isEmpty()) results.addView(emptyPanel(if (rows.isEmpty()) "暂无记录" else "没有符合“${search.text}”的记录", "调整搜索词或点右上角“刷新”重新读取。"))
    // The paging buttons change page and redraw results only, leaving the search field and its
    // focus alone.
    if (page > 0) results.addView(command("上一页") { page -= 1; listRender(results, rows, activity, label, summary, open, search) })
    if (page < pages - 1) results.addView(command("下一页") { page += 1; listRender(results, rows, activity, label, summary, open, search) })
}
