/*
 * Turns group-directory JSON into a NativeDirectoryGroup and checks that its fields agree with
 * each other. lookup and joinResult each validate their own status fields, then both pass through
 * the private group extension for the checks they share. Any failure throws
 * IllegalArgumentException, with the message shown to the user.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

object NativeGroupDirectoryData {
    fun lookup(json: JSONObject, expectedNumber: String): NativeDirectoryGroup {
        val state = json.text("join_status")
        if (state !in setOf("member", "pending", "not_member", "rejected")) {
            require(false) { "入群状态未确认，请重新查找" }
        }
        val canApply = json.readBoolean("can_apply")
        // can_apply may be true only for not_member or rejected, so a member reply with can_apply
        // true is refused.
        if (canApply && state !in setOf("not_member", "rejected")) {
            require(false) { "申请权限与入群状态不一致" }
        }
        return json.group(expectedNumber, state, canApply)
    }

    fun joinResult(json: JSONObject, expectedNumber: String): NativeDirectoryGroup {
        val state = json.text("status")
        val pending = json.readBoolean("pending")
        require((state == "pending" && pending) || (state == "member" && !pending)) {
            "申请结果未确认，请重新查找群号核对"
        }
        // After a join attempt, canApply is always false.
        return json.group(expectedNumber, state, false)
    }

    fun number(value: String): String =
        NativeGroupApplicationData.validateNumber(value.trim(), false)

    private fun JSONObject.group(expectedNumber: String, state: String, canApply: Boolean): NativeDirectoryGroup {
        val value = number(text("group_number"))
        // Both sides go through number, so " 123" and "123" still compare equal.
        require(value == number(expectedNumber)) { "群号与查找内容不一致" }
        val title = text("title")
        require(title.isNotBlank()) { "群名称格式错误" }
        val joined = readBoolean("joined")
        val conversation = optionalId("conversation_id")
        val request = optionalId("request_id")
        require(joined == (state == "member")) { "入群身份与状态不一致" }
        // A conversation id must be present exactly when joined is true.
        require(joined == (conversation != null)) { "群聊权限未确认，请重新查找" }
        require(state !in setOf("pending", "rejected") || request != null) { "入群申请记录未确认" }
        return NativeDirectoryGroup(value, title, joined, conversation, state, canApply, request)
    }

    private fun JSONObject.text(name: String): String = opt(name) as? String
        ?: throw IllegalArgumentException("$name 必须为文字")

    private fun JSONObject.readBoolean(name: String): Boolean = opt(name) as? Boolean
        ?: throw IllegalArgumentException("$name 格式错误")

    private fun JSONObject.optionalId(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        // The value must be a JSON number that is a positive whole Long: 3.5 and 0 throw, and so
        // does the string "12".
        return (opt(name) as? Number)?.toString()?.toLongOrNull()?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("$name 格式错误")
    }
}
