/*
 * Builds the vertical settings panel for generating a marketing video: duration, video style,
 * narration voice, background music, brand watermark, estimated cost, a collapsible section for
 * business, play and an optional title, then an error line and a confirm button. The init block
 * wires every control to NativeMarketingSettingsCallbacks, so user edits leave only through
 * callbacks. State comes in only through render, which repaints every control from a
 * NativeMarketingSettingsState. Business and play picks are reconciled locally in currentBusiness
 * and currentLottery before they are reported. takeCostRow and detachConfirmAction let a host move
 * the cost row and the confirm button into its own layout.
 */
package com.elvozo.app.nativeapp.marketing

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingOptions
import com.elvozo.app.theme.appTextColor

/**
 * The view has only this programmatic constructor, with required callbacks, so it cannot be
 * inflated from XML; the lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class NativeMarketingSettingsView(
    context: Context,
    private val callbacks: NativeMarketingSettingsCallbacks,
    private val costInline: Boolean = true,
) : LinearLayout(context) {
    /**
     * Supplies dp conversion, the colour palette and the factory widgets used for every child
     * below.
     */
    private val ui = NativeMarketingCreateUi(context)
    private val duration: NativeMarketingDurationControl
    private val templateNote: TextView
    private val videoStyleLabel: TextView
    private val videoStyleSummary: TextView
    private val videoStyle: LinearLayout
    private val voiceCard: LinearLayout
    private val voiceGroup: NativeMarketingChoiceGroup
    private val voiceHint: TextView
    private val voicePendingText: TextView
    private val voicePendingRow: LinearLayout
    private val prepareVoice: Button
    private val bgmCard: LinearLayout
    private val bgmValue: TextView
    private val watermark: NativeMarketingChoiceGroup
    private val watermarkHint: TextView
    private val cost: TextView
    private val costRow: LinearLayout
    private val error: TextView
    private val confirm: Button
    private val advanced: LinearLayout
    private val advancedToggle: LinearLayout
    private val advancedLabel: TextView
    private val advancedSummary: TextView
    private val advancedIcon: ImageView
    private val business: NativeMarketingChoiceGroup
    private val lottery: NativeMarketingChoiceGroup

    private val title: EditText
    /**
     * True only while render runs; the title watcher reads it to tell programmatic setText calls
     * apart from typing.
     */
    private var rendering = false
    /**
     * Remembered from the last render so updateDuration can repaint the duration control with the
     * same lock.
     */
    private var templateDurationLocked = false
    /**
     * Option lists are cached from the last state so the business and play groups can be repainted
     * after a local click, without waiting for a new state.
     */
    private var businessOptions: List<String> = emptyList()
    private var lotteryOptions: List<String> = emptyList()
    /**
     * Local selections start at the auto-match value; each render overwrites them, and so do
     * clicks in the business and play groups.
     */
    private var currentBusiness = "自动匹配"
    private var currentLottery = "自动匹配"
    /**
     * The inverse of state.busy from the last render; reused by updateDuration and by the local
     * repaints of the choice groups.
     */
    private var settingsEnabled = true

    init {
        orientation = VERTICAL
        setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        setBackgroundColor(ui.colors.panel)
        addView(ui.caption("调整成片节奏、旁白和品牌水印，生成前会确认费用。").apply {
            textSize = 11f
            setPadding(0, 0, 0, ui.dp(4))
        })

        // Hidden until render sees templateMode, which also hides the voice and music cards.
        templateNote = ui.caption("模板模式使用AI人物和模型原声，暂不提供真人和克隆声音。").apply {
            textSize = 11f
            appTextColor { ui.colors.accent }
            setPadding(0, 0, 0, ui.dp(4))
            visibility = GONE
        }
        addView(templateNote, LinearLayout.LayoutParams(-1, -2))
        // Duration changes go straight to the callback; this view keeps no copy of the chosen
        // seconds.
        duration = NativeMarketingDurationControl(context, callbacks::onDurationChanged)
        addCard(card(true).apply { addView(duration, LinearLayout.LayoutParams(-1, -2)) })

        // Placeholder text only; render replaces it with the style label or the unavailable text.
        videoStyleLabel = ui.heading("智能匹配", 14f).apply {
            gravity = Gravity.END
            maxLines = 1
        }
        videoStyleSummary = ui.caption("自动按文案和素材选择合适风格").apply {
            textSize = 11f
            setPadding(0, ui.dp(4), 0, 0)
        }
        videoStyle = LinearLayout(context).apply {
            orientation = VERTICAL
            minimumHeight = ui.dp(64)
            isClickable = true
            isFocusable = true
            background = android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(ui.colors.wash),
                ui.surface(0xFF242428.toInt(), ui.colors.border, 12),
                null
            )
            setPadding(ui.dp(12), ui.dp(7), ui.dp(6), ui.dp(7))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ui.fieldLabel("视频风格").apply { textSize = 13f }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(videoStyleLabel, LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(10) })
                addView(ImageView(context).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    setImageDrawable(
                        NativeMarketingIcon("next", ui.colors.muted, ui.dp(18))
                    )
                }, LinearLayout.LayoutParams(ui.dp(32), ui.dp(40)))
            }, LinearLayout.LayoutParams(-1, -2))
            addView(videoStyleSummary, LinearLayout.LayoutParams(-1, -2).apply { marginEnd = ui.dp(32) })
            // A disabled view does not dispatch clicks, so this fires only while render leaves the
            // row enabled, that is, when not busy and a video style is present.
            setOnClickListener { callbacks.onOpenVideoStyle() }
        }
        addView(videoStyle, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(4) })

        voiceCard = card()
        voiceCard.addView(cardTitle("旁白声音"))
        // The selected key, for example the fallback "native", is passed unchanged to
        // onVoiceChanged.
        voiceGroup = NativeMarketingChoiceGroup(context, "") { callbacks.onVoiceChanged(it) }
        voiceCard.addView(voiceGroup, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        voiceHint = ui.caption("").apply {
            textSize = 11f
            setPadding(0, ui.dp(2), 0, 0)
        }
        voiceCard.addView(voiceHint, LinearLayout.LayoutParams(-1, -2))
        voicePendingText = ui.caption("").apply {
            textSize = 11f
            setPadding(ui.dp(7), 0, 0, 0)
        }
        // Stays hidden unless render sees voicePending outside template mode.
        voicePendingRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.dp(6), 0, 0)
            addView(ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
                isIndeterminate = true
            }, LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)))
            addView(voicePendingText, LinearLayout.LayoutParams(0, -2, 1f))
            visibility = GONE
        }
        voiceCard.addView(voicePendingRow, LinearLayout.LayoutParams(-1, -2))
        // Hidden by default; updateVoiceHint shows it only when the hint text contains "未准备".
        prepareVoice = ui.toolButton("准备声音参考", null) { callbacks.onPrepareVoice() }.apply {
            visibility = GONE
        }
        voiceCard.addView(prepareVoice, LinearLayout.LayoutParams(-2, ui.dp(40)).apply { topMargin = ui.dp(6) })
        addCard(voiceCard)

        bgmCard = card()
        bgmCard.addView(cardTitle("背景音乐"))
        val bgmRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(52)
            isClickable = true
            isFocusable = true
            // The ripple has no content drawable, so the row is transparent until pressed.
            background = android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(ui.colors.wash),
                null,
                null
            )
            setPadding(0, ui.dp(2), 0, ui.dp(2))
        }
        // Shows the default text until render supplies a non-blank bgmSummary.
        bgmValue = ui.body("不添加", false).apply {
            textSize = 14f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        bgmRow.addView(bgmValue, LinearLayout.LayoutParams(0, -2, 1f))
        bgmRow.addView(ImageView(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setImageDrawable(
                NativeMarketingIcon("next", ui.colors.muted, ui.dp(18))
            )
        }, LinearLayout.LayoutParams(ui.dp(28), ui.dp(32)))
        bgmRow.setOnClickListener { callbacks.onOpenBgmPicker() }
        bgmCard.addView(bgmRow, LinearLayout.LayoutParams(-1, -2))
        addCard(bgmCard)

        val watermarkCard = card()
        watermarkCard.addView(cardTitle("品牌水印"))
        // Only the "remove" key reports true; any other key, including "keep", reports false.
        watermark = NativeMarketingChoiceGroup(context, "") {
            callbacks.onRemoveBrandWatermarkChanged(it == "remove")
        }
        watermarkCard.addView(watermark, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        watermarkHint = ui.caption("").apply {
            textSize = 11f
            setPadding(0, ui.dp(2), 0, 0)
        }
        watermarkCard.addView(watermarkHint, LinearLayout.LayoutParams(-1, -2))
        addCard(watermarkCard)

        // Shows the estimating text until render or updateEstimatedCost sets a value.
        cost = ui.heading("正在估算", 15f).apply { setTextColor(ui.colors.accent) }
        costRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(28)
            addView(ui.caption("预计费用").apply { textSize = 12f }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(cost)
        }
        // When costInline is false, costRow is still built and updated but never added here, so a
        // host must place it via takeCostRow.
        if (costInline) addCard(card(emphasize = true).apply {
            addView(costRow, LinearLayout.LayoutParams(-1, -2))
        })
        // Collapsed by default. render never touches its visibility, so the expanded state
        // survives re-renders.
        advanced = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = GONE
        }
        advancedLabel = ui.fieldLabel("更多设置")
        advancedSummary = ui.caption("")
        advancedIcon = ImageView(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setImageDrawable(
                NativeMarketingIcon("next", ui.colors.muted, ui.dp(18))
            )
        }
        advancedToggle = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(42)
            isClickable = true
            isFocusable = true
            background = android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(ui.colors.wash),
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                },
                null
            )
            setPadding(0, ui.dp(3), 0, ui.dp(3))
            advancedLabel.textSize = 13f
            addView(advancedLabel, LinearLayout.LayoutParams(-2, -2))
            advancedSummary.textSize = 10f
            advancedSummary.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            advancedSummary.maxLines = 1
            advancedSummary.ellipsize = TextUtils.TruncateAt.END
            addView(advancedSummary, LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = ui.dp(10)
            })
            addView(advancedIcon, LinearLayout.LayoutParams(ui.dp(32), ui.dp(40)))
            // The new state is derived from the current visibility, so taps alternate. The label,
            // the 90 degree icon rotation and the content description all follow the same flag.
            setOnClickListener {
                val expanded = advanced.visibility != View.VISIBLE
                advanced.visibility = if (expanded) View.VISIBLE else View.GONE
                advancedLabel.text = if (expanded) "收起设置" else "更多设置"
                advancedIcon.rotation = if (expanded) 90f else 0f
                contentDescription = if (expanded) "收起设置" else "更多设置"
            }
            contentDescription = "更多设置"
        }
        val advancedCard = card().apply {
            addView(advancedToggle, LinearLayout.LayoutParams(-1, ui.dp(42)))
            addView(advanced, LinearLayout.LayoutParams(-1, -2))
        }
        // Choosing a specific business resets the play only when that play belongs to a different
        // business. Example: the play belongs to business A and the user picks B, so the play
        // becomes auto-match and onLotteryChanged fires before onBusinessChanged(B). Choosing
        // auto-match keeps the current play.
        business = NativeMarketingChoiceGroup(context, "业务方向") { value ->
            currentBusiness = value
            if (value != "自动匹配" && NativeProfessionalMarketingOptions.business(currentLottery) != value) {
                currentLottery = "自动匹配"
                callbacks.onLotteryChanged("自动匹配")
            }
            callbacks.onBusinessChanged(value)
            // The play list is filtered by currentBusiness, so it must be rebuilt after every
            // business change.
            renderLotteryChoices()
            updateAdvancedSummary()
        }
        advanced.addView(business, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        lottery = NativeMarketingChoiceGroup(context, "彩种 / 玩法") { value ->
            currentLottery = value
            // A specific play implies its business; keep the business choice in sync.
            val impliedBusiness = NativeProfessionalMarketingOptions.business(value)
            // A null implied business, as for auto-match or an unmapped play, leaves the business
            // untouched. Otherwise the business group is repainted from the cached options,
            // because its selection changed without a new state, and onBusinessChanged fires
            // before onLotteryChanged.
            if (impliedBusiness != null && impliedBusiness != currentBusiness) {
                currentBusiness = impliedBusiness
                business.render(businessOptions.map { NativeMarketingSettingChoice(it, it) }, currentBusiness, settingsEnabled)
                callbacks.onBusinessChanged(impliedBusiness)
            }
            callbacks.onLotteryChanged(value)
            renderLotteryChoices()
            updateAdvancedSummary()
        }
        advanced.addView(lottery, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
        advanced.addView(ui.fieldLabel("视频标题（可选）").apply {
            textSize = 13f
            setPadding(0, ui.dp(10), 0, ui.dp(6))
        })
        // The length filter caps input at 60 characters. The watcher reports untrimmed text on
        // every edit.
        title = ui.input("留空由 AI 拟定", true).apply {
            filters = arrayOf(InputFilter.LengthFilter(60))
            contentDescription = "视频标题，可选，最多60字"
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(value: Editable?) {
                    // Without this guard, the setText in render would be echoed back to the
                    // callbacks as a user edit.
                    if (!rendering) callbacks.onOutputTitleChanged(value?.toString().orEmpty())
                }
            })
        }
        advanced.addView(title, LinearLayout.LayoutParams(-1, ui.dp(44)))
        addCard(advancedCard)
        error = ui.body("", false).apply {
            appTextColor { ui.colors.danger }
            // An assertive live region makes accessibility services announce a new error message
            // at once.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
            visibility = GONE
            setPadding(0, ui.dp(6), 0, ui.dp(6))
        }
        addView(error)
        // Sends the trimmed title first, so the confirm callback sees the final title even though
        // the watcher reported untrimmed text.
        confirm = ui.primaryButton("完成设置") {
            callbacks.onOutputTitleChanged(title.text.toString().trim())
            callbacks.onConfirmSettings()
        }.apply {
            textSize = 14f
        }
        addView(confirm, LinearLayout.LayoutParams(-1, ui.dp(46)).apply { topMargin = ui.dp(10) })
    }

    fun render(state: NativeMarketingSettingsState) {
        // The flag is raised before any control is touched and cleared in finally, so the title
        // watcher is re-armed even if a step below throws.
        rendering = true
        try {
            // Only the presence of a template duration matters here; its value is not read.
            templateDurationLocked = state.templateDurationSeconds != null
            duration.render(state.durationSeconds, !state.busy, templateDurationLocked)
            templateNote.visibility = if (state.templateMode) View.VISIBLE else View.GONE
            voiceCard.visibility = if (state.templateMode) View.GONE else View.VISIBLE
            voicePendingRow.visibility =
                if (!state.templateMode && state.voicePending) View.VISIBLE else View.GONE
            // A null or blank pending text falls back to the default waiting message.
            voicePendingText.text = state.voicePendingText?.takeUnless(String::isBlank)
                ?: "声音准备中，通常 10–30 秒；完成后自动可选"
            // An empty voice map falls back to a single "native" entry, so the voice group always
            // has at least one choice.
            val voiceOptions = state.voiceOptions.ifEmpty { linkedMapOf("native" to "模型原声") }
            voiceGroup.render(
                voiceOptions.map { (key, label) -> NativeMarketingSettingChoice(key, label) },
                state.voice,
                !state.busy
            )
            // Besides the hint, this also shows or hides the prepare-voice button.
            updateVoiceHint(state.voiceHint)
            prepareVoice.isEnabled = !state.busy
            bgmCard.visibility =
                if (!state.templateMode && state.bgmAvailable) View.VISIBLE
                else View.GONE
            // Text is refreshed only while the card is visible, so a hidden card keeps whatever it
            // last showed.
            if (bgmCard.visibility == View.VISIBLE) {
                bgmValue.text = state.bgmSummary?.takeUnless(String::isBlank) ?: "不添加"
                bgmValue.contentDescription = "背景音乐，当前${state.bgmSummary?.takeUnless(String::isBlank) ?: "不添加"}"
                bgmValue.alpha = if (state.busy) .55f else 1f
                (bgmValue.parent as View).isEnabled = !state.busy
            }
            // The remove option carries the availability flag, and the selected key is derived
            // from the boolean removeBrandWatermark.
            watermark.render(listOf(
                NativeMarketingSettingChoice("keep", "保留水印"),
                NativeMarketingSettingChoice("remove", "移除品牌标识", state.removeBrandWatermarkAvailable)
            ), if (state.removeBrandWatermark) "remove" else "keep", !state.busy)
            // The hint is one of two fixed texts chosen by availability; the prices in it are not
            // computed here.
            watermarkHint.text = if (state.removeBrandWatermarkAvailable) {
                "仅移除星河品牌标识，加价10%（最低0.50元、最高2.00元）；AI生成标识保留。"
            } else {
                "移除品牌标识价格暂未同步，请刷新后重试；AI 生成标识保留。"
            }
            // Lists and selections are cached before the groups are painted, because
            // renderLotteryChoices and later local clicks read these fields.
            businessOptions = state.businessOptions
            lotteryOptions = state.lotteryOptions
            currentBusiness = state.business
            currentLottery = state.lotteryPlay
            settingsEnabled = !state.busy
            business.render(businessOptions.map { NativeMarketingSettingChoice(it, it) }, currentBusiness, settingsEnabled)
            renderLotteryChoices()
            // A null video style shows fallback texts, and lines below disable both this row and
            // the confirm button.
            videoStyleLabel.text = state.videoStyle?.label ?: "不可用"
            videoStyleSummary.text = state.videoStyle?.summary ?: "视频风格加载失败"
            videoStyle.contentDescription = state.videoStyle?.let {
                "视频风格，当前${it.label}，${it.summary}"
            } ?: "视频风格加载失败"
            videoStyle.isEnabled = !state.busy && state.videoStyle != null
            videoStyle.alpha = if (videoStyle.isEnabled) 1f else .55f
            updateAdvancedSummary()
            // Resetting only when the text differs keeps the cursor where it is while the user
            // types, and avoids a redundant watcher pass.
            if (title.text.toString() != state.outputTitle) title.setText(state.outputTitle)
            cost.text = state.estimatedCost
            error.visibility = if (state.errorMessage.isNullOrBlank()) View.GONE else View.VISIBLE
            error.text = state.errorMessage
            // Every control in this list is disabled and dimmed to 0.55 alpha while busy.
            listOf(duration, watermark, business, lottery, title).forEach {
                it.isEnabled = !state.busy
                it.alpha = if (it.isEnabled) 1f else .55f
            }
            // Confirming needs both an idle state and a loaded video style.
            confirm.isEnabled = !state.busy && state.videoStyle != null
            confirm.alpha = if (confirm.isEnabled) 1f else .55f
            advancedToggle.isEnabled = !state.busy
            advancedToggle.alpha = if (state.busy) .55f else 1f
            confirm.text = if (state.busy) "正在保存…" else "完成设置"
        } finally {
            rendering = false
        }
    }

    fun updateEstimatedCost(value: String) {
        // Cancelling first makes rapid updates restart the fade from 0.45, instead of leaving an
        // older animation to finish over the new value.
        cost.animate().cancel()
        cost.text = value
        cost.alpha = .45f
        // Fades the new value in to full opacity over 140 ms; render sets cost text directly
        // without this fade.
        cost.animate().alpha(1f).setDuration(140L).start()
    }

    /**
     * Public so callers can change the hint between renders. A blank value hides the hint line.
     */
    fun updateVoiceHint(value: String) {
        voiceHint.text = value
        voiceHint.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
        // A substring check on the hint text is the only thing that shows the prepare-voice
        // button.
        prepareVoice.visibility = if (value.contains("未准备")) View.VISIBLE else View.GONE
    }

    fun updateDuration(seconds: Int) {
        // Reuses the enabled flag and lock from the last render; before any render they are true
        // and false.
        duration.render(seconds, settingsEnabled, templateDurationLocked)
    }

    fun takeCostRow(): View {
        (costRow.parent as? ViewGroup)?.removeView(costRow)
        return costRow
    }

    fun detachConfirmAction(): Button {
        // Removes the button from this panel only; render keeps updating its text, enabled state
        // and alpha wherever the host puts it.
        removeView(confirm)
        return confirm
    }

    /**
     * Emphasized cards use the wash fill with an accent border; plain cards use the fixed dark
     * fill with the normal border.
     */
    private fun card(emphasize: Boolean = false) = LinearLayout(context).apply {
        orientation = VERTICAL
        background = ui.surface(
            if (emphasize) ui.colors.wash else 0xFF242428.toInt(),
            if (emphasize) ui.colors.accent else ui.colors.border,
            12
        )
        setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(6))
    }

    private fun addCard(card: LinearLayout) {
        // Every card spans the full width and is spaced by a 4 dp bottom margin.
        addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(4) })
    }

    private fun cardTitle(value: String) = ui.fieldLabel(value).apply {
        textSize = 13f
        setPadding(0, 0, 0, ui.dp(2))
    }

    // Offers auto-match, plays of the chosen business and the current pick.
    private fun renderLotteryChoices() {
        // Example: business A is chosen, the options are auto-match, a1 (business A) and b1
        // (business B), and the current play is b1; the list becomes auto-match, a1, b1, with b1
        // kept only because it is selected. With business on auto-match, every option is shown.
        val choices = lotteryOptions.filter { option ->
            option == "自动匹配" || currentBusiness == "自动匹配" ||
                NativeProfessionalMarketingOptions.business(option) == currentBusiness ||
                option == currentLottery
        }.map { NativeMarketingSettingChoice(it, it) }
        lottery.render(choices, currentLottery, settingsEnabled)
    }

    private fun updateAdvancedSummary() {
        // Shows the play when it is specific, otherwise the business. An auto-match play with
        // business X shows X; both on auto-match shows the auto-match text.
        advancedSummary.text = currentLottery.takeIf { it != "自动匹配" } ?: currentBusiness
    }

    private fun formatRate(value: Double) =
        if (value % 1.0 == 0.0) value.toInt().toString() + ".0" else value.toString()

    private fun fallbackMusicOptions(): List<NativeMarketingMusicOption> = listOf(
        NativeMarketingMusicOption("auto", "自动", "按主题、平台和场景自动配乐"),
        NativeMarketingMusicOption("viral", "短视频热门", "强节奏卡点，适合口播和快速切镜"),
        NativeMarketingMusicOption("bright", "轻快", "清爽明亮，适合门店日常"),
        NativeMarketingMusicOption("warm", "温暖", "柔和治愈，适合情感叙事"),
        NativeMarketingMusicOption("energetic", "活力", "节奏鲜明，动作感更强"),
        NativeMarketingMusicOption("funny", "搞笑玩梗", "诙谐俏皮，轻喜剧感"),
        NativeMarketingMusicOption("guofeng", "国风", "新中式、古风乐器、轻国潮"),
        NativeMarketingMusicOption("retro", "复古", "复古律动，生活记录感"),
        NativeMarketingMusicOption("cinematic", "电影感", "氛围铺陈，情绪推进"),
        NativeMarketingMusicOption("none", "不要音乐", "只保留对白、旁白和环境声")
    )

}
