/*
 * Holds the in-progress choices of the marketing video settings sheet and writes them into
 * activity.draft only when the user confirms. Each callback updates one pending field and, where
 * it affects what is shown, pushes a new cost, duration, voice hint or full settings state back to
 * the view. Both view and dialog are lateinit and must be assigned before any callback fires,
 * because most handlers touch view and several dismiss dialog. onConfirmSettings checks the chosen
 * style, copies every pending value into the draft, sets version flags that force copy
 * regeneration or duration fitting, and re-renders the activity.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import com.elvozo.app.nativeapp.marketing.NativeMarketingBgmAsset
import com.elvozo.app.nativeapp.marketing.NativeMarketingBgmTrack
import com.elvozo.app.nativeapp.marketing.NativeMarketingJsonMapper
import com.elvozo.app.nativeapp.marketing.NativeMarketingMusicOption
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource
import com.elvozo.app.nativeapp.marketing.NativeMarketingSettingsCallbacks
import com.elvozo.app.nativeapp.marketing.NativeMarketingSettingsState
import com.elvozo.app.nativeapp.marketing.NativeMarketingSettingsView
import com.elvozo.app.nativeapp.marketing.NativeMarketingTemplate
import org.json.JSONObject

/**
 * The pending fields are changed only by the callbacks below and are read all together in
 * onConfirmSettings. A non-null lockedDuration pins the duration, and a non-null template forces
 * the native voice and no background music.
 */
