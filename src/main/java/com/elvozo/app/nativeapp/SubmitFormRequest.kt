/*
 * Creates a custom lottery with POST when targetId is null, or saves it with PATCH otherwise, then
 * reloads the list. Each outcome applies only while token is still current.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeCustomLotteryActivity.submitFormRequest(
    targetId: Long?,
    payload: JSONObject,
    token: NativeTaskSession.Token,
) {
    try {
        val result = if (targetId == null) {
            api.request("/api/custom-lotteries", "POST", payload)
        } else {
            api.request("/api/custom-lotteries/$targetId", "PATCH", payload)
        }
        if (!taskSession.isCurrent(token)) return
        // The raw body is parsed when no object was decoded; non-object text throws into the
        // generic catch.
        val responseJson = result.json as? JSONObject ?: JSONObject(result.body)
        val lotteryJson = responseJson.optJSONObject("lottery")
        // The id falls back to targetId, then 0, only when there is no lottery object. Ids that
        // are not positive reach loadList as null.
        val nextId = lotteryJson?.optLong("id", 0L) ?: targetId ?: 0L
        toast(if (targetId == null) "个人彩种已创建" else "个人彩种已保存")
        loadList(nextId.takeIf { it > 0 })
    } catch (error: NativeApiException) {
        if (!taskSession.isCurrent(token)) return
        // Re-enabled so the form can be sent again. The error action reopens the form with the
        // matching summary, or null if none matches.
        formSubmit?.isEnabled = true
        renderError(error.error, "返回表单") { showForm(summaries.firstOrNull { it.id == targetId }) }
    } catch (error: Exception) {
        if (!taskSession.isCurrent(token)) return
        formSubmit?.isEnabled = true
        renderError(
            NativeErrorState(
                NativeErrorKind.UNKNOWN,
                "UNKNOWN",
                error.message ?: "保存失败",
            ),
            "返回表单",
        ) { showForm(summaries.firstOrNull { it.id == targetId }) }
    }
}
