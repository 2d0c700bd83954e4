/*
 * Validates server JSON for chat phrases into model objects and builds the JSON bodies sent back.
 * Every field is read through the NativePrivatePanelData helpers, and every check is a require, so
 * one bad field throws IllegalArgumentException with a user-facing message instead of returning
 * partial data. library parses each row with item, then reads the settings envelope and
 * capabilities. resolution parses the returned item again and checks it against the id, version,
 * store, conversation and learning revision the caller asked for. The write bodies share command,
 * whose operationId must parse as a UUID.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject
import java.util.UUID

internal object NativeChatPhraseData {
    /**
     * The keys are the only scene values that item, library and editBody accept; the values are
     * display labels, kept in insertion order by the LinkedHashMap.
     */
    val scenes: LinkedHashMap<String, String> = linkedMapOf(
        "general" to "通用",
        "consultation" to "咨询",
        "ticket_request" to "出票请求",
        "payment_statement" to "收款说明",
        "verification" to "核对",
        "group_buy" to "合买",
        "promotion" to "宣传",
        "winning" to "中奖",
        "today" to "今日",
        "opening" to "上班",
        "closing" to "下班",
        "holiday" to "放假",
        "stopped" to "停用",
        "activity" to "活动",
        "thanks" to "感谢",
    )

    /**
     * Returns an empty list when phrases are switched off or the caller cannot resolve them.
     * Otherwise it keeps enabled items only, and also drops any item needing fact confirmation,
     * even an enabled one.
     */
    fun quickSendItems(library: NativePhraseLibrary): List<NativeChatPhrase> =
        if (!library.settings.enabled || !library.capabilities.resolve) emptyList()
        else library.items.filter { it.enabled && !it.requiresFactConfirmation }

    /**
     * Checks the id against the scope first, then the record and store ownership. Then come the
     * scene and text limits, and a positive version. autoSend must be false. A store item passes
     * only when expectedStore equals its positive storeId, so with expectedStore left null every
     * store item is rejected.
     */
    fun item(value: JSONObject, expectedScope: String? = null, expectedStore: Long? = null): NativeChatPhrase {
        val id = NativePrivatePanelData.text(value, "id")
        val scope = NativePrivatePanelData.text(value, "scope")
        require(scope in setOf("platform", "personal", "store") && id.startsWith("$scope:")) { "短句归属格式不正确" }
        val sourceId = value.nullableNumber("recordId")
        val storeId = value.nullableNumber("storeId")
        if (scope == "platform") {
            // Platform items carry no recordId, and their id only uses letters, digits and _ . : -
            // after the prefix.
            require(sourceId == null && id.matches(Regex("platform:[a-zA-Z0-9_.:-]+"))) { "内置短句编号不正确" }
        } else {
            // Personal and store ids must be exactly scope plus record id: recordId 42 in scope
            // store must have id "store:42".
            require(sourceId != null && sourceId > 0 && id == "$scope:$sourceId") { "短句记录编号不匹配" }
        }
        if (scope == "store") {
            require(storeId != null && storeId > 0 && expectedStore == storeId) { "短句不属于当前门店" }
        } else {
            // Only store items may name a store; any non-null storeId on a personal or platform
            // item fails.
            require(storeId == null) { "个人或内置短句不能带门店归属" }
        }
        if (expectedScope != null) require(scope == expectedScope) { "短句库归属不匹配" }
        val scene = NativePrivatePanelData.text(value, "scene")
        require(scene in scenes) { "短句场景不可用" }
        val label = NativePrivatePanelData.text(value, "label")
        val text = NativePrivatePanelData.text(value, "text")
        val trigger = NativePrivatePanelData.text(value, "trigger")
        // The label must be non-blank and at most 40 characters, and the text non-blank and at
        // most 2000. The trigger may be empty but no longer than 60.
        require(
            label.isNotBlank() && label.length <= 40 &&
            text.isNotBlank() && text.length <= 2_000 &&
            trigger.length <= 60
        ) { "短句内容格式不正确" }
        val version = NativePrivatePanelData.number(value, "version")
        require(version > 0) { "短句版本无效" }
        require(!NativePrivatePanelData.flag(value, "autoSend")) { "短句不能自动发送" }
        return NativeChatPhrase(
            id = id,
            recordId = sourceId,
            scope = scope,
            storeId = storeId,
            scene = scene,
            label = label,
            text = text,
            trigger = trigger,
            enabled = NativePrivatePanelData.flag(value, "enabled"),
            version = version,
            requiresFactConfirmation = NativePrivatePanelData.flag(value, "requiresFactConfirmation"),
        )
    }

    /**
     * The key must be present: {"recordId": null} yields null, while a missing key throws.
     */
    private fun JSONObject.nullableNumber(name: String): Long? {
        require(has(name)) { "服务器缺少短句字段：$name" }
        return if (isNull(name)) null else NativePrivatePanelData.number(this, name)
    }

    fun settings(value: JSONObject): NativePhraseSettings = NativePhraseSettings(
        enabled = NativePrivatePanelData.flag(value, "enabled"),
        learningEnabled = NativePrivatePanelData.flag(value, "learningEnabled"),
        version = NativePrivatePanelData.number(value, "version"),
        learningRevision = NativePrivatePanelData.number(value, "learningRevision"),
    )

    /**
     * The nested settings must agree with the top-level learningRevision. A nested 3 against a
     * top-level 4 throws and asks for a refresh.
     */
    fun settingsEnvelope(value: JSONObject): NativePhraseSettings {
        val nested = settings(value.getJSONObject("settings"))
        require(nested.learningRevision == NativePrivatePanelData.number(value, "learningRevision")) { "学习代际不匹配，请刷新" }
        return nested
    }

    fun clearLearning(value: JSONObject): NativePhraseLearningClear {
        NativePrivatePanelData.number(value, "serverNowMs")
        val settings = settingsEnvelope(value)
        return NativePhraseLearningClear(
            settings = settings,
            learningRevision = settings.learningRevision,
            clearedUsageCount = NativePrivatePanelData.number(value, "clearedUsageCount"),
            replayed = NativePrivatePanelData.flag(value, "replayed"),
        )
    }

    /**
     * The flags are passed by position, so this order must match the parameter order of
     * NativePhraseCapabilities.
     */
    fun capabilities(value: JSONObject): NativePhraseCapabilities = NativePhraseCapabilities(
        NativePrivatePanelData.flag(value, "canManagePersonal"),
        NativePrivatePanelData.flag(value, "canManageStore"),
        NativePrivatePanelData.flag(value, "canResolve"),
        NativePrivatePanelData.flag(value, "canConfigure"),
    )

    fun library(
        value: JSONObject,
        expectedScope: String? = null,
        storeId: Long? = null,
    ): NativePhraseLibrary {
        NativePrivatePanelData.number(value, "serverNowMs")
        val returnedScenes = NativePrivatePanelData.strings(value, "scenes")
        // The server's scenes must be a subset of the local keys. An empty list passes, and one
        // unknown scene fails.
        require(returnedScenes.all { it in scenes }) { "服务器短句场景不匹配" }
        val items = NativePrivatePanelData.objects(value, "items").map { item(it, expectedScope, storeId) }
        // Ids must be unique across the whole library. Two rows both "personal:5" make the
        // distinct count smaller than the size, and parsing fails.
        require(items.map { it.id }.distinct().size == items.size) { "短句编号重复" }
        return NativePhraseLibrary(
            items = items,
            settings = settingsEnvelope(value),
            capabilities = capabilities(value.getJSONObject("capabilities")),
        )
    }

    fun suggestions(value: JSONObject): NativePhraseCandidates {
        require(!NativePrivatePanelData.flag(value, "autoSend")) { "输入候选不能自动发送" }
        val composing = NativePrivatePanelData.flag(value, "composing")
        val rows = NativePrivatePanelData.objects(value, "suggestions")
        // At most three candidates are allowed, and none while the input is still composing.
        require(rows.size <= 3 && (!composing || rows.isEmpty())) { "输入候选数量或组合状态不正确" }
        val learningRevision = NativePrivatePanelData.number(value, "learningRevision")
        return NativePhraseCandidates(rows.map { row ->
            val id = NativePrivatePanelData.text(row, "id")
            val label = NativePrivatePanelData.text(row, "label")
            val text = NativePrivatePanelData.text(row, "text")
            val version = NativePrivatePanelData.number(row, "version")
            require(
                id.matches(Regex("(platform:[a-zA-Z0-9_.:-]+|(personal|store):[1-9][0-9]*)")) &&
                label.isNotBlank() && label.length <= 40 &&
                text.isNotBlank() && text.length <= 2_000 &&
                version > 0
            ) { "输入候选格式错误" }
            NativePhraseSuggestion(id, label, text, version)
        }, learningRevision)
    }

    /**
     * Validates the answer to a resolve request against the caller's own cid, id, version and
     * storeId. The scope is not fixed here, only the store.
     */
    fun resolution(
        value: JSONObject,
        cid: Long,
        id: String,
        version: Long,
        storeId: Long?,
        learningRevision: Long? = null,
    ): NativePhraseResolution {
        val item = item(value.getJSONObject("item"), expectedStore = storeId)
        // The item must still be enabled and unchanged since it was picked. A version bump from 3
        // to 4 between picking and resolving throws here.
        require(item.id == id && item.version == version && item.enabled) { "短句已变化，请重新选择" }
        require(
            NativePrivatePanelData.text(value, "id") == id &&
            NativePrivatePanelData.number(value, "version") == version
        ) { "短句响应版本不匹配" }
        val conversationId = NativePrivatePanelData.number(value, "conversationId")
        require(conversationId == cid && cid > 0) { "短句会话不匹配" }
        val text = NativePrivatePanelData.text(value, "text")
        // The resolved text must equal the item's text exactly.
        require(text == item.text && !NativePrivatePanelData.flag(value, "autoSend")) { "短句内容或发送方式不匹配" }
        val requiresFactConfirmation = NativePrivatePanelData.flag(value, "requiresFactConfirmation")
        require(requiresFactConfirmation == item.requiresFactConfirmation) { "短句确认要求不匹配" }
        val echoedLearningRevision = NativePrivatePanelData.number(value, "learningRevision")
        // The learning revision is compared only when the caller supplies one; otherwise the
        // echoed value is returned as is.
        require(learningRevision == null || echoedLearningRevision == learningRevision) { "学习设置已变化，请重新选择" }
        NativePrivatePanelData.flag(value, "usageRecorded")
        NativePrivatePanelData.flag(value, "replayed")
        return NativePhraseResolution(item, conversationId, text, requiresFactConfirmation, echoedLearningRevision)
    }

    fun resolveBody(
        cid: Long,
        id: String,
        version: Long,
        operationId: String,
        learningRevision: Long,
    ): JSONObject {
        // learningRevision may be 0 here, but cid and version must be positive.
        require(cid > 0 && version > 0 && id.isNotBlank() && learningRevision >= 0)
        // UUID.fromString throws IllegalArgumentException when operationId is not a well-formed
        // UUID.
        UUID.fromString(operationId)
        return JSONObject()
            .put("conversationId", cid)
            .put("id", id)
            .put("version", version)
            .put("operationId", operationId)
            .put("learningRevision", learningRevision)
    }

    /**
     * Builds a create or update body. Version 0 stands for a new phrase, which must state enabled
     * explicitly. For an existing phrase, a null enabled leaves the field out of the body
     * entirely.
     */
    fun editBody(
        version: Long,
        scene: String,
        label: String,
        text: String,
        trigger: String,
        enabled: Boolean?,
        operationId: String = UUID.randomUUID().toString(),
    ): JSONObject {
        require(
            version >= 0 &&
            scene in scenes &&
            label.isNotBlank() && label.length <= 40 &&
            text.isNotBlank() && text.length <= 2_000 &&
            trigger.length <= 60
        ) { "请核对短句名称、场景和内容" }
        require(version > 0 || enabled != null) { "新短句需要明确启用状态" }
        return command(version, operationId)
            .put("scene", scene)
            .put("label", label)
            .put("text", text)
            .put("trigger", trigger)
            .apply { enabled?.let { put("enabled", it) } }
    }

    /**
     * Version 0 is allowed here. The default operationId is a fresh random UUID on each call, so a
     * caller that wants repeats to share an id must pass it in.
     */
    fun command(version: Long, operationId: String = UUID.randomUUID().toString()): JSONObject {
        require(version >= 0)
        UUID.fromString(operationId)
        return JSONObject().put("version", version).put("operationId", operationId)
    }

    /**
     * Sends the current settings version with the new flags, under a newly generated operationId.
     */
    fun settingsBody(settings: NativePhraseSettings, enabled: Boolean, learning: Boolean): JSONObject =
        command(settings.version).put("enabled", enabled).put("learningEnabled", learning)

    fun inputBody(cid: Long, text: String, composing: Boolean): JSONObject {
        require(cid > 0)
        // The text is passed through unchecked and may be empty.
        return JSONObject().put("conversationId", cid).put("text", text).put("composing", composing)
    }

    // The phrase replaces an empty draft or one it extends; otherwise it goes on a new line.
    fun draftWithPhrase(draft: String, phrase: String): String {
        require(phrase.isNotBlank())
        // The cases are checked in order. "Hel" with "Hello" gives "Hello", and an equal draft
        // stays as it is. "Hi\n" gives "Hi\nHello", and "Hi" gives "Hi\nHello" with a newline
        // added.
        return when {
            draft.isEmpty() -> phrase
            phrase == draft -> draft
            phrase.startsWith(draft) -> phrase
            draft.endsWith("\n") -> "$draft$phrase"
            else -> "$draft\n$phrase"
        }
    }
}
