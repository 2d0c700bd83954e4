/*
 * Posts a question to the room's questions endpoint, shows the outcome only if that room is still
 * active, and always re-enables the send button.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeLiveActivity.sendQuestion(
    roomId: Long,
    question: String,
    input: EditText,
    result: TextView,
    button: Button
) {
    try {
        api.request(
            "/api/business/live/rooms/$roomId/questions",
            "POST",
            JSONObject().put("text", question)
        )
        // Only touch the UI if the user is still in the room the question was sent to.
        if (activeRoom?.id == roomId) {
            // Clears the input only if it still holds the sent text, so a newer draft survives.
            if (input.text.toString().trim() == question) input.text.clear()
            result.text = "已发送给主播"
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a send failure.
        throw error
    } catch (error: Exception) {
        if (activeRoom?.id == roomId) {
            result.text = error.message ?: "发送失败，请重试"
        }
    } finally {
        button.isEnabled = true
    }
}
