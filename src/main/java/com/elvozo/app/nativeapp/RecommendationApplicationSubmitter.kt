/*
 * Posts a recommendation-publisher application with the accepted agreement and shows the returned
 * review status in the error label.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.util.concurrent.CancellationException

import org.json.JSONObject

private class RecommendationApplicationSubmitter(
    private val activity: NativeManualRecommendationPublishActivity,
    private val text: String,
    private val errorText: TextView,
    private val applyButton: Button,
    private val experienceField: EditText,
    private val agreementBox: CheckBox
) {
    suspend fun submit() {
        try {
            val result = activity.api.request(
                "/api/business/recommendation-publisher/application", "POST",
                JSONObject().put("experience", text).put("agreementAccepted", true))
            // A response whose body is not a JSON object is treated as a failure and reported
            // through the catch block.
            val root = result.json as? JSONObject ?: error("资格提交响应无效，请关闭后重新查看状态")
            // Accepts the application either inside a data envelope or at the top level.
            val payload = root.optJSONObject("data") ?: root
            val application = payload.optJSONObject("application") ?: error("")
            val status = application.optString("status")
            // Any status outside these three values throws, which also lands in the catch block.
            require(status in listOf("pending", "approved", "rejected")) { "" }
            // A pending status clears the label.
            errorText.text = when (status) {
                "approved" -> "发布资格已通过。每条推荐仍须管理员审核后公开。"
                "rejected" -> "发布资格未通过：${application.optString("reviewNote")}"
                else -> ""
            }
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
            errorText.text = if (exception is NativeApiException) exception.error.message else exception.message.orEmpty()
            // Only the failure path re-enables these controls, so the user can retry; on success
            // their state is left unchanged.
            applyButton.isEnabled = true; experienceField.isEnabled = true; agreementBox.isEnabled = true
        }
    }
}
