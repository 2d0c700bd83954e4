/*
 * Appends a bracketed label for owner or admin roles; any other or null role leaves the name
 * unchanged.
 */
package com.elvozo.app.chat.data

object NativeGroupRoleData {
    const val RED = 0xFFC62828.toInt()

    fun label(role: String?): String? = when (role) {
        "owner" -> "群主"
        "admin" -> "管理员"
        else -> null
    }

    fun name(name: String, role: String?): String = label(role)?.let { "$name 〔$it〕" } ?: name
}
