/*
 * Saves the custom lottery form, using POST when editId is null and PATCH otherwise, then reloads
 * the list with the saved id selected. If the token is no longer current, results are dropped; on
 * failure, the submit button is re-enabled and an error screen leads back to the form.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun NativeCustomLotteryActivity.submitForm(
    editId: Long?,
    body: JSONObject,
    token: NativeTaskSession.Token
) {
    try {
        val response = if (editId == null) {
            api.request(path = "/api/custom-lotteries", method = "POST", body = body)
        } else {
            api.request(path = "/api/custom-lotteries/$editId", method = "PATCH", body = body)
        }
        // Skips every UI update once a newer task has replaced this one.
        if (!taskSession.isCurrent(token)) return
        val payload = response.json as? JSONObject ?: JSONObject(response.body)
        // editId is used only when the payload lacks a lottery object; a missing id inside it
        // gives 0, which loadList receives as null.
        val savedId = payload.optJSONObject("lottery")
            ?.optLong("id", 0)
            ?: editId
            ?: 0L
        toast(if (editId == null) "个人彩种已创建" else "个人彩种已保存")
        loadList(selectedId = savedId.takeIf { it > 0 })
    } catch (exception: NativeApiException) {
        if (taskSession.isCurrent(token)) {
            formSubmit?.isEnabled = true
            renderError(
                exception.error,
                actionTitle = "返回表单",
                action = {
                    showForm(summaries.firstOrNull { it.id == editId })
                }
            )
        }
    } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        if (taskSession.isCurrent(token)) {
            formSubmit?.isEnabled = true
            val error = NativeErrorState(
                NativeErrorKind.UNKNOWN,
                "UNKNOWN",
                exception.message ?: "保存失败"
            )
            renderError(
                error,
                actionTitle = "返回表单",
                action = {
                    showForm(summaries.firstOrNull { it.id == editId })
                }
            )
        }
    }
}
