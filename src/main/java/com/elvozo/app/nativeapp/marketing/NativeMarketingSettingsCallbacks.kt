/*
 * Declares handlers for setting changes and setting actions. Duration, business, lottery, voice,
 * speech rate, video style and confirm must be implemented; every other handler has an empty
 * default body, so implementers override only what they need.
 */
package com.elvozo.app.nativeapp.marketing

import org.json.JSONException

interface NativeMarketingSettingsCallbacks {
    fun onDurationChanged(seconds: Int)
    fun onBusinessChanged(value: String)
    fun onLotteryChanged(value: String)
    fun onVoiceChanged(value: String)

    /**
     * Implementations may throw JSONException here, and also in the music preference and BGM mode
     * handlers.
     */
    @Throws(JSONException::class)
    fun onSpeechRateChanged(rate: Double)
    fun onOpenVideoStyle()
    fun onConfirmSettings()

    fun onOutputTitleChanged(value: String) {}
    fun onRemoveBrandWatermarkChanged(enabled: Boolean) {}

    @Throws(JSONException::class)
    fun onMusicPreferenceChanged(value: String) {}

    @Throws(JSONException::class)
    fun onBgmModeChanged(value: String) {}

    fun onOpenBgmAssets() {}

    fun onOpenBgmLibrary() {}

    fun onOpenBgmPicker() {}

    fun onPrepareVoice() {}
    fun onUploadBgm() {}
    fun onPreviewBgm() {}
}