internal class NativeProfessionalMarketingActivityCreateSettingsCallbacks(
    val activity: NativeProfessionalMarketingActivity,
    val lockedDuration: Int?,
    val template: NativeMarketingTemplate?,
    var voiceResources: List<NativeMarketingProfileResource>,
    var voiceOptions: LinkedHashMap<String, String>,
    val bgmCatalog: List<NativeMarketingBgmTrack>,
    val styleCatalog: List<NativeMarketingVideoStyle>,
    val styleCatalogResult: Result<List<NativeMarketingVideoStyle>>,
    val musicOptions: List<NativeMarketingMusicOption>,
    val bgmAvailable: Boolean,
    var pendingRemoveBrandWatermark: Boolean,
    var pendingDuration: Int,
    var durationAdjusted: Boolean,
    var pendingSpeechRate: Double,
    var pendingVoice: String,
    var pendingBgm: JSONObject,
    var bgmAssets: List<NativeMarketingBgmAsset>,
    var pendingBusiness: String,
    var pendingLottery: String,
    var pendingVideoStyleId: String,
    var pendingTitle: String,
    var pendingMusicPreference: String
) : NativeMarketingSettingsCallbacks {

    // Assigned by the owner of the settings sheet once it has been built.
    lateinit var view: NativeMarketingSettingsView

    /**
     * Dismissed on confirm and before opening the voice screen, and passed to the style picker as
     * its parent.
     */
    lateinit var dialog: Dialog

    override fun onRemoveBrandWatermarkChanged(enabled: Boolean) {
        pendingRemoveBrandWatermark = enabled
        view.updateEstimatedCost(estimatedCost(pendingRemoveBrandWatermark, pendingDuration))
    }

    override fun onDurationChanged(seconds: Int) {
        // A locked duration rejects any other value: the view snaps back and the cost is
        // recomputed for the locked value. pendingDuration and durationAdjusted stay as they were,
        // and confirm writes lockedDuration anyway. Example: with a lock of 15, picking 30 shows
        // 15 again.
        if (lockedDuration != null && seconds != lockedDuration) {
            activity.message("模板固定${lockedDuration}秒，不能修改；如需改时长请先退出模板")
            view.updateDuration(lockedDuration)
            view.updateEstimatedCost(estimatedCost(pendingRemoveBrandWatermark, lockedDuration))
            return
        }
        pendingDuration = seconds
        // Marks a manual choice, which stops onSpeechRateChanged from overwriting the duration and
        // makes confirm fix the duration mode.
        durationAdjusted = true
        view.updateEstimatedCost(estimatedCost(pendingRemoveBrandWatermark, seconds))
    }

    override fun onSpeechRateChanged(rate: Double) {
        pendingSpeechRate = rate
        // Recomputes only when no manual duration exists, the draft is not in FIXED duration mode
        // and copy is on screen. A draft without a versions object yields null, which is not
        // "FIXED", so it also recomputes.
        if (!durationAdjusted &&
            activity.draft.optJSONObject("versions")?.optString("durationMode", "FIXED") != "FIXED" &&
            activity.workbenchShowingCopy
        ) {
            pendingDuration = NativeProfessionalMarketingData.recommendedCopyDuration(activity.reviewCopy(), pendingSpeechRate)
            view.updateDuration(pendingDuration)
            view.updateEstimatedCost(estimatedCost(pendingRemoveBrandWatermark, pendingDuration))
        }
    }

    override fun onVoiceChanged(value: String) {
        // Templates always use the native voice, so the chosen value is ignored and the hint is
        // cleared.
        if (template != null) {
            pendingVoice = "native"
            view.updateVoiceHint("")
            return
        }
        pendingVoice = value
        // A non-native voice cannot be paired with NATIVE music, so the music falls back to AUTO
        // at LIGHT volume and the user is told.
        if (pendingVoice != "native" &&
            pendingBgm.optString("mode", "NONE") == "NATIVE"
        ) {
            pendingBgm = JSONObject()
                .put("mode", "AUTO")
                .put("volume", "LIGHT")
            activity.message("克隆声不能使用 AI 原生配乐，已改为自动匹配；可在背景音乐里重选")
        }
        view.updateVoiceHint(voiceHint(voiceResources, pendingVoice))
        view.render(settingsState())
    }

    override fun onMusicPreferenceChanged(value: String) {
        pendingMusicPreference = "none"
    }

    override fun onBgmModeChanged(value: String) {
        // Applies the same rule from the music side: NATIVE is refused while a non-native voice is
        // selected, and pendingBgm stays unchanged.
        if (value == "NATIVE" && pendingVoice != "native") {
            activity.message("克隆声任务不能使用模型原生配乐")
            return
        }
        // Rebuilds pendingBgm from scratch, dropping any trackId or assetId left from an earlier
        // LIBRARY or UPLOAD choice.
        pendingBgm = JSONObject()
            .put("mode", value)
            .put("volume", "LIGHT")
        view.render(settingsState())
    }

    override fun onOpenBgmLibrary() {
        activity.showBgmLibraryPicker(bgmCatalog) { track ->
            pendingBgm = JSONObject()
                .put("mode", "LIBRARY")
                .put("trackId", track.id)
                .put("volume", "LIGHT")
            view.render(settingsState())
        }
    }

    override fun onOpenBgmAssets() {
        activity.showBgmAssetsPicker(
            bgmAssets,
            { asset ->
                pendingBgm = JSONObject()
                    .put("mode", "UPLOAD")
                    .put("assetId", asset.id)
                    .put("volume", "LIGHT")
                view.render(settingsState())
            },
            {
                // After an upload, the asset list is reloaded from activity.boot so the new asset
                // appears in later pickers. boot must be non-null by this point.
                activity.chooseBgmUpload { assetId ->
                    bgmAssets = NativeMarketingJsonMapper.bgmAssets(activity.boot!!)
                    pendingBgm = JSONObject()
                        .put("mode", "UPLOAD")
                        .put("assetId", assetId)
                        .put("volume", "LIGHT")
                    view.render(settingsState())
                }
            }
        )
    }

    override fun onUploadBgm() {
        activity.chooseBgmUpload { assetId ->
            bgmAssets = NativeMarketingJsonMapper.bgmAssets(activity.boot!!)
            pendingBgm = JSONObject()
                .put("mode", "UPLOAD")
                .put("assetId", assetId)
                .put("volume", "LIGHT")
            view.render(settingsState())
        }
    }

    override fun onPreviewBgm() {
        activity.previewBgm(pendingBgm)
    }

    override fun onOpenBgmPicker() {
        // The last argument tells the picker whether the native voice is in use. Both the chosen
        // music and the possibly updated asset list are taken back.
        activity.showBgmPicker(
            pendingBgm,
            bgmCatalog,
            bgmAssets,
            pendingVoice == "native"
        ) { value, assets ->
            pendingBgm = value
            bgmAssets = assets
            view.render(settingsState())
        }
    }

    override fun onPrepareVoice() {
        dialog.dismiss()
        activity.openScreen("人物声音")
    }

    override fun onBusinessChanged(value: String) {
        pendingBusiness = value
    }

    override fun onLotteryChanged(value: String) {
        pendingLottery = value
        // A lottery play may imply a business. When one is returned, it overwrites
        // pendingBusiness; otherwise the earlier business stays.
        NativeProfessionalMarketingOptions.business(value)?.let { pendingBusiness = it }
    }

    override fun onOpenVideoStyle() {
        // With an empty catalog, the failure message from loading the catalog is shown if there is
        // one, otherwise a generic error.
        if (styleCatalog.isEmpty()) {
            activity.message(styleCatalogResult.exceptionOrNull()?.message ?: "视频风格加载失败")
            return
        }
        activity.showVideoStylePicker(dialog, styleCatalog, pendingVideoStyleId) { value ->
            pendingVideoStyleId = value
            view.render(settingsState())
        }
    }

    override fun onOutputTitleChanged(value: String) {
        pendingTitle = value
    }

    override fun onConfirmSettings() {
        // Compared before the draft is overwritten below, with a tolerance of 0.001, so 1.0
        // against 1.0005 counts as unchanged. A manual duration alone also counts as a change.
        val speechRateChanged = durationAdjusted ||
            kotlin.math.abs(activity.draft.optDouble("speechRate", 1.0) - pendingSpeechRate) >= 0.001
        // If reading the style id throws, it becomes null, which then differs from any pending id
        // and counts as a style change.
        val styleId = runCatching { NativeProfessionalMarketingData.videoStyleId(activity.draft) }.getOrNull()
        val styleChanged = activity.draft.optString("business").let {
            it != pendingBusiness || activity.draft.optString("lotteryPlay") != pendingLottery ||
                styleId != pendingVideoStyleId
        }
        // Throws IllegalArgumentException before any draft field is written, so an unknown style
        // leaves the draft unchanged.
        require(styleCatalog.any { it.id == pendingVideoStyleId }) { "视频风格加载失败，请刷新后重试" }
        activity.markDeliveryEdited()
        // Unlike speechRateChanged, this ignores durationAdjusted. It has to be computed before
        // the next lines store the new rate.
        val speechRateMoved = kotlin.math.abs(activity.draft.optDouble("speechRate", 1.0) - pendingSpeechRate) >= 0.001
        activity.draft.put("duration", lockedDuration ?: pendingDuration)
        activity.draft.put("speechRate", pendingSpeechRate)
        // Compares the serialized draft music against pendingBgm before the draft's bgm is
        // replaced. It only chooses which message is shown.
        val musicChanged = activity.draft.optJSONObject("bgm")?.toString().orEmpty() != pendingBgm.toString()
        val effectiveVoice = if (template != null) "native" else pendingVoice
        val bgmVoiceConflict = template == null &&
            effectiveVoice != "native" &&
            pendingBgm.optString("mode", "NONE") == "NATIVE"
        // A template forces NONE and a voice conflict forces AUTO. Otherwise pendingBgm is copied
        // by re-parsing, so the draft does not share the object the sheet keeps editing.
        val nextBgm = when {
            template != null -> JSONObject()
                .put("mode", "NONE")
                .put("volume", "LIGHT")
            bgmVoiceConflict -> JSONObject()
                .put("mode", "AUTO")
                .put("volume", "LIGHT")
            else -> JSONObject(pendingBgm.toString())
        }
        activity.draft.put("voice", effectiveVoice)
        activity.draft.put("dubbingMode", NativeProfessionalMarketingData.dubbingModeForVoice(effectiveVoice))
        activity.draft.put("bgm", nextBgm)
        // Derived from the final music, so only NATIVE mode yields "auto".
        activity.draft.put("musicPreference", if (nextBgm.optString("mode", "NONE") == "NATIVE") "auto" else "none")
        if (bgmVoiceConflict) {
            activity.message("克隆声不能使用 AI 原生配乐，已改为自动匹配；可在背景音乐里重选")
        }
        activity.draft.put("business", pendingBusiness)
        activity.draft.put("lotteryPlay", pendingLottery)
        // Removing tone leaves videoStyleId as the only style field in the draft.
        activity.draft.put("videoStyleId", pendingVideoStyleId).remove("tone")
        activity.draft.put("customTitle", pendingTitle)
        // Missing marking and versions objects are created and attached first, so the later puts
        // land in the draft.
        val marking = activity.draft.optJSONObject("marking") ?: JSONObject().also { activity.draft.put("marking", it) }
        marking.put("removeLogo", pendingRemoveBrandWatermark).put("hideAiLabel", false)
        val versions = activity.draft.optJSONObject("versions") ?: JSONObject().also { activity.draft.put("versions", it) }
        if (speechRateMoved) versions.put("speechRateUserSet", true)
        // Either a manual duration without a lock or any lock switches the draft to FIXED mode and
        // records it as user-set.
        if (durationAdjusted && lockedDuration == null) versions.put("durationMode", "FIXED").put("autoDurationUserSet", true)
        if (lockedDuration != null) versions.put("durationMode", "FIXED").put("autoDurationUserSet", true)
        if (speechRateChanged) activity.markCopyTimingChanged()
        // A style, business or lottery change while copy is shown discards the approved copy and
        // flags the plan, duration fit and copy for regeneration. The stale autoVisualPlan is
        // dropped.
        if (styleChanged && activity.workbenchShowingCopy) {
            activity.approvedCopy = ""
            versions.put("autoPlanPending", true)
                .put("mobileDurationFitRequired", true)
                .put("mobileCopyRegenerationRequired", true)
                .put("mobileApprovedCopy", "")
                .remove("autoVisualPlan")
        }
        // The draft is marked dirty and the sheet is closed before re-rendering. The message then
        // gives priority to copy changes, then music, then a general notice.
        activity.dirty = true
        dialog.dismiss()
        activity.render()
        activity.message(
            if ((styleChanged || speechRateChanged) && activity.workbenchShowingCopy) {
                "条件已调整；生成时自动更新文案。"
            } else if (musicChanged) {
                "背景音乐已更新，生成时生效"
            } else {
                "制作设置已更新，生成前仍会确认费用"
            }
        )
    }

    /** The quote for a duration and watermark choice from the bootstrap's duration pricing. */
    private fun estimatedCost(removeLogo: Boolean, seconds: Int): String =
        NativeProfessionalMarketingData.durationBudget(activity.boot ?: JSONObject(), seconds, removeLogo)
            ?.let { "预计 ¥%.2f".format(it) } ?: "暂无报价"

    /** Why a chosen cloned voice cannot be used yet; blank for the native voice or a ready one. */
    private fun voiceHint(resources: List<NativeMarketingProfileResource>, voice: String): String =
        if (voice == "native") "" else resources.firstOrNull { it.id == voice }?.let { if (it.enrollmentReady) "" else it.statusDetail }
            ?: "这个声音已不可用，请重新选择"

    fun settingsState(): NativeMarketingSettingsState {
        val mode = pendingBgm.optString("mode", "NONE")
        val bgmTitle = when (mode) {
            "LIBRARY" -> bgmCatalog.firstOrNull { it.id == pendingBgm.optString("trackId") }?.title.orEmpty()
            "UPLOAD" -> bgmAssets.firstOrNull { it.id == pendingBgm.optString("assetId") }?.name.orEmpty()
            else -> ""
        }
        val duration = lockedDuration ?: pendingDuration
        return NativeMarketingSettingsState(
            durationSeconds = duration, templateMode = template != null, templateDurationSeconds = lockedDuration,
            speechRate = pendingSpeechRate, voice = pendingVoice, voiceOptions = voiceOptions, musicPreference = pendingMusicPreference,
            musicOptions = musicOptions, bgmAvailable = bgmAvailable, bgmMode = mode, bgmTitle = bgmTitle,
            bgmSummary = when (mode) { "AUTO" -> "自动匹配"; "NATIVE" -> "原生配乐"; "NONE" -> "不添加"; else -> bgmTitle.ifBlank { "已选择音乐" } },
            bgmCatalog = bgmCatalog, bgmAssets = bgmAssets, business = pendingBusiness, lotteryPlay = pendingLottery,
            videoStyle = styleCatalog.firstOrNull { it.id == pendingVideoStyleId }, outputTitle = pendingTitle,
            estimatedCost = estimatedCost(pendingRemoveBrandWatermark, duration), removeBrandWatermark = pendingRemoveBrandWatermark,
            removeBrandWatermarkAvailable = NativeProfessionalMarketingData.removeLogoPricingAvailable(activity.boot ?: JSONObject()),
            voiceHint = voiceHint(voiceResources, pendingVoice),
        )
    }
}
