/*
 * Builds a vertical form where the user records a 5–60 second voice sample, previews it, names it
 * and passes it to onUse for cloning, or goes to a file picker through onPickFile. VoiceRecorder
 * captures the audio, and a main-looper Handler runs a 200 ms ticker that updates the clock and
 * the level bar. Stopping keeps the file only if it lasts at least 5 seconds. A kept file then
 * starts a countdown that calls submit unless the user taps playback. The recording, submitting
 * and autoSubmitRunnable fields gate every action. After onUse, the host must call uploadFailed or
 * uploadSucceeded. release, which also runs on detach, stops everything and deletes the file.
 */
package com.elvozo.app.nativeapp.marketing

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.elvozo.app.chat.audio.VoiceRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("ViewConstructor")
internal class NativeMarketingVoiceRecordSheet(
    context: Context,
    private val onUse: (File, Int, String, Boolean) -> Unit,
    private val onPickFile: () -> Unit,
) : LinearLayout(context) {
    private val ui = NativeMarketingCreateUi(context)
    private val recorder = VoiceRecorder(context)
    /**
     * Main-looper handler, so the ticker and the countdown both run on the UI thread and can touch
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val status = ui.body("点击“开始录音”，用普通话说 5–60 秒", true)
    private val level = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val recordButton = ui.primaryButton("开始录音") { toggleRecording() }
    private val playback = secondaryLink("试听录音") { togglePlayback() }
    private val nameInput = EditText(context)
    private val submit = ui.primaryButton("克隆这段声音") { submit() }
    /**
     * Non-null only after a preview has been prepared and started; stopPlayback always releases it
     * and resets it to null.
     */
    private var player: MediaPlayer? = null
    /**
     * Holds only a take that passed the 5-second check; earlier takes are deleted before it is
     * replaced.
     */
    private var recorded: File? = null
    private var recordedSeconds = 0
    // 录制长度合规后 3 秒自动开始克隆；点击「试听录音」会取消倒计时
    private var autoSubmitRunnable: Runnable? = null
    /**
     * True only between a successful recorder.start() and stopRecording or release.
     */
    private var recording = false
    /**
     * Set before onUse fires and cleared only by uploadFailed, so taps and the countdown cannot
     * submit twice.
     */
    private var submitting = false

    init {
        orientation = VERTICAL
        setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(18))
        addView(
            ui.caption("请用普通话朗读 5–60 秒，建议 10–20 秒；保持环境安静、单人说话。录音只用于创建你账号下的克隆音色。"),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.dp(10)
        })
        level.max = 100
        level.progressTintList = ColorStateList.valueOf(ui.colors.accent)
        level.progressBackgroundTintList = ColorStateList.valueOf(ui.colors.field)
        addView(level, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(8)).apply {
            topMargin = ui.dp(8)
        })
        addView(ui.fieldLabel("声音名称"), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8) })
        nameInput.hint = "例如：我的旁白"
        nameInput.setText(defaultName())
        nameInput.setSingleLine(true)
        nameInput.inputType = EditorInfo.TYPE_CLASS_TEXT
        nameInput.textSize = 14f
        nameInput.setTextColor(ui.colors.text)
        nameInput.setHintTextColor(ui.colors.muted)
        nameInput.background = ui.surface(ui.colors.field, ui.colors.border, 8)
        nameInput.setPadding(ui.dp(12), 0, ui.dp(12), 0)
        addView(nameInput, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(6) })
        addView(recordButton, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(12) })
        playback.visibility = GONE
        addView(playback, LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(44)).apply { topMargin = ui.dp(2) })
        addView(submit, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)).apply { topMargin = ui.dp(10) })
        addView(
            TextView(context).apply {
                text = "已有录音？从文件选择"
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(ui.colors.accent)
                minHeight = ui.dp(44)
                isClickable = true
                isFocusable = true
                contentDescription = "从文件选择已有录音"
                setOnClickListener { onPickFile() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(44)).apply { topMargin = ui.dp(2) },
        )
        // The auto-stop callback is posted onto the view's thread, and the recording check makes
        // it a no-op if the user already stopped.
        recorder.onAutoStop = { post { if (recording) stopRecording() } }
        // Nothing is recorded yet, so this hides the submit button.
        updateSubmit()
    }

    private fun toggleRecording() {
        if (submitting) return
        if (recording) stopRecording() else startRecording()
    }

    private fun startRecording() {
        if (submitting) return
        // Cancels the pending countdown and discards the previous take first, so an old clip
        // cannot be auto-submitted while a new one is recording.
        cancelAutoSubmit()
        stopPlayback()
        recorded?.delete()
        recorded = null
        recordedSeconds = 0
        // On failure the flags stay untouched, so the button still reads "开始录音" and the user can
        // simply retry.
        if (!recorder.start()) {
            status.text = "录音无法开始，请检查麦克风是否被占用"
            return
        }
        recording = true
        recordButton.text = "结束录音"
        recordButton.contentDescription = "结束录音"
        playback.visibility = GONE
        status.text = "正在录音 · 0:00 / 01:00"
        level.progress = 0
        // post, not postDelayed, so the first level and clock update happen at once.
        handler.post(ticker)
        updateSubmit()
    }

    private fun stopRecording() {
        // Makes a second stop harmless, for example when auto-stop and a button tap race.
        if (!recording) return
        recording = false
        // The ticker is removed before recorder.stop, so no further tick reads a stopped recorder.
        handler.removeCallbacks(ticker)
        val result = recorder.stop(false)
        recordButton.text = "开始录音"
        recordButton.contentDescription = "开始录音"
        if (result == null) {
            status.text = "录音时间太短，请至少录 5 秒"
            updateSubmit()
            return
        }
        val (file, seconds) = result
        // A take under 5 seconds is deleted right away, so no unused file is left behind.
        if (seconds < 5) {
            file.delete()
            status.text = "录音至少需要 5 秒，请重新录制"
            updateSubmit()
            return
        }
        recorded = file
        recordedSeconds = seconds.toInt()
        recordButton.text = "重新录音"
        recordButton.contentDescription = "重新录音"
        playback.visibility = VISIBLE
        // 长度合规即开始 3 秒倒计时；点一次试听即取消（见 togglePlayback）
        scheduleAutoSubmit()
        updateSubmit()
    }

    private fun togglePlayback() {
        val file = recorded ?: return
        // A tap during playback acts as stop; any other tap starts a fresh preview.
        if (player?.isPlaying == true) {
            stopPlayback()
            return
        }
        // 试听会取消自动克隆
        val auto = autoSubmitRunnable != null
        cancelAutoSubmit()
        if (auto) status.text = "已取消自动克隆；可试听后点“克隆这段声音”"
        stopPlayback()
        val nextPlayer = MediaPlayer()
        try {
            nextPlayer.setDataSource(file.absolutePath)
            nextPlayer.setOnCompletionListener { stopPlayback() }
            nextPlayer.setOnErrorListener { _, _, _ ->
                stopPlayback()
                status.text = "试听失败，请重新录制"
                true
            }
            // prepare() is synchronous on a local file; player is assigned only after start
            // succeeds, so the catch path never stores a half-built player.
            nextPlayer.prepare()
            nextPlayer.start()
            player = nextPlayer
            playback.text = "停止试听"
        } catch (e: Exception) {
            runCatching { nextPlayer.release() }
            status.text = "试听失败：${e.message ?: "请重新录制"}"
        }
    }

    private fun stopPlayback() {
        // Each call is wrapped separately, so a player in an error state is still released and the
        // label is still reset.
        player?.apply {
            runCatching { if (isPlaying) stop() }
            runCatching { release() }
        }
        player = null
        playback.text = "试听录音"
    }

    private fun submit() {
        val file = recorded ?: return
        if (submitting) return
        cancelAutoSubmit()
        // Guards against bad data even though stopRecording already rejects short takes.
        if (recordedSeconds < 5) {
            status.text = "录音至少需要 5 秒"
            return
        }
        // Set before the callback so that re-entry from the countdown or a double tap returns
        // early.
        submitting = true
        stopPlayback()
        status.text = "正在上传录音…"
        setControlsEnabled(false)
        onUse(file, recordedSeconds, nameInput.text.toString(), true)
    }

    /**
     * Clears submitting and re-enables the controls so the user can retry or re-record; the
     * recorded file is kept.
     */
    fun uploadFailed(message: String) {
        cancelAutoSubmit()
        submitting = false
        setControlsEnabled(true)
        status.text = message
    }

    fun uploadSucceeded() {
        cancelAutoSubmit()
        // Leaves submitting true so the form stays locked while the server clones.
        submitting = true
        status.text = "已上传，正在等待克隆…"
        setControlsEnabled(false)
    }

    private fun setControlsEnabled(enabled: Boolean) {
        recordButton.isEnabled = enabled
        playback.isEnabled = enabled
        nameInput.isEnabled = enabled
        // Submit can be enabled only when a clip exists, even when everything else is re-enabled.
        submit.isEnabled = enabled && recorded != null
        recordButton.alpha = if (enabled) 1f else 0.55f
        submit.alpha = if (submit.isEnabled) 1f else 0.55f
    }

    // 录完后 3 秒倒计时自动开始克隆（复用 submit）
    private fun scheduleAutoSubmit() {
        // Cancels first, so at most one countdown is ever queued.
        cancelAutoSubmit()
        if (submitting || recording) return
        val file = recorded ?: return
        if (!file.exists()) return
        // Trace: the status shows 3 at once; ticks after 1 and 2 s show 2, 1 and decrement
        // secs to 0; the tick at 3 s calls submit.
        var secs = 2
        val task = object : Runnable {
            override fun run() {
                // Stops quietly if an upload has begun or the take has been cleared since the last
                // tick.
                if (submitting || recorded == null) {
                    autoSubmitRunnable = null
                    return
                }
                if (secs <= 0) {
                    autoSubmitRunnable = null
                    submit()
                    return
                }
                status.text = "已录制 $recordedSeconds 秒，$secs 秒后自动开始克隆…（点试听可取消）"
                secs -= 1
                handler.postDelayed(this, 1000L)
            }
        }
        autoSubmitRunnable = task
        status.text = "已录制 $recordedSeconds 秒，3 秒后自动开始克隆…（点试听可取消）"
        handler.postDelayed(task, 1000L)
    }

    private fun cancelAutoSubmit() {
        autoSubmitRunnable?.let { handler.removeCallbacks(it) }
        autoSubmitRunnable = null
    }

    private fun updateSubmit() {
        // Hidden until a take exists, and disabled during submission.
        submit.visibility = if (recorded != null) VISIBLE else GONE
        submit.isEnabled = recorded != null && !submitting
        submit.alpha = if (submit.isEnabled) 1f else 0.55f
    }

    /**
     * Can be called repeatedly; every step checks or clears its own state.
     */
    fun release() {
        cancelAutoSubmit()
        handler.removeCallbacks(ticker)
        if (recorder.isActive()) recorder.stop(true)
        recording = false
        stopPlayback()
        recorded?.delete()
        recorded = null
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    private val ticker = object : Runnable {
        override fun run() {
            if (!recording) return
            // elapsedMs 65400 becomes 65 seconds, which shows as "1:05".
            val seconds = (recorder.elapsedMs / 1000L).toInt()
            status.text = "正在录音 · ${clock(seconds)} / 01:00"
            // 振幅 0~32767 → 进度 0~100
            level.progress = (recorder.amplitude() / 327.67f).toInt().coerceIn(0, 100)
            // Reschedules itself every 200 ms until recording turns false.
            handler.postDelayed(this, 200L)
        }
    }

    /**
     * Fixed locale, with a month-day hour:minute pattern, so the default name format does not
     * depend on device settings.
     */
    private fun defaultName(): String = "我的声音 " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date())

    /**
     * 75 becomes "1:15"; minutes are not zero-padded.
     */
    private fun clock(seconds: Int): String = String.format("%d:%02d", seconds / 60, seconds % 60)

    /**
     * The 44 dp minimum height keeps the text link a usable touch target.
     */
    private fun secondaryLink(label: String, action: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 13f
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(ui.colors.accent)
        minHeight = ui.dp(44)
        setPadding(ui.dp(4), 0, ui.dp(8), 0)
        isClickable = true
        isFocusable = true
        contentDescription = label
        setOnClickListener { action() }
    }

}
