/*
 * Lets the user compose a manual lottery recommendation and submit it once, either as a new draft,
 * as an edit of an existing record, or as a copy of a historical draft. onCreate checks the
 * account's lottery version, builds the game list and parses any edit or reuse extra. buildUi
 * creates the views and restores saved state. Choosing a lottery runs loadModes, which fetches the
 * mode definitions and then calls renderNumberFields to draw the number inputs or the sports
 * editor. The submit button runs preview, which builds the payload and confirms it in a dialog
 * before publish sends it. The generation token discards stale mode loads, while submitting,
 * submissionUnconfirmed, submittedId and editFailure together decide whether the form may be
 * edited or submitted again.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class NativeManualRecommendationPublishActivity : Activity() {
    /**
     * Holds the raw edit-draft string that onCreate parses. When it parses, editRecord is set,
     * which switches the page to edit mode and makes publish use PUT on that record's id.
     */
    companion object { const val EXTRA_EDIT_RECOMMENDATION = "editRecommendation" }
    /**
     * SupervisorJob stops one failed child coroutine from cancelling the others. Main.immediate
     * lets UI updates run directly on the main thread. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Captured once when the instance is constructed, before onCreate runs. It is then handed to
     * both the identity and the API client.
     */
    private val owner = AuthStore.snapshot()
    private val identity by lazy { NativeRecommendationIdentity(this, owner) }
    /**
     * Built lazily on first request. It uses noReplayClient, so OkHttp does not silently retry a
     * failed connection, and a publish request is never resent by the transport.
     */
    internal val api by lazy { identity.client(NativeApiClient(this, noReplayClient(), owner = owner)) }
    private lateinit var body: LinearLayout
    private lateinit var lottery: Spinner
    private lateinit var mode: Spinner
    private lateinit var modeHint: TextView
    private lateinit var publication: NativeRecommendationPublicationOptions
    private lateinit var issue: EditText
    private lateinit var heading: EditText
    private lateinit var content: EditText
    private lateinit var confirmed: CheckBox
    private lateinit var status: TextView
    private lateinit var submit: Button
    private lateinit var selectionFields: LinearLayout
    private var sportsEditor: NativeRecommendationSportsEditor? = null
    private var sportsState: Bundle? = null
    /**
     * Parallel lists indexed by the lottery spinner position. gameKeys feeds requests and
     * payloads, and gameNames feeds the adapter and the dialogs.
     */
    private var gameKeys = listOf<String>(); private var gameNames = listOf<String>()
    /**
     * numberFields holds the inputs of the current non-sports mode in label order. Each
     * definitions index matches a mode spinner position.
     */
    private val numberFields = mutableListOf<EditText>(); private var definitions = JSONArray()
    /**
     * generation is incremented by every loadModes call and by onDestroy, and a launched load
     * drops its result when its token no longer matches. restoredState stays set until
     * renderNumberFields consumes it for the matching game and mode.
     */
    private var modeJob: Job? = null; private var generation = 0; private var restoredState: Bundle? = null
    // 提交结果未确认的标志随状态保存，重建后继续禁止再次提交。
    private var submitting = false
    /**
     * Set as soon as a publish request is sent. It clears only on a validated success or a
     * definite client-side rejection; while set, it blocks preview, publish and the form.
     */
    private var submissionUnconfirmed = false
    /**
     * A positive value means the server accepted the draft. From then on setFormEnabled keeps
     * every control disabled.
     */
    private var submittedId = 0L
    /**
     * True when the server answered "approved" rather than "pending". It picks the wording in
     * showSubmitted.
     */
    private var submittedPublished = false
    private var editRecord: JSONObject? = null
    private var reuseRecord: JSONObject? = null
    /**
     * When non-null, the form is locked and loadModes, renderNumberFields and preview all return
     * early.
     */
    private var editFailure: String? = null
    /**
     * Becomes true after the first successful mode load. After that the draft no longer pre-fills
     * fields or chooses the mode.
     */
    private var editInitialized = false
    /**
     * Key of the fields currently shown, as "gameKey:modeId". It is empty while nothing is
     * rendered.
     */
    private var renderedMode = ""
    /**
     * Typed number groups cached per renderedMode key, so switching to another mode and back
     * refills the fields.
     */
    private val draftNumbers = mutableMapOf<String, List<String>>()
    private val applicationKind by lazy {
        // Any value other than "owner", including a missing extra, falls back to "fan".
        intent.getStringExtra("applicationKind").takeIf { it == "owner" } ?: "fan"
    }
    /**
     * Guards openApplication against opening two dialogs. It is cleared on dismiss or when the
     * status read fails.
     */
    private var applicationOpen = false
    private val edit: Boolean get() = editRecord != null
    /**
     * The edit record takes precedence over the reuse record as the source for pre-filling.
     */
    private val draft: JSONObject? get() = editRecord ?: reuseRecord

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthStore.init(this)
        // Read after AuthStore.init so the stored account is loaded. An unknown version closes the
        // page before any UI is built.
        val accountVersion = AuthStore.snapshot().lotteryVersion
        if (!LotteryVersionPolicy.isKnown(accountVersion)) {
            Toast.makeText(this, "账号彩票版本未确认，暂不能发布推荐", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        NativeToolsCatalog.gamesForVersion(accountVersion).let { games ->
            gameKeys = games.map { it.key }
            gameNames = games.map { it.name }
            // 竞彩仅在账号版本允许时加入。
            if (LotteryVersionPolicy.isGameAllowed(accountVersion, "jc")) {
                gameKeys = gameKeys + "jc"
                gameNames = gameNames + "竞彩"
            }
        }
        // The same bundle seeds the general form state and the sports editor. restoredState is
        // later cleared once renderNumberFields has used it.
        restoredState = savedInstanceState; sportsState = savedInstanceState
        submittedId = savedInstanceState?.getLong("submittedId") ?: 0L
        submittedPublished = savedInstanceState?.getBoolean("submittedPublished") == true
        // The saved "submitting" flag holds submitting || submissionUnconfirmed, so a request
        // still in flight at recreation is treated as unconfirmed.
        submissionUnconfirmed = savedInstanceState?.getBoolean("submitting") == true
        // 原稿格式无效或彩种不支持时拒绝编辑。
        intent.getStringExtra(EXTRA_EDIT_RECOMMENDATION)?.let { raw ->
            try {
                // Any exception from parsing or from the lottery check becomes editFailure, which
                // later locks the whole form.
                editRecord = NativeRecommendationEditDraft.parse(raw)
                if (editRecord!!.getString("lottery") !in gameKeys) {
                    throw IllegalArgumentException("原稿彩种当前不支持原生编辑")
                }
            } catch (error: Exception) {
                editFailure = error.message ?: "原稿格式无效，无法编辑"
            }
        }
        // 复用只接收原生 JSON 草稿。
        if (!edit) intent.getStringExtra("reuseRecommendation")?.let { raw ->
            try {
                // The size is bounded before parsing. The smallest accepted text is two
                // characters, such as "{}".
                require(raw.length in 2..120_000) { "历史草稿大小无效" }
                JSONObject(raw).also { source ->
                    require(source.optString("lottery") in gameKeys) { "原稿彩种当前不可用" }
                    // The rules are written back without aiProvenance, so a reused draft is never
                    // presented as algorithm output.
                    val rules = NativeRecommendationEditDraft.rules(source).apply { remove("aiProvenance") }
                    source.put("selectionRules", rules)
                    // 不带入原图片与原赛事时间。
                    source.remove("imagePath"); source.remove("imageUrl"); source.remove("eventStartAt")
                    reuseRecord = source
                }
            } catch (error: Exception) {
                editFailure = error.message ?: "历史草稿无法复用"
            }
        }
        buildUi()
    }

    private fun buildUi() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The body must exist before field() and the publication options run, because they append
        // their views to it. Views therefore appear in call order.
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(24))
            appBackgroundColor { AppColors.page }
        }
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(Button(this@NativeManualRecommendationPublishActivity).apply {
                appControlTheme(); text = "返回"; minHeight = dp(48); setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(label(if (edit) "修改推荐并重新提交" else "发布人工推荐", 20f))
        })
        body.addView(label(identity.label(), 13f))
        // A positive identity id selects the direct-publish wording here and on the submit button.
        val channel = if (identity.id > 0L) "模拟运营身份直接发布免费推荐。" else "系统管理员直接发布，其他账号审核通过后发布。"
        body.addView(label("每次提交当前待开奖单期。$channel 竞彩请逐场填写票面。", 14f))
        editRecord?.let { record ->
            val id = record.getLong("id")
            val reason = record.optString("reviewNote").ifBlank { "未填写" }
            body.addView(label("原稿 #$id · 审核意见：$reason", 14f))
            body.addView(label(channel, 14f))
        }
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(this@NativeManualRecommendationPublishActivity).apply {
                appControlTheme()
                text = "申请${if (applicationKind == "owner") "店主" else "彩迷"}发布资格与状态"
                minHeight = dp(48)
                setOnClickListener { openApplication() }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(Button(this@NativeManualRecommendationPublishActivity).apply {
                appControlTheme(); text = "我的提交及审核结果"; minHeight = dp(48)
                setOnClickListener { startActivity(identity.inherit(NativeRecommendationActivity.intent(this@NativeManualRecommendationPublishActivity, "my-published"))) }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        })
        if (reuseRecord != null) {
            body.addView(label("已复用历史票面和说明。请核对当前期号与全部选项；原推荐、审核历史和图片不随新稿改动。", 14f))
        }
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(label("彩种", 14f))
            lottery = Spinner(this@NativeManualRecommendationPublishActivity).apply {
                adapter = ArrayAdapter(this@NativeManualRecommendationPublishActivity,
                    android.R.layout.simple_spinner_dropdown_item, gameNames)
                contentDescription = "推荐彩种"; minimumHeight = dp(48)
            }
            addView(lottery, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(label("玩法", 14f))
            mode = Spinner(this@NativeManualRecommendationPublishActivity).apply {
                contentDescription = "推荐玩法"; minimumHeight = dp(48)
            }
            addView(mode, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        modeHint = label("", 13f); body.addView(modeHint)
        issue = field("目标期号", "数字彩仅限当前待开奖期；竞彩填写赛事日期编号", 40)
        // 号码字段或竞彩编辑器在此渲染。
        selectionFields = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { body.addView(it) }
        heading = field("推荐标题", "本期推荐", 80)
        content = field("推荐说明", "填写依据及说明，请勿承诺命中或收益", 8000).apply {
            minLines = 5; gravity = Gravity.TOP
        }
        // Created after the content field so its controls sit below it. It receives the saved
        // bundle and the draft so it can restore its own selections.
        publication = NativeRecommendationPublicationOptions(this, scope, body, restoredState, draft)
        confirmed = CheckBox(this).apply {
            text = "我已核对期号、玩法、号码和说明"; textSize = 14f; appTextColor { AppColors.text }
            minHeight = dp(48)
        }
        body.addView(confirmed)
        status = label("", 14f); body.addView(status)
        submit = Button(this).apply {
            appControlTheme(); text = if (identity.id > 0L) "预览并发布" else "预览并提交"; minHeight = dp(48)
            // Stays disabled until loadModes succeeds and calls setFormEnabled(true).
            isEnabled = false; setOnClickListener { preview() }
        }
        body.addView(submit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val scroll = ScrollView(this).apply { addView(body) }
        setContentView(scroll)
        // The bottom padding uses the larger of the navigation bar and the keyboard. For example,
        // bars 48 and keyboard 300 give 300, so the keyboard never covers the submit button.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            scroll.setPadding(0, bars.top, 0, maxOf(bars.bottom, keyboard.bottom)); insets
        }
        // Saved state takes priority over the draft. The game index is clamped so a shorter game
        // list cannot select past its end.
        restoredState?.let {
            issue.setText(it.getString("issue")); heading.setText(it.getString("title"))
            content.setText(it.getString("content")); confirmed.isChecked = it.getBoolean("confirmed")
            lottery.setSelection(it.getInt("game", 0).coerceIn(gameKeys.indices))
        } ?: draft?.let { source ->
            // 复用时清空旧期号，要求重新填写当前待开奖期。
            issue.setText(if (reuseRecord == null) source.optString("issue") else "")
            heading.setText(source.optString("title")); content.setText(source.optString("content"))
            // An unknown lottery gives indexOf -1, which is raised to the first game.
            lottery.setSelection(gameKeys.indexOf(source.optString("lottery")).coerceAtLeast(0))
        }
        // Attached after the initial selection. The spinner reports its selection once laid out,
        // and that report starts the first loadModes.
        lottery.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) = loadModes()
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
        // Restores the locked outcome across recreation before any mode load can re-enable the
        // form.
        if (submittedId > 0L) showSubmitted() else if (submissionUnconfirmed) showSubmissionUnconfirmed()
        editFailure?.let { reason ->
            status.text = "此原稿无法编辑：$reason。请保留原记录并联系管理员。"
            setFormEnabled(false)
        }
        if (intent.getBooleanExtra("showPublisherApplication", false)) openApplication()
    }

    private fun loadModes() {
        // 提交中、已提交或原稿无法编辑时不重新读取玩法。
        if (submitting || submittedId > 0L || editFailure != null) return
        // Captures this load's token. Any later call or onDestroy changes generation, so this
        // coroutine's late result or error is ignored.
        val token = ++generation
        modeJob?.cancel()
        // Saves the sports editor's state before discarding it, so returning to the sports lottery
        // restores its rows.
        sportsEditor?.let { Bundle().also(it::save).also { value -> sportsState = value } }
        sportsEditor = null
        // Keeps what was typed for the outgoing mode in draftNumbers before the fields are
        // removed.
        if (renderedMode.isNotEmpty()) draftNumbers[renderedMode] = numberFields.map { it.text.toString() }
        // The mode listener is removed before the adapter is reset, so the reset cannot trigger
        // renderNumberFields against stale definitions.
        renderedMode = ""; definitions = JSONArray(); mode.onItemSelectedListener = null
        mode.adapter = null
        numberFields.clear(); selectionFields.removeAllViews(); submit.isEnabled = false
        // While editing, the lottery cannot change until the original mode has been matched.
        if (edit && !editInitialized) lottery.isEnabled = false
        status.text = "正在读取玩法…"
        val key = gameKeys[lottery.selectedItemPosition]
        modeJob = scope.launch {
            try {
                // Sports definitions come from local code with no request. Other games fetch
                // server modes and then append the official-ticket definitions.
                val loaded = if (key == "jc") NativeRecommendationSportsDraft.definitions() else {
                    val response = api.request("/api/business/public/ai-recommendation/modes?gameKey=$key")
                    // Drops the response if another load started or the page was destroyed during
                    // the request.
                    if (token != generation) return@launch
                    val root = response.json as? JSONObject ?: error("玩法响应格式无效")
                    val data = root.optJSONObject("data") ?: root
                    val list = data.optJSONArray("modes") ?: error("玩法列表缺失")
                    NativeRecommendationOfficialTicket.definitions(key).forEach { list.put(it) }
                    list
                }
                definitions = loaded
                // An empty list goes to the catch block, which shows the message and offers a
                // retry.
                require(definitions.length() > 0) { "该彩种暂没有可发布的玩法" }
                mode.setAdapter(ArrayAdapter(this@NativeManualRecommendationPublishActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    (0 until definitions.length()).map { definitions.getJSONObject(it).optString("name") }))
                // 编辑必须对齐原 modeId；原玩法不可用时整体拒绝，不静默洗成第一项或另一玩法。
                val restoredMode = restoredState?.getString("mode")
                // The initial mode id comes from the saved mode first. Otherwise it comes from the
                // draft, but only before the first initialization: sports maps the draft's playKey
                // to a plays key, falling back to "mixed", and other games use the official-ticket
                // mode id or the rules' modeId. Any remaining case gives an empty id, which
                // matches nothing and selects index 0.
                val initialMode = restoredMode ?: (draft?.takeUnless { editInitialized }
                    ?.let { source ->
                        if (key == "jc") NativeRecommendationSportsDraft.plays.entries
                            .firstOrNull { it.value == source.optString("playKey") }?.key ?: "mixed"
                        else NativeRecommendationEditDraft.rules(source)
                            .let { entries ->
                                if (NativeRecommendationOfficialTicket.supports(entries))
                                    NativeRecommendationOfficialTicket.modeId(source)
                                else entries.getString("modeId")
                            }
                    }).orEmpty()
                val initialIndex = (0 until definitions.length()).firstOrNull {
                    definitions.getJSONObject(it).optString("id") == initialMode
                }
                if (edit && !editInitialized && initialIndex == null) {
                    editFailure = "原稿玩法已不可用，不会自动转换为其他玩法"
                    throw IllegalStateException(editFailure)
                }
                // Selects the mode before the listener is attached. renderNumberFields is then
                // called directly, and its early return stops a later selection event from
                // redrawing.
                mode.setSelection(initialIndex ?: 0)
                mode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
                        renderNumberFields()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
                renderNumberFields()
                // Set only after fields are rendered, so a failure in renderNumberFields leaves
                // the draft still in charge of the next attempt.
                editInitialized = true
                when {
                    submittedId > 0L -> showSubmitted()
                    submissionUnconfirmed -> showSubmissionUnconfirmed()
                    else -> {
                        status.text = "请核对票面、价格和图片后预览提交"
                        setFormEnabled(true)
                    }
                }
            }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // Errors from a superseded load or a destroyed page are ignored.
                if (token != generation) return@launch
                status.text = if (error is NativeApiException) error.error.message
                    else error.message ?: "玩法读取失败"
                // A null editFailure means an ordinary read failure, so a retry button is added. A
                // set editFailure locks the form instead.
                if (editFailure == null) {
                    // 仅可恢复的读取失败提供重试；编辑失败关闭表单，绝不猜测原稿。
                    selectionFields.addView(Button(this@NativeManualRecommendationPublishActivity).apply {
                        appControlTheme(); text = "重试读取玩法"; setOnClickListener { loadModes() }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                } else {
                    status.text = "此原稿无法编辑：$editFailure。不会猜测转换其号码结构。"
                    setFormEnabled(false)
                }
                // Keeps the unconfirmed-submission warning visible beneath the error text.
                if (submissionUnconfirmed) showSubmissionUnconfirmed(status.text.toString())
            }
        }
    }

    internal fun renderNumberFields() {
        if (editFailure != null) return
        // Returns when no definition exists at the selected position, for example while the
        // adapter is empty.
        val definition = definitions.optJSONObject(mode.selectedItemPosition) ?: return
        // For game pl5 and mode id x this gives "pl5:x", which is the key used for draftNumbers
        // and renderedMode.
        val key = "${gameKeys[lottery.selectedItemPosition]}:${definition.optString("id")}"
        // 竞彩由独立编辑器渲染票面。
        if (gameKeys[lottery.selectedItemPosition] == "jc") {
            // The sports editor is rebuilt only when the mode key changed, so repeated selection
            // events keep the entered matches.
            if (sportsEditor != null && renderedMode == key) return
            sportsEditor?.let { Bundle().also(it::save).also { value -> sportsState = value } }
            renderedMode = key
            numberFields.clear(); selectionFields.removeAllViews()
            modeHint.text = "逐场填写赛事编号并选择结果；单关可多场，串关场数须匹配。请核对最早一场开赛时间。"
            sportsEditor = NativeRecommendationSportsEditor(this, selectionFields, sportsState,
                draft?.takeUnless { editInitialized }, definition.getString("id"))
            return
        }
        // Skips redrawing when the same non-sports mode is already shown, so typed numbers are not
        // wiped.
        if (renderedMode == key && numberFields.isNotEmpty()) return
        if (renderedMode.isNotEmpty()) draftNumbers[renderedMode] = numberFields.map { it.text.toString() }
        renderedMode = key
        numberFields.clear(); selectionFields.removeAllViews()
        modeHint.text = "${definition.optString("description")}\n号码用空格或逗号分隔。"
        // The number of labels decides how many input fields are created. The position kinds give
        // five rows for pl5 and three for every other game.
        val labels = when (definition.optString("kind")) {
            "position", "position-kill" ->
                (1..if (gameKeys[lottery.selectedItemPosition] == "pl5") 5 else 3).map { row ->
                    "第${row}位${if (definition.optString("kind") == "position-kill") "排除" else "推荐"}号码"
                }
            "sum" -> listOf("推荐和值")
            "span" -> listOf("推荐跨度")
            "kill" -> listOf("排除号码")
            "kl8-kill" -> listOf("排除号码")
            "official" ->
                NativeRecommendationOfficialTicket.labels(gameKeys[lottery.selectedItemPosition],
                    definition.getString("name"))
            "lotto-combo" -> if (gameKeys[lottery.selectedItemPosition] == "ssq")
                listOf("红球号码池", "蓝球号码池") else listOf("前区号码池", "后区号码池")
            "lotto-kill" -> listOf(NativeRecommendationDraft.lottoZoneName(
                gameKeys[lottery.selectedItemPosition], definition.getString("zoneKey")) + "排除号码")
            else -> listOf("推荐号码")
        }
        // Saved numbers are used only when the saved game index and mode id both match the current
        // selection.
        val preserved = restoredState?.takeIf {
            it.getInt("game") == lottery.selectedItemPosition &&
                it.getString("mode") == definition.optString("id")
        }
        // 仅首次渲染且没有恢复状态时，从原稿复填号码。
        val sourceGroups = draft?.takeIf { !editInitialized && preserved == null }?.let {
            // A draft that cannot be split into this mode's groups sets editFailure. Rethrowing
            // lets loadModes show the locked message.
            try { NativeRecommendationEditDraft.groups(it, definition) }
            catch (error: Exception) {
                editFailure = error.message ?: "原稿号码结构无法复填"
                throw error
            }
        }
        labels.forEachIndexed { index, text ->
            selectionFields.addView(label(text, 14f))
            val field = EditText(this@NativeManualRecommendationPublishActivity).apply {
                hint = "例如：1 2 3"; contentDescription = text; appTextColor { AppColors.text }
                filters = arrayOf(InputFilter.LengthFilter(8000))
                // Each field is filled from the saved bundle first, then from the per-mode cache,
                // then from the draft's groups.
                setText(preserved?.getString("numbers$index") ?: draftNumbers[key]?.getOrNull(index) ?: sourceGroups?.getOrNull(index))
            }
            selectionFields.addView(field, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            numberFields += field
        }
        // The bundle is consumed once, so later mode switches do not reapply stale numbers.
        if (preserved != null) restoredState = null
    }

    private fun preview() {
        // 身份已失效时直接关闭页面。
        if (!identity.current()) { finish(); return }
        if (submitting || submittedId > 0L || editFailure != null || submissionUnconfirmed) return
        val targetIssue = issue.text.toString().trim()
        val title = heading.text.toString().trim()
        val body = content.text.toString().trim()
        val sports = gameKeys[lottery.selectedItemPosition] == "jc"
        // Non-sports issues must be 5 to 12 digits only. For example, "12345" passes and "1234"
        // fails; sports issues skip this check.
        if (!sports && !Regex("[0-9]{5,12}").matches(targetIssue)) {
            issue.error = "请填写5至12位数字单期期号"; issue.requestFocus(); return
        }
        if (title.isBlank()) { heading.error = "请填写标题"; heading.requestFocus(); return }
        if (body.isBlank()) { content.error = "请填写推荐说明"; content.requestFocus(); return }
        if (!confirmed.isChecked) { status.text = "请先核对并勾选发布确认"; return }
        val definition = definitions.optJSONObject(mode.selectedItemPosition) ?: return
        // Builds the payload for one of three cases: the sports editor's rules and start time, an
        // official ticket from the raw field texts, or the manual model. When editing a manual
        // model, the edit-draft payload is tried first and a null result falls back to the plain
        // draft payload. Every case passes through publication.apply, and any exception shows its
        // message without opening the dialog.
        val payload = try {
            publication.apply(if (sports) {
                val editor = sportsEditor ?: throw IllegalArgumentException("竞彩票面尚未就绪")
                NativeRecommendationSportsDraft.payload(
                    targetIssue, title, body, definition.getString("name"),
                    editor.rules(), editor.startTime())
            }
            else if (definition.optString("kind") == "official")
                NativeRecommendationOfficialTicket.payload(
                    gameKeys[lottery.selectedItemPosition], definition.getString("name"),
                    targetIssue, title, body, numberFields.map { it.text.toString() })
            else NativeRecommendationDraft.manualModel(gameKeys[lottery.selectedItemPosition],
                    gameNames[lottery.selectedItemPosition], definition, targetIssue,
                    numberFields.map { it.text.toString() }).let { manual ->
                    editRecord?.let { NativeRecommendationEditDraft.payload(it, manual, title, body)
                        ?: NativeRecommendationDraft.payload(manual, title, body) }
                        ?: NativeRecommendationDraft.payload(manual, title, body)
                })
        } catch (error: Exception) {
            status.text = error.message ?: "号码格式无效"; return
        }
        // Sports selections are described from the payload's rules. Other games list each field as
        // a numbered group.
        val numbers = if (sports) NativeRecommendationSportsDraft.describe(payload.getJSONObject("selectionRules"))
        else numberFields.mapIndexed { i, f -> "第${i + 1}组：${f.text}" }.joinToString("\n")
        // Produces a note only when editing an original that carried aiProvenance. The note says
        // whether the new payload still carries it.
        val provenance = editRecord?.let { source ->
            if (!NativeRecommendationEditDraft.rules(source).has("aiProvenance")) ""
            else if (payload.getJSONObject("selectionRules").has("aiProvenance"))
                "\n票面未变，保留原 AI 来源。" else "\n票面已修改，本稿不再标记为原 AI 算法输出。"
        }.orEmpty()
        // Only the positive button reaches publish, and it uses the payload built here. "Continue
        // editing" just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(if (edit) "确认重新提交审核" else "确认提交人工推荐")
            .setMessage("${gameNames[lottery.selectedItemPosition]} · ${payload.optString("playKey")}\n" +
                "第${targetIssue}期\n$numbers\n\n$title\n\n$body\n\n${publication.summary()}。$provenance")
            .setPositiveButton("确认提交") { _, _ -> publish(payload) }
            .setNegativeButton("继续编辑", null).show()
    }

    private fun publish(payload: JSONObject) {
        // 发送前重新检查身份与提交状态，避免重复提交。
        if (!identity.current()) { finish(); return }
        // Repeats the gate from preview, because a dialog can be confirmed after the state has
        // changed.
        if (submitting || submittedId > 0L || submissionUnconfirmed) return
        submitting = true
        // Marked unconfirmed before sending. If the page is recreated or the reply is lost, the
        // form stays locked instead of allowing a duplicate.
        submissionUnconfirmed = true
        setFormEnabled(false); status.text = "正在提交…"
        scope.launch {
            try {
                // An edit sends PUT to the record's id path. A new draft sends POST to the
                // collection path.
                val target = editRecord?.getLong("id")
                val path = target?.let { "/api/business/recommendations/$it" }
                    ?: "/api/business/recommendations"
                val method = if (target == null) "POST" else "PUT"
                val response = api.request(path, method, payload)
                val root = response.json as? JSONObject ?: error("提交响应格式无效，请先确认我的提交记录")
                val data = root.optJSONObject("data") ?: root
                val responseStatus = data.optString("status")
                // A success is accepted only when the id is positive, matches the edited record
                // when editing, and the status is pending or approved. Anything else is treated as
                // unconfirmed.
                require(data.optLong("id") > 0L &&
                    (target == null || data.optLong("id") == target) &&
                    responseStatus in setOf("pending", "approved")) {
                    "提交状态异常，请先确认我的提交记录"
                }
                submittedPublished = responseStatus == "approved"
                submittedId = data.optLong("id")
                submissionUnconfirmed = false
                showSubmitted()
            }
            catch (error: CancellationException) { throw error }
            catch (error: NativeApiException) {
                // A 4xx status that is not a decode error is a definite rejection, so the lock is
                // lifted. A missing status counts as 0 and, like server errors or decode errors,
                // leaves the result unconfirmed.
                val status = error.error.httpStatus ?: 0
                if (status in 400..499 && error.error.kind != NativeErrorKind.DECODE) {
                    submissionUnconfirmed = false
                    this@NativeManualRecommendationPublishActivity.status.text =
                        if (error.error.httpStatus == 403) "当前账号暂不能发布：${error.error.message}" else error.error.message
                } else showSubmissionUnconfirmed(error.error.message)
            }
            catch (error: Exception) { showSubmissionUnconfirmed(error.message.orEmpty()) }
            finally {
                submitting = false
                // Re-enables the form only when nothing was accepted and nothing is pending
                // confirmation.
                if (submittedId == 0L && !submissionUnconfirmed) setFormEnabled(true)
            }
        }
    }

    private fun setFormEnabled(enabled: Boolean) {
        // A request to enable is overridden by any lock: an unconfirmed submission, an accepted
        // submission, or an edit failure.
        val active = enabled && !submissionUnconfirmed && submittedId == 0L && editFailure == null
        listOf(lottery, mode, issue, heading, content, confirmed, submit).forEach {
            it.isEnabled = active
        }
        publication.setEnabled(active)
        numberFields.forEach { it.isEnabled = active }
        sportsEditor?.setEnabled(active)
    }

    private fun showSubmissionUnconfirmed(detail: String = "") {
        // Once set here, only a later successful or rejected publish clears the flag, and preview
        // cannot start one.
        submissionUnconfirmed = true
        status.text = listOf(
            detail,
            "提交结果尚未确认，请先打开“我的提交及审核结果”核对。请求可能已保存，本页暂停再次提交，避免重复发布。"
        ).filter { it.isNotBlank() }.joinToString("\n")
        submit.text = "提交结果待核对"
        setFormEnabled(false)
    }

    private fun openApplication() {
        // 重复点击不得打开第二个申请表单。
        if (applicationOpen) return
        applicationOpen = true
        scope.launch {
        try {
            // Reads the current application before building the dialog, so status, review note and
            // earlier experience text are shown.
            val response = api.request("/api/business/recommendation-publisher/application")
            val root = response.json as? JSONObject ?: error("资格响应格式错误")
            val data = root.optJSONObject("data") ?: root
            val application = data.optJSONObject("application")
            val layout = LinearLayout(this@NativeManualRecommendationPublishActivity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0)
            }
            val status = application?.optString("status").orEmpty()
            val statusText = when(status) {
                "approved" -> "已通过"; "pending" -> "待管理员审核"; "rejected" -> "未通过"; else -> "尚未申请"
            }
            layout.addView(label("当前状态：$statusText", 15f))
            application?.optString("reviewNote").orEmpty().takeIf { it.isNotBlank() }?.let {
                layout.addView(label("审核意见：$it", 14f))
            }
            layout.addView(label("经验说明（20至2000字）", 14f))
            val experience = EditText(this@NativeManualRecommendationPublishActivity).apply {
                minLines = 4; contentDescription = "发布资格经验说明"
                filters = arrayOf(InputFilter.LengthFilter(2000))
                appTextColor { AppColors.text }
                setText(application?.optString("experience").orEmpty()) }
            layout.addView(experience)
            val rules = CheckBox(this@NativeManualRecommendationPublishActivity).apply {
                text = "我同意内容规范，不承诺命中或收益，并接受管理员审核"
                appTextColor { AppColors.text }; minHeight = dp(48)
            }
            layout.addView(rules)
            val message = label("", 14f)
            layout.addView(message)
            val dialog = AlertDialog.Builder(this@NativeManualRecommendationPublishActivity)
                .setTitle("${if (applicationKind == "owner") "店主" else "彩迷"}推荐发布资格申请")
                .setView(ScrollView(this@NativeManualRecommendationPublishActivity).apply {
                    addView(layout) })
                .setPositiveButton("提交资格申请", null)
                .setNegativeButton("关闭", null)
                .create()
            // Clearing the flag on dismiss lets the button open the dialog again.
            dialog.setOnDismissListener { applicationOpen = false }
            // The positive button's listener is replaced after the dialog is shown, so a failed
            // check keeps the dialog open instead of dismissing it.
            dialog.setOnShowListener {
                val submitDialog = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Resubmitting is blocked while an application is approved or pending.
                submitDialog.isEnabled = status !in setOf("approved", "pending")
                submitDialog.setOnClickListener {
                    val value = experience.text.toString().trim()
                    // The trimmed text must be at least 20 characters; the input filter caps it at
                    // 2000.
                    if (value.length < 20) {
                        experience.error = "请填写至少20字经验说明"
                        return@setOnClickListener
                    }
                    if (!rules.isChecked) {
                        message.text = "请先勾选同意内容规范"
                        return@setOnClickListener
                    }
                    // Inputs stay disabled after a successful request. A failure re-enables them
                    // so the user can retry.
                    submitDialog.isEnabled = false
                    experience.isEnabled = false
                    rules.isEnabled = false
                    message.text = "正在提交资格申请…"
                    scope.launch {
                        try {
                            api.request("/api/business/recommendation-publisher/application", "POST",
                                JSONObject().put("applicationKind", applicationKind).put("experience", value))
                            message.text = "资格申请已提交，等待管理员审核。"
                        } catch (error: CancellationException) { throw error }
                        catch (error: Exception) {
                            message.text = if (error is NativeApiException) error.error.message
                                else error.message ?: "资格申请提交失败"
                            submitDialog.isEnabled = true
                            experience.isEnabled = true
                            rules.isEnabled = true
                        }
                    }
                }
            }
            dialog.show()
        } catch (error: CancellationException) { throw error }
          catch (error: Exception) {
              // The dialog never opened, so the guard is cleared here and the error goes to the
              // page status.
              applicationOpen = false
              status.text = if (error is NativeApiException) error.error.message
                  else error.message ?: "资格状态读取失败"
          }
        }
    }

    private fun showSubmitted() {
        status.text = if (submittedPublished) "推荐 #$submittedId 已发布，内容按该期查看权限和公开时间展示。"
        else "推荐 #$submittedId 已提交，等待管理员审核。"
        submit.text = if (submittedPublished) "已发布" else "已提交审核"
        // Locks the form permanently, because submittedId is now positive.
        setFormEnabled(false)
    }

    /**
     * Appends a label and the input to body at call time, so the order of calls sets the layout
     * order.
     */
    private fun field(name: String, hint: String, max: Int) = EditText(this).also {
        it.hint = hint; it.contentDescription = name; it.filters = arrayOf(InputFilter.LengthFilter(max))
        it.appTextColor { AppColors.text }
        body.addView(label(name, 14f)); body.addView(it, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun label(value: String, size: Float = 15f) = TextView(this).apply {
        text = value; textSize = size; appTextColor { AppColors.text }
        setPadding(0, dp(5), 0, dp(5)); setTextIsSelectable(true)
    }

    /**
     * Rounds to the nearest pixel. For example, 16 at density 2.75 gives 44.5, which truncates to
     * 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * With connection-failure retry off and fixed timeouts, a stalled request fails instead of
     * being replayed.
     */
    private fun noReplayClient() = OkHttpClient.Builder().retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS).build()
    @Deprecated("Activity result API retained for this native Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 发布选项尚未创建时忽略回执。
        if (::publication.isInitialized) {
            publication.onActivityResult(requestCode, resultCode, data)
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        publication.saveState(outState)
        sportsEditor?.save(outState)
        outState.putString("issue", issue.text.toString())
        outState.putString("title", heading.text.toString())
        outState.putString("content", content.text.toString())
        outState.putBoolean("confirmed", confirmed.isChecked)
        outState.putInt("game", lottery.selectedItemPosition)
        // Stores the selected mode id, or null when no definitions have loaded.
        outState.putString("mode", definitions.optJSONObject(mode.selectedItemPosition)?.optString("id"))
        // Folds an in-flight request into the unconfirmed flag, so a recreated page cannot submit
        // again.
        outState.putLong("submittedId", submittedId); outState.putBoolean("submitting", submitting || submissionUnconfirmed)
        outState.putBoolean("submittedPublished", submittedPublished)
        // Stores each field as numbersN. renderNumberFields reads these back only when the game
        // and mode match.
        numberFields.forEachIndexed { i, f -> outState.putString("numbers$i", f.text.toString()) }
        super.onSaveInstanceState(outState)
    }
    /**
     * Closes the page if the identity stopped being current while it was in the background.
     */
    override fun onResume() { super.onResume(); if (!identity.current()) finish() }
    /**
     * Advancing generation before cancelling makes any load coroutine that still resumes treat
     * itself as stale.
     */
    override fun onDestroy() { generation++; scope.cancel(); super.onDestroy() }
}
