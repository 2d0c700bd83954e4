/*
 * Parses group-application responses and builds the creation request. Parsing is strict: a missing
 * key or a wrong type throws IllegalArgumentException with a user-facing message instead of
 * falling back to a default. application is the core parser, and submitted and page reuse it while
 * cross-checking their surrounding envelopes. validateNumber checks group numbers both on the way
 * out and on the way in.
 */
package com.elvozo.app.chat.ui

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object NativeGroupApplicationData {
    /**
     * The three permission flags must be real JSON booleans, but the creation counters use lenient
     * defaults.
     */
    fun capabilities(json: JSONObject): GroupApplicationCapabilities = GroupApplicationCapabilities(
        canApply = json.boolean("canApply"),
        canReview = json.boolean("canReview"),
        canAssignReservedNumbers = json.boolean("canAssignReservedNumbers"),
        canCreate = json.optBoolean("canCreate"),
        groupCreationLimit = json.optInt("groupCreationLimit"),
        groupsCreated = json.optInt("groupsCreated"),
    )

    fun application(json: JSONObject): NativeGroupApplication {
        val id = json.positiveId("id")
        val status = json.text("status")
        require(status in setOf("pending", "approved", "rejected")) { "申请状态格式错误" }
        val conversation = json.optionalId("conversation_id")
        val number = json.optionalNumber("group_number")
        // An approved application needs a conversation and a group number. Any other status must
        // have no conversation, though it may carry a number.
        if (status == "approved") {
            require(conversation != null && number != null) { "已通过申请缺少群聊信息" }
        } else {
            require(conversation == null) { "未通过申请不能成为群聊" }
        }
        return NativeGroupApplication(
            id = id,
            title = json.text("title"),
            announcement = json.optionalText("announcement").orEmpty(),
            status = status,
            requestedNumber = json.optionalNumber("requested_group_number"),
            groupNumber = number,
            conversationId = conversation,
            reason = json.optionalText("review_reason"),
            applicantId = json.optionalId("applicant_id"),
        )
    }

    fun submitted(json: JSONObject): NativeGroupApplication {
        // The envelope's status must be "pending" when pending is true and "approved" otherwise,
        // so a "rejected" result fails here.
        val pending = json.boolean("pending")
        val status = if (pending) "pending" else "approved"
        require(json.opt("status") == status) { "提交结果未确认，请查看我的申请" }
        val application = application(
            json.optJSONObject("application") ?: throw IllegalArgumentException("提交结果缺少申请")
        )
        // The nested application must match the envelope on status, id and conversation. A
        // conversation_id missing on both sides compares equal as null.
        require(
            application.status == status &&
                application.id == json.positiveId("application_id") &&
                application.conversationId == json.optionalId("conversation_id")
        ) { "建群结果不一致" }
        return application
    }

    fun page(json: JSONObject): GroupApplicationPage {
        val array = json.optJSONArray("applications") ?: throw IllegalArgumentException("申请列表格式错误")
        // Because values are read through toString, a numeric string such as "2" is accepted. The
        // page must fit in an Int, and total cannot be below this page's item count.
        val page = json.integer("page")
        val total = json.integer("total")
        require(page in 0..Int.MAX_VALUE && total >= array.length()) { "申请页码或总数格式错误" }
        return GroupApplicationPage(
            applications = List(array.length()) { application(requireNotNull(array.optJSONObject(it))) },
            page = page.toInt(),
            total = total,
        )
    }

    @Throws(JSONException::class)
    fun request(title: String, announcement: String, number: String, memberIds: List<Long>): JSONObject {
        // The title sent is the value returned by validate, not the raw argument.
        val cleanTitle = NativeGroupNameData.validate(title)
        require(announcement.length <= 500) { "群公告不能超过500字" }
        // Member ids must be positive and distinct, with at most 20. Every failure reports the
        // same message.
        require(
            memberIds.size <= 20 && memberIds.all { it > 0 } && memberIds.distinct().size == memberIds.size
        ) { "最多选择20位好友" }
        // A blank number is left out of the payload. A non-blank one is trimmed and must pass the
        // self-selected check.
        return JSONObject()
            .put("title", cleanTitle)
            .put("announcement", announcement)
            .put("memberIds", JSONArray(memberIds))
            .also { payload -> number.trim().takeIf(String::isNotEmpty)?.let { payload.put("group_number", validateNumber(it, true)) } }
    }

    /**
     * Accepts 5 to 8 digits. With selfSelected set, "12345" is refused while "13579" passes.
     * Numbers parsed from responses skip the pattern check.
     */
    fun validateNumber(value: String, selfSelected: Boolean): String {
        require(value.matches(Regex("[0-9]{5,8}"))) { "群号必须为5至8位数字" }
        require(!selfSelected || !reserved(value)) { "连续三位同号或升降连号只能由平台人工分配" }
        return value
    }

    // True when three consecutive digits are equal or form an ascending or descending run.
    private fun reserved(value: String): Boolean = (2 until value.length).any { index ->
        val one = value[index - 2]
        val two = value[index - 1]
        val three = value[index]
        // Subtracting Chars gives the difference of their codes, so "789" is an ascending run.
        // "901" is not a run, because 0 minus 9 is -9.
        one == two && two == three ||
            two - one == 1 && three - two == 1 ||
            two - one == -1 && three - two == -1
    }

    private fun JSONObject.optionalNumber(key: String): String? =
        optionalText(key)?.also { validateNumber(it, selfSelected = false) }

    private fun JSONObject.boolean(key: String): Boolean = opt(key) as? Boolean
        ?: throw IllegalArgumentException("申请权限格式错误")

    /**
     * A value such as 1.5 fails toLongOrNull and throws.
     */
    private fun JSONObject.integer(key: String): Long =
        opt(key)?.toString()?.toLongOrNull() ?: throw IllegalArgumentException("$key 格式错误")

    private fun JSONObject.positiveId(key: String): Long =
        integer(key).takeIf { it > 0 } ?: throw IllegalArgumentException("$key 格式错误")

    /**
     * Absent or JSON null gives null, but a present value must be a positive integer.
     */
    private fun JSONObject.optionalId(key: String): Long? =
        if (has(key) && !isNull(key)) positiveId(key) else null

    private fun JSONObject.text(key: String): String = optionalText(key) ?: throw IllegalArgumentException("$key 格式错误")

    /**
     * Non-string values throw instead of being converted, and an empty string counts as absent.
     */
    private fun JSONObject.optionalText(key: String): String? = if (has(key) && !isNull(key)) {
        (opt(key) as? String ?: throw IllegalArgumentException("$key 必须为文字")).ifEmpty { null }
    } else null
}
