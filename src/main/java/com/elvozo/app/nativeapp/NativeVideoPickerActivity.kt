/*
 * Builds a screen that turns a chosen lottery game and play, budget, multiplier, scene, speed and
 * music into a randomly generated ticket, shows it in a preview view, and can copy or save the
 * current frame or export a 24-frame MP4 for sharing. onCreate checks the account's lottery
 * version, buildUi creates the header and scroll shell, and render fills the body with controls.
 * Chip callbacks and spinner listeners change the shared state fields and call refresh, which
 * generates a new ticket from that state and the fetched period map. Async work runs in one
 * main-thread scope that is cancelled on destroy.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.ImageClipboard
import com.elvozo.app.MainActivity
import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

import java.io.ByteArrayOutputStream

import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class NativeVideoPickerActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch (a period fetch, save or export) from cancelling the
     * others, and Main.immediate lets the coroutines update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val api by lazy { NativeApiClient(this) }
    /**
     * Maps a game key to the shortened next period string, refilled by loadLatestPeriods; a game
     * with no entry falls back to the "待更新" period wherever a ticket is generated.
     */
    private val periods = linkedMapOf<String, String>()
    /**
     * Either "all" or one game key; it limits which template cards renderTemplateCards shows.
     */
    private var templateFilter = "all"
    private var budget = 100; private var multiplier = 1; private var scene = NativeVideoPickerData.scenes.first().first
    private var musicKey = "happy"; private var speedKey = "normal"
    /**
     * Generated for "fc3d" before the version check runs; onCreate replaces it when that game is
     * not allowed, and render reads ticket.game to preselect the game spinner.
     */
    internal var ticket = NativeVideoPickerData.generate("fc3d", "direct-single", budget, multiplier)
    /**
     * Only has meaning for the "dlt" game; updatePlays resets it to false for every other game.
     */
    private var additional = false
    /**
     * These views are created by buildUi and render; render recreates the body children each time,
     * so these fields always point at the latest copies.
     */
    private lateinit var root: LinearLayout; private lateinit var header: FrameLayout; private lateinit var scroll: ScrollView; private lateinit var body: LinearLayout
    private lateinit var title: TextView; private lateinit var game: Spinner; private lateinit var play: Spinner; private lateinit var preview: NativeVideoPickerView
    private lateinit var templateList: LinearLayout; private lateinit var status: TextView; private lateinit var periodStatus: TextView; private lateinit var templateCount: TextView; private lateinit var additionalLabel: TextView; private lateinit var additionalOptions: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthStore.init(this)
        // With an unknown lottery version, the screen shows only a notice and returns before any
        // state or views are built.
        if (!LotteryVersionPolicy.isKnown(AuthStore.snapshot().lotteryVersion)) {
            setContentView(TextView(this).apply { text = "账号彩票版本未确认，视频选号、开奖和等待状态已暂停显示。"; textSize = 15f; gravity = Gravity.CENTER; setPadding(dp(24), dp(24), dp(24), dp(24)) }); return
        }
        // With no permitted game nothing is built, so later calls to allowedGames.first() are
        // never reached.
        if (allowedGames.isEmpty()) return
        // If the default "fc3d" ticket is not permitted, the ticket is regenerated with the first
        // allowed game and that game's first play.
        if (ticket.game !in allowedGames.map { it.key }) ticket = NativeVideoPickerData.generate(allowedGames.first().key, allowedGames.first().plays.first().first, budget, multiplier)
        // Order matters: render adds to body, which buildUi creates, and loadLatestPeriods writes
        // to periodStatus, which render creates.
        buildUi(); render(); loadLatestPeriods()
    }

    /**
     * Cancelling stops an in-flight fetch or export, so its callbacks never touch views of a
     * destroyed activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    override fun onBackPressed() { super.onBackPressed() }
    /**
     * Recomputed from the current AuthStore snapshot on every access; spinner positions index into
     * this list, so its order must match the game spinner's labels.
     */
    private val allowedGames: List<NativeVideoGame> get() = NativeVideoPickerData.games.filter { LotteryVersionPolicy.isGameAllowed(AuthStore.snapshot().lotteryVersion, it.key) }

    private fun buildUi() {
        // Draws edge to edge, so the insets listener below has to pad for the system bars itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { Color.rgb(11, 24, 31) } }
        header = FrameLayout(this).apply { appBackgroundColor { Color.rgb(16, 35, 44) }; elevation = dp(2).toFloat(); addView(ImageButton(this@NativeVideoPickerActivity).apply { setImageResource(R.drawable.ic_chat_back); appImageTint { AppTheme.colors(context).text }; appBackgroundColor { Color.TRANSPARENT }; contentDescription = "返回"; setPadding(dp(10), dp(10), dp(10), dp(10)); setOnClickListener { finish() } }, FrameLayout.LayoutParams(dp(48), dp(54), Gravity.START or Gravity.CENTER_VERTICAL)) }
        title = TextView(this).apply { textSize = 18f; typeface = Typeface.DEFAULT_BOLD; appTextColor { Color.rgb(229, 239, 242) }; gravity = Gravity.CENTER }
        header.addView(title, FrameLayout.LayoutParams(-1, dp(54)).apply { leftMargin = dp(48); rightMargin = dp(48) })
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(28)) }
        scroll = ScrollView(this).apply { clipToPadding = false; addView(body) }
        root.addView(header, LinearLayout.LayoutParams(-1, dp(54))); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // The header gains top padding and grows by the status bar height. Example: density 2.625
        // and bars.top 63 px give 142 + 63 = 205 px. The scroll view is padded by the bottom bar
        // height.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets -> val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); header.setPadding(0, bars.top, 0, 0); header.layoutParams = (header.layoutParams as LinearLayout.LayoutParams).apply { height = dp(54) + bars.top }; header.requestLayout(); scroll.setPadding(0, 0, 0, bars.bottom); insets }
        // Non-light bar appearance keeps the system icons light over the dark background.
        WindowCompat.getInsetsController(window, root).apply { isAppearanceLightStatusBars = false; isAppearanceLightNavigationBars = false }
        // Asks for an insets pass at once so the listener runs for the first layout.
        ViewCompat.requestApplyInsets(root)
    }

    private fun render() {
        // Clears and rebuilds every control, including the spinners and preview; applyTemplate
        // calls it again so the chips show the template's choices.
        title.text = "视频选号"; body.removeAllViews()
        body.addView(intro("视频选号短片", "原生承载 H5 的彩种、玩法、预算、倍数、场景、速度和原创音乐；动态画面每帧含完整号码，可生成 MP4 分享。"))
        periodStatus = TextView(this).apply { text = if (periods.isEmpty()) "正在读取最新开奖期号…" else "期号已更新 · 视频按下一期生成"; textSize = 12f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, 0, 0, dp(6)); contentDescription = "视频选号开奖期号状态" }
        body.addView(horizontalField(periodStatus, actionButton("重试读取") { loadLatestPeriods() }))
        body.addView(sectionLabel("视频模板库"))
        templateCount = TextView(this).apply { textSize = 12f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, 0, 0, dp(6)) }
        body.addView(templateCount)
        // The "全部视频" chip matches no game name, so find returns null and the filter becomes "all".
        body.addView(chips(listOf("全部视频") + allowedGames.map { it.name }, allowedGames.find { it.key == templateFilter }?.name ?: "全部视频") { templateFilter = allowedGames.find { g -> g.name == it }?.key ?: "all"; renderTemplateCards() })
        templateList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(templateList); renderTemplateCards()

        // coerceAtLeast(0) selects the first game when ticket.game is not in the allowed list.
        game = Spinner(this).apply { adapter = darkAdapter(allowedGames.map { it.name }); setSelection(allowedGames.indexOfFirst { it.key == ticket.game }.coerceAtLeast(0)); contentDescription = "视频选号彩种" }
        play = Spinner(this).apply { contentDescription = "视频选号玩法" }
        body.addView(labeled("彩种", game)); body.addView(labeled("玩法", play))
        body.addView(TextView(this).apply { text = "预算"; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(10), 0, dp(4)) })
        // Budget presets are parsed with toInt, so every preset must be a numeric string.
        body.addView(chips(NativeVideoPickerData.budgetPresets, budget.toString()) { budget = it.toInt(); refresh() })
        val multiplierField = EditText(this).apply { setTextColor(Color.rgb(229, 239, 242)); setHintTextColor(Color.rgb(157, 182, 192)); backgroundTintList = ColorStateList.valueOf(Color.rgb(70, 97, 109)); hint = "倍数"; inputType = InputType.TYPE_CLASS_NUMBER; isSingleLine = true; setText(multiplier.toString()); contentDescription = "视频选号倍数" }
        // Blank or non-numeric input gives 1, and numbers are clamped: "0" becomes 1 and "20000"
        // becomes 9999.
        body.addView(horizontalField(multiplierField, actionButton("应用倍数") { multiplier = multiplierField.text.toString().toIntOrNull()?.coerceIn(1, 9999) ?: 1; refresh() }))
        additionalLabel = TextView(this).apply { text = "大乐透投注"; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(10), 0, dp(4)) }
        // Only the "追加" label starts with that prefix, so the other option sets additional to
        // false.
        additionalOptions = chips(listOf("不追加（2元/注）", "追加（3元/注）"), if (additional) "追加（3元/注）" else "不追加（2元/注）") { additional = it.startsWith("追加"); refresh() }
        body.addView(additionalLabel); body.addView(additionalOptions)
        body.addView(TextView(this).apply { text = "视频场景"; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(10), 0, dp(4)) })
        // Scenes are (key, label) pairs, and the tapped label is mapped back to its key; labels
        // must be unique, and first throws if no label matches.
        body.addView(chips(NativeVideoPickerData.scenes.map { it.second }, NativeVideoPickerData.sceneLabel(scene)) { scene = NativeVideoPickerData.scenes.first { s -> s.second == it }.first; refresh() })
        body.addView(TextView(this).apply { text = "切换速度"; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(10), 0, dp(4)) })
        // speedKey must exist in speedPresets, or first throws while the controls are built.
        body.addView(chips(NativeVideoPickerData.speedPresets.map { it.second }, NativeVideoPickerData.speedPresets.first { it.first == speedKey }.second) { speedKey = NativeVideoPickerData.speedPresets.first { s -> s.second == it }.first; refresh() })
        body.addView(TextView(this).apply { text = "原创音乐"; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(10), 0, dp(4)) })
        body.addView(chips(NativeVideoPickerData.musicPresets.map { it.label }, NativeVideoPickerData.musicPresets.first { it.key == musicKey }.label) { musicKey = NativeVideoPickerData.musicPresets.first { m -> m.label == it }.key; refresh() })

        preview = NativeVideoPickerView(this)
        body.addView(preview, LinearLayout.LayoutParams(-1, dp(392)).apply { topMargin = dp(10) })
        body.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; addView(actionButton("换一组") { refresh() }, weightParams()); addView(actionButton("复制当前帧") { copyFrame() }, weightParams()); addView(actionButton("保存相册") { saveFrame() }, weightParams()) })
        body.addView(actionButton("生成 MP4 选号视频") { exportVideo() })
        status = TextView(this).apply { textSize = 12f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(8), 0, 0); contentDescription = "视频选号状态" }
        body.addView(status)
        // Fills the play spinner before the first refresh reads play.selectedItemPosition.
        updatePlays()
        // Changing the game replaces the play list and hides or shows the "dlt" options before a
        // new ticket is generated.
        game.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (allowedGames.getOrNull(position)?.key != play.tag) updatePlays(); refresh() }; override fun onNothingSelected(parent: AdapterView<*>?) {} }
        play.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = refresh(); override fun onNothingSelected(parent: AdapterView<*>?) {} }
        refresh()
    }

    /**
     * Gives light text and a 48dp minimum height to both the closed spinner and its dropdown rows,
     * which also get a dark background.
     */
    private fun darkAdapter(labels: List<String>) = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) { override fun getView(position: Int, convertView: View?, parent: ViewGroup): View { return (super.getView(position, convertView, parent) as TextView).apply { setTextColor(Color.rgb(229, 239, 242)); minHeight = dp(48) } }; override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View { return (super.getDropDownView(position, convertView, parent) as TextView).apply { setTextColor(Color.rgb(229, 239, 242)); setBackgroundColor(Color.rgb(16, 35, 44)); minHeight = dp(48); setPadding(dp(14), dp(10), dp(14), dp(10)) } } }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    private fun updatePlays() {
        // getOrElse falls back to the first allowed game when the spinner position is out of
        // range, such as -1 when nothing is selected.
        val selected = allowedGames.getOrElse(game.selectedItemPosition) { allowedGames.first() }
        play.adapter = darkAdapter(selected.plays.map { it.second }); play.tag = selected.key
        // The additional-bet label and chips appear only for the "dlt" key.
        val dlt = selected.key == "dlt"; additionalLabel.visibility = if (dlt) View.VISIBLE else View.GONE; additionalOptions.visibility = if (dlt) View.VISIBLE else View.GONE
        if (!dlt) additional = false
    }

    private fun renderTemplateCards() {
        // Returns early if called before render has created the list.
        if (!::templateList.isInitialized) return
        templateList.removeAllViews()
        // Keeps only templates for allowed games; for example, with the filter "dlt" only that
        // game's templates remain.
        val filtered = NativeVideoPickerData.templates.filter { it.game in allowedGames.map { g -> g.key } && (templateFilter == "all" || it.game == templateFilter) }
        templateCount.text = "${filtered.size} 个模板 · 点击模板会载入同款配置并生成视频"
        // Lays the cards out two per row, so 5 templates give rows of 2, 2 and 1.
        filtered.chunked(2).forEach { pair ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            pair.forEach { template ->
                val gameName = NativeVideoPickerData.game(template.game).name
                // Falls back to the raw play key when the game has no play with that key.
                val playLabel = NativeVideoPickerData.game(template.game).plays.firstOrNull { it.first == template.play }?.second ?: template.play
                row.addView(actionButton("${template.title}\n$playLabel · ${NativeVideoPickerData.sceneLabel(template.scene)}") { applyTemplate(template) }.apply {
                    // The card colour comes from its scene through templateColor.
                    gravity = Gravity.CENTER_VERTICAL; textSize = 12f; appTextColor { Color.WHITE }; backgroundTintList = ColorStateList.valueOf(templateColor(template.scene)); minHeight = dp(76); minimumHeight = dp(76); contentDescription = "$gameName ${template.title}"
                }, LinearLayout.LayoutParams(0, dp(80), 1f).apply { marginEnd = dp(6); bottomMargin = dp(6) })
            }
            // Keeps a lone card at half width
            if (pair.size == 1) row.addView(View(this), LinearLayout.LayoutParams(0, dp(80), 1f))
            templateList.addView(row)
        }
    }

    /**
     * Any scene not listed gets the last colour.
     */
    private fun templateColor(scene: String) = when (scene) { "celebration" -> Color.rgb(173, 32, 43); "neon" -> Color.rgb(48, 43, 126); "comic" -> Color.rgb(7, 61, 105); "funny" -> Color.rgb(155, 61, 28); else -> Color.rgb(117, 24, 104) }

    private fun applyTemplate(template: NativeVideoTemplate) {
        // coerceAtLeast(0) falls back to the first allowed game if the template's game is missing.
        val gameIndex = allowedGames.indexOfFirst { it.key == template.game }.coerceAtLeast(0)
        // updatePlays runs right away so the play adapter holds this game's plays before the play
        // selection is set.
        game.setSelection(gameIndex); updatePlays()
        play.setSelection(allowedGames[gameIndex].plays.indexOfFirst { it.first == template.play }.coerceAtLeast(0))
        scene = template.scene; musicKey = template.music; budget = template.budget; additional = template.additional
        // ticket is set before render because render reads ticket.game to preselect the game
        // spinner.
        ticket = NativeVideoPickerData.generate(template.game, template.play, budget, multiplier, periods[template.game] ?: "待更新", additional = additional)
        // After rebuilding, this refreshes, starts the export at once, and scrolls to the bottom
        // once layout has run so the status is visible.
        render(); play.setSelection(allowedGames[gameIndex].plays.indexOfFirst { it.first == template.play }.coerceAtLeast(0)); refresh(); exportVideo(); scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun loadLatestPeriods() {
        // Skips the fetch when the period status view does not exist yet.
        if (!::periodStatus.isInitialized) return
        periodStatus.text = "正在读取最新开奖期号…"
        scope.launch {
            try {
                val latest = NativeLotteryData.latest(api.request("/api/lottery/latest"), AuthStore.snapshot().lotteryVersion)
                // Each latest draw is stored as the shortened next period for its game, so videos
                // carry the next draw's number.
                periods.clear(); latest.forEach { periods[it.game] = NativeVideoPickerData.shortPeriod(NativeVideoPickerData.nextPeriod(it.period)) }
                periodStatus.text = if (periods.isEmpty()) "暂无最新开奖期号，将使用待更新" else "期号已更新 · 视频按下一期生成"
                // Regenerates the ticket so it picks up the new period.
                refresh()
            } catch (e: NativeApiException) { periodStatus.text = "最新开奖期号读取失败：${e.error.message}" }
            catch (e: Exception) { periodStatus.text = "最新开奖期号读取失败：${e.message ?: "未知错误"}" }
        }
    }

    private fun refresh() {
        // Guards calls that arrive before render has created the preview and spinners.
        if (!::preview.isInitialized || !::game.isInitialized || !::play.isInitialized) return
        val selected = allowedGames.getOrElse(game.selectedItemPosition) { allowedGames.first() }
        val selectedPlay = selected.plays.getOrNull(play.selectedItemPosition)?.first ?: selected.plays.first().first
        // The ticket is regenerated on every call, so each refresh gives a new random set of
        // numbers.
        ticket = NativeVideoPickerData.generate(selected.key, selectedPlay, budget, multiplier, periods[selected.key] ?: "待更新", additional = additional)
        preview.show(ticket, scene)
        // An invalid ticket shows its error in place of the summary.
        status.text = if (ticket.valid) "${ticket.gameName} · ${ticket.playName} · ${ticket.units}注 · ${ticket.multiplier}倍 · 实付${ticket.amount}元（不超过预算）" else ticket.error
    }

    /**
     * The snapshot is handed to copyBitmap, which recycles it.
     */
    private fun copyFrame() = copyBitmap(snapshot(), "${ticket.gameName}-${ticket.period}期-视频当前号码.png")

    private fun saveFrame() {
        // The frame is captured synchronously before the coroutine starts, so it shows the current
        // ticket; finally recycles it whether or not saving succeeded.
        val frame = snapshot()
        scope.launch {
            try { saveToGallery(frame); Toast.makeText(this@NativeVideoPickerActivity, "当前帧已保存到系统相册", Toast.LENGTH_SHORT).show() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { Toast.makeText(this@NativeVideoPickerActivity, "保存失败：${e.message}", Toast.LENGTH_SHORT).show() }
            finally { frame.recycle() }
        }
    }

    private fun exportVideo() {
        // The export draws 24 frames, each with a freshly generated random ticket.
        status.text = "正在准备 24 帧动态号码画面…"
        scope.launch {
            try {
                val frames = ArrayList<ByteArray>(24)
                val currentGame = allowedGames.getOrElse(game.selectedItemPosition) { allowedGames.first() }
                val currentPlay = currentGame.plays.getOrNull(play.selectedItemPosition)?.first ?: currentGame.plays.first().first
                repeat(24) { index ->
                    ticket = NativeVideoPickerData.generate(currentGame.key, currentPlay, budget, multiplier, periods[currentGame.key] ?: "待更新", Random.Default, additional)
                    preview.show(ticket, scene)
                    // Each bitmap is PNG-encoded and recycled at once, so only byte arrays stay in
                    // memory.
                    snapshot().also { frames.add(encode(it)); it.recycle() }
                    status.text = "正在准备动态号码画面 ${index + 1}/24…"
                    // yield lets the main thread draw the status text and handle input between
                    // frames.
                    yield()
                }
                val music = NativeVideoPickerData.musicPresets.first { it.key == musicKey }
                // Any speedKey other than "slow" or "fast" uses 0.8.
                val sceneSeconds = when (speedKey) { "slow" -> 1.5; "fast" -> 0.35; else -> 0.8 }
                status.text = "正在加入${music.label}并编码 MP4…"
                // Encoding runs on the IO dispatcher, so the main thread is not blocked.
                val uri = withContext(Dispatchers.IO) { exportVideoUri(frames, music, sceneSeconds) }
                // The read grant and ClipData give the receiving app permission to read the video
                // URI.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "video/mp4"; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newRawUri("彩枢汇视频选号", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "分享视频选号"))
                status.text = "带${music.label}的 MP4 已生成，已打开系统分享；每帧均含完整号码。"
            } catch (e: Exception) { status.text = "视频生成失败：${e.message ?: "未知错误"}" }
        }
    }

    // Draws the preview at export size, then restores its on-screen layout
    private fun snapshot(): Bitmap {
        // Keeps the on-screen size, with floors of 280 by 360 dp for the case where the preview
        // has not been laid out and reports 0.
        val oldWidth = preview.width.coerceAtLeast(dp(280)); val oldHeight = preview.height.coerceAtLeast(dp(360)); val oldLeft = preview.left; val oldTop = preview.top
        // Measures and lays out the preview at exactly 720 by 1280 px so every exported frame has
        // the same size whatever the screen size.
        preview.measure(View.MeasureSpec.makeMeasureSpec(EXPORT_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(EXPORT_HEIGHT, View.MeasureSpec.EXACTLY))
        preview.layout(0, 0, EXPORT_WIDTH, EXPORT_HEIGHT)
        val bitmap = Bitmap.createBitmap(EXPORT_WIDTH, EXPORT_HEIGHT, Bitmap.Config.ARGB_8888); val canvas = Canvas(bitmap); preview.draw(canvas)
        // Restores the earlier size right after drawing, so the on-screen preview does not stay at
        // export size.
        preview.measure(View.MeasureSpec.makeMeasureSpec(oldWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oldHeight, View.MeasureSpec.EXACTLY)); preview.layout(oldLeft, oldTop, oldLeft + oldWidth, oldTop + oldHeight)
        return bitmap
    }

    /**
     * Takes ownership of the bitmap and recycles it after the copy finishes or fails.
     */
    private fun copyBitmap(bitmap: Bitmap, name: String) {
        scope.launch {
            try { val uri = withContext(Dispatchers.IO) { copyBitmapUri(bitmap) }; ImageClipboard.copyAndOffer(this@NativeVideoPickerActivity, uri, name) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { Toast.makeText(this@NativeVideoPickerActivity, "复制失败：${e.message}", Toast.LENGTH_SHORT).show() }
            finally { bitmap.recycle() }
        }
    }

    private suspend fun saveToGallery(bitmap: Bitmap) {
        withContext(Dispatchers.IO) {
            // The timestamp in the file name keeps names distinct between saves, and RELATIVE_PATH
            // puts the file under Pictures/ElvoZo.
            val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "elvozo-video-frame-${System.currentTimeMillis()}.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png"); put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ElvoZo") }
            // A null insert result throws, and saveFrame shows the error in a toast.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建相册文件")
            // check throws if compress returns false, and checkNotNull throws if no stream was
            // opened.
            contentResolver.openOutputStream(uri).use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, checkNotNull(it))) }
        }
    }

    /**
     * Encodes to PNG bytes and throws if compression fails.
     */
    internal fun encode(bitmap: Bitmap) = ByteArrayOutputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)); it.toByteArray() }

    /**
     * Marks as selected the button whose text equals selected; every tap passes the button's text,
     * not its index, to onSelect.
     */
    private fun chips(options: List<*>, selected: String, onSelect: (String) -> Unit): View = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; options.forEach { value -> val text = value.toString(); addView(actionButton(text) { onSelect(text) }.apply { isSelected = text == selected; layoutParams = LinearLayout.LayoutParams(-2, dp(48)).apply { marginEnd = dp(6) } }) } })
        layoutParams = LinearLayout.LayoutParams(-1, dp(54))
    }
    private fun labeled(label: String, control: View): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(TextView(context).apply { text = label; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) } }); addView(control) }
    /**
     * The field takes the remaining width, and the button is fixed at 112dp.
     */
    private fun horizontalField(field: View, action: Button): View = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; addView(field, LinearLayout.LayoutParams(0, dp(52), 1f)); addView(action, LinearLayout.LayoutParams(dp(112), dp(48)).apply { marginStart = dp(6) }) }
    private fun intro(head: String, detail: String) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(TextView(context).apply { text = head; textSize = 17f; typeface = Typeface.DEFAULT_BOLD; appTextColor { Color.rgb(229, 239, 242) } }); addView(TextView(context).apply { text = detail; textSize = 13f; appTextColor { Color.rgb(157, 182, 192) }; setPadding(0, dp(5), 0, dp(14)) }) }
    private fun sectionLabel(value: String) = TextView(this).apply { text = value; textSize = 15f; typeface = Typeface.DEFAULT_BOLD; appTextColor { Color.rgb(229, 239, 242) }; setPadding(0, dp(8), 0, dp(5)) }
    private fun actionButton(value: String, onClick: () -> Unit) = Button(this).apply { appControlTheme(); backgroundTintList = ColorStateList.valueOf(Color.rgb(34, 62, 75)); setTextColor(Color.rgb(229, 239, 242)); text = value; isAllCaps = false; minHeight = dp(48); minimumHeight = dp(48); contentDescription = value; setOnClickListener { onClick() } }
    private fun weightParams() = LinearLayout.LayoutParams(-2, dp(48)).apply { marginEnd = dp(4) }
    /**
     * Rounds to the nearest pixel: 16 at density 2.625 gives 42 + 0.5 = 42.5, which truncates to
     * 42.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * intent starts MainActivity with the video_picker_host extra, not this activity, and
     * supportsFeature is true only for ROUTE.
     */
    companion object { const val ROUTE = "video-picker"; private const val EXPORT_WIDTH = 720; private const val EXPORT_HEIGHT = 1280; @JvmStatic fun supportsFeature(featureKey: String) = featureKey == ROUTE; @JvmStatic fun intent(context: Context) = Intent(context, MainActivity::class.java).putExtra("video_picker_host", true) }
}
