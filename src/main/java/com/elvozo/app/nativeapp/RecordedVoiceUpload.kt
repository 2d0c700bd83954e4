/*
 * Uploads a recorded voice file in three steps: a prepare call returns a ticket, the file is sent
 * with that ticket, and a complete call with the ticket id requests automatic preparation.
 * Afterwards it updates state and refreshes profiles, then deletes the file, notifies the sheet,
 * closes the dialog, starts status polling and shows one message.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingVoiceRecordSheet
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun NativeProfessionalMarketingActivity.uploadRecordedVoice(
    name: String,
    file: File,
    sheet: NativeMarketingVoiceRecordSheet,
) {
    // Blank names fall back to the default label, and the result is capped at 60 characters, so a
    // 70-character name keeps its first 60.
    val profileName = name.trim().ifBlank { "我的声音" }.take(60)
    val ticket = api.objectApi("/profiles/upload", JSONObject()
        .put("phase", "prepare")
        .put("name", file.name)
        .put("size", file.length())
        .put("rightsConfirmed", true)
        .put("revision", revision)
        .put("profileName", profileName)
        .put("kind", "voice")) as JSONObject
    api.upload(file, "audio/mp4", ticket)
    val created = api.objectApi("/profiles/upload", JSONObject()
        .put("phase", "complete")
        .put("id", ticket.getString("id"))
        .put("autoPrepare", true)) as JSONObject
    update(created)
    val profile = created.optJSONObject("profile")
    val cloneStatus = profile?.optString("status").orEmpty()
    val cloneError = profile?.optString("error").orEmpty()
    // 上传已完成，刷新资料失败时只单独提示
    val refreshError = runCatching { acceptProfileRefresh() }.exceptionOrNull()
    if (refreshError is CancellationException) throw refreshError
    file.delete()
    sheet.uploadSucceeded()
    render()
    voiceRecordDialog?.dismiss()
    startVoiceStatusPoll()
    if (refreshError != null) {
        // Throwables that are not Exceptions are wrapped so that marketingErrorMessage gets an
        // Exception, and the status message is skipped.
        message("录音已提交，但状态刷新失败：${marketingErrorMessage(refreshError as? Exception ?: Exception(refreshError.message))}；请稍后刷新")
        return
    }
    when {
        cloneStatus.equals("REJECTED", true) || cloneStatus.equals("FAILED", true) ->
            message("声音准备失败：${cloneError.ifBlank { "请删除后重新录一段清晰朗读" }}")
        cloneStatus.equals("READY", true) ->
            message("声音已就绪，可以直接使用")
        cloneError.isNotBlank() ->
            message("录音已保存，但自动创建未启动：$cloneError")
        cloneStatus.equals("UPLOADED", true) || cloneStatus.equals("QUEUED", true) ->
            message("录音已上传，等待后台准备（通常10–30秒）；完成后抽屉、设置和人物声音页会自动显示")
        cloneStatus.equals("PENDING", true) || cloneStatus.equals("PROCESSING", true) ->
            message("录音已上传，声音克隆中（通常10–30秒）；完成后自动就绪，无需重录")
        else ->
            message("录音已上传，正在确认后台状态；可在声音列表查看进度")
    }
}
