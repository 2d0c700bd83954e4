/*
 * Holds a user's role and permission strings from an account-center response and answers
 * permission checks. The system_admin role passes every check. Writing to a conversation needs
 * chat.use, and it needs the private-message permission too only when the type is direct.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativePlatformAccess(
    val role: String,
    val permissions: Set<String>
) {
    fun allows(permission: String): Boolean =
        role == "system_admin" || permission in permissions

    fun canWriteConversation(type: String): Boolean =
        allows(CHAT) && (type != "direct" || allows(PRIVATE_MESSAGE))

    companion object {
        const val CHAT = "chat.use"
        const val PRIVATE_MESSAGE = "social.private-message"
        const val GROUP_CREATE = "social.group-create"
        const val GROUP_INVITE = "social.group-invite"

        fun parseAccountCenter(data: JSONObject): NativePlatformAccess {
            val user = data.optJSONObject("user")
                ?: throw IllegalArgumentException("账户中心缺少用户权限")
            val array = user.optJSONArray("permissions")
                ?: throw IllegalArgumentException("账户中心缺少权限列表")
            val values = mutableSetOf<String>()
            for (index in 0 until array.length()) {
                // A single non-string entry rejects the whole list, while blank strings are
                // skipped.
                val value = array.opt(index) as? String
                    ?: throw IllegalArgumentException("账户中心权限格式错误")
                if (value.isNotBlank()) values.add(value)
            }
            // When the role is missing, it defaults to user.
            return NativePlatformAccess(user.optString("role", "user"), values)
        }
    }
}
