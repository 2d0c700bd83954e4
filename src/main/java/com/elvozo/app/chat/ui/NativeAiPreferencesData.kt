/*
 * Validates AI assistant profile replies and builds the request bodies and write actions that
 * change them. parse turns a reply into NativeAiPreferences, and it rejects the reply if any
 * subject key differs from the signed-in user. The UI builds a body with learningBody, memoryBody
 * or clearBody, which throw on bad input. It then wraps the body in one of the *Write lambdas.
 * Most lambdas call NativePrivatePanelActivity.objectCall and parse the reply again before
 * returning a confirmation message.
 */
package com.elvozo.app.chat.ui

import android.widget.Spinner
import android.widget.Switch
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object NativeAiPreferencesData {
    /**
     * Both maps keep insertion order, so replyWrite turns spinner position i into the i-th key.
     */
    val tones = linkedMapOf("humorous" to "轻松幽默", "professional" to "专业清楚", "neutral" to "自然平和")
    val lengths = linkedMapOf("concise" to "简短", "balanced" to "适中", "detailed" to "详细")
    /**
     * parse does not check a memory's source against these keys; it only requires the source to be
     * non-blank.
     */
    val sources = mapOf("manual" to "本人填写", "explicit" to "本人明确表达", "inferred" to "历史观察", "legacy" to "既有记录")
    /**
     * For userId 42 the subjectKey must be exactly "user:42", so a userId of 0 or less always
     * fails. Any failed require throws IllegalArgumentException, and the whole parse fails.
     */
    fun parse(root: JSONObject, userId: Long): NativeAiPreferences {
        val p = root.getJSONObject("profile")
        val key = NativePrivatePanelData.text(p, "subjectKey")
        require(userId > 0 && key == "user:$userId") { "个人助手身份不匹配，请重新登录" }
        val tone = NativePrivatePanelData.text(p, "preferredTone")
        val length = NativePrivatePanelData.text(p, "responseLength")
        // The stored values must be keys such as "neutral", not the display labels.
        require(tone in tones && length in lengths) { "个人助手设置格式不可用" }
        val memory = NativePrivatePanelData.flag(p, "memoryEnabled")
        val learning = NativePrivatePanelData.flag(p, "learningEnabled")
        val revision = NativePrivatePanelData.number(p, "memoryRevision")
        val web = NativePrivatePanelData.flag(p, "webSearchEnabled")
        val voice = NativePrivatePanelData.flag(p, "voiceEnabled")
        val list = NativePrivatePanelData.objects(root, "memories").map {
            require(NativePrivatePanelData.text(it, "subjectKey") == key) { "个人偏好身份不匹配" }
            val source = NativePrivatePanelData.text(it, "source")
            require(source.isNotBlank()) { "偏好来源未记录" }
            NativeAiMemory(
                NativePrivatePanelData.number(it, "id"),
                NativePrivatePanelData.text(it, "memoryKey"),
                NativePrivatePanelData.text(it, "memoryValue"),
                source,
                NativePrivatePanelData.optionalText(it, "updatedAt")
            )
        }
        return NativeAiPreferences(key, memory, learning, revision, web, tone, length, voice, list)
    }

    /**
     * Of the four flag combinations, only memory off with learning on is rejected.
     */
    fun learningBody(memory: Boolean, learning: Boolean): JSONObject {
        require(memory || !learning) { "关闭偏好参考后也需关闭自动学习" }
        return JSONObject().put("memoryEnabled", memory).put("learningEnabled", learning)
    }

    /**
     * Runs parse on a copy with no memories, so only the profile is checked. It then requires the
     * profile's revision to equal the top-level memoryRevision, for example 7 and 7.
     */
    fun clearLearning(root: JSONObject, userId: Long): NativeAiLearningClear {
        val empty = JSONObject().put("profile", root.getJSONObject("profile")).put("memories", JSONArray())
        val cleared = parse(empty, userId)
        require(cleared.revision == NativePrivatePanelData.number(root, "memoryRevision")) { "个人学习版本不匹配，请刷新" }
        NativePrivatePanelData.number(root, "serverNowMs")
        return NativeAiLearningClear(
            cleared,
            NativePrivatePanelData.number(root, "clearedDerivedCount"),
            NativePrivatePanelData.number(root, "retainedManualCount"),
            NativePrivatePanelData.number(root, "retainedLegacyCount"),
            NativePrivatePanelData.text(root, "retainedLegacyReason"),
            NativePrivatePanelData.flag(root, "replayed")
        )
    }

    /**
     * UUID.fromString throws on a string that is not a UUID, so only well-formed ids reach the
     * body. A revision of 0 is accepted.
     */
    fun clearBody(revision: Long, operationId: String): JSONObject {
        require(revision >= 0)
        UUID.fromString(operationId)
        return JSONObject().put("expectedMemoryRevision", revision).put("operationId", operationId)
    }

    fun memoryBody(key: String?, value: String, revision: Long): JSONObject {
        // Length counts UTF-16 chars, so the allowed range is 1 to 2000.
        require(value.isNotBlank() && value.length <= 2000) { "偏好内容需为1至2000字" }
        require(revision >= 0)
        val body = JSONObject().put("memoryValue", value).put("expectedMemoryRevision", revision)
        if (key != null) {
            // The key starts with a lowercase letter and is 1 to 80 chars long. "tone.pref"
            // passes, while "Tone" and "9a" fail. A null key leaves memoryKey out of the body.
            require(Regex("[a-z][a-z0-9_.:-]{0,79}").matches(key)) { "偏好标识格式无效" }
            body.put("memoryKey", key)
        }
        return body
    }

    private const val BASE = "/api/business/ai"

    // The writes below run inside NativePrivatePanelActivity.write; each reply is parsed against the
    // signed-in user, so a reply for another account fails the write.
    private suspend fun profileWrite(act: NativePrivatePanelActivity, path: String, method: String, body: JSONObject?, done: String): String {
        // The parsed result is dropped; parsing serves only as the identity and format check.
        parse(act.objectCall("$BASE$path", method, body), AuthStore.userId()); return done
    }

    fun learningWrite(act: NativePrivatePanelActivity, body: JSONObject): suspend () -> String = { profileWrite(act, "/profile", "PATCH", body, "学习设置已保存") }

    fun replyWrite(act: NativePrivatePanelActivity, tone: Spinner, length: Spinner, web: Switch, voice: Switch): suspend () -> String {
        // The body is built when replyWrite is called, so the lambda sends the widget values from
        // that moment. A spinner with no selection reports position -1, and elementAt then throws.
        val body = JSONObject().put("preferredTone", tones.keys.elementAt(tone.selectedItemPosition))
            .put("responseLength", lengths.keys.elementAt(length.selectedItemPosition))
            .put("webSearchEnabled", web.isChecked).put("voiceEnabled", voice.isChecked)
        return { profileWrite(act, "/profile", "PATCH", body, "回答偏好已保存") }
    }

    /**
     * With no item this POSTs to /memories; with an item it PATCHes /memories/{id}.
     */
    fun saveMemoryWrite(act: NativePrivatePanelActivity, item: NativeAiMemory?, body: JSONObject): suspend () -> String =
        { profileWrite(act, if (item == null) "/memories" else "/memories/${item.id}", if (item == null) "POST" else "PATCH", body, "偏好已保存") }

    fun deleteMemoryWrite(act: NativePrivatePanelActivity, item: NativeAiMemory): suspend () -> String = { profileWrite(act, "/memories/${item.id}", "DELETE", null, "偏好已删除") }

    /**
     * This goes through ChatGraph.api, not the activity, and its message reports the cleared and
     * retained counts.
     */
    fun clearLearningWrite(body: JSONObject, userId: Long): suspend () -> String = {
        val cleared = ChatGraph.api.clearAiLearning(body, userId)
        "已清除 ${cleared.clearedDerivedCount} 项自动学习数据，保留本人填写 ${cleared.retainedManualCount} 项"
    }

    fun clearAllWrite(act: NativePrivatePanelActivity): suspend () -> String = { profileWrite(act, "/profile/clear", "POST", JSONObject(), "偏好与个人摘要已清空") }

    /**
     * This reply is not passed to parse, so no identity check runs on it.
     */
    fun deleteChatHistoryWrite(act: NativePrivatePanelActivity): suspend () -> String = {
        act.objectCall("$BASE/history", "DELETE"); "AI 聊天历史已删除"
    }
}
