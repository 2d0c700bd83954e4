/*
 * Maps admin users to role and identity sets and builds role-update payloads, with the fixed role
 * list setting the order of results.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONArray
import org.json.JSONObject

object NativeAdminUsers {
    val roles = listOf("user" to "一般用户", "recommender" to "推荐员", "salesperson" to "店员", "owner" to "店主", "system_admin" to "最高管理员")

    fun roles(user: JSONObject): List<String> {
        // Falls back to the single role field when the array is missing or empty.
        val values = user.optJSONArray("roles")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            .ifEmpty { listOf(user.str("role", "user")) }
        // Keeps only known roles, in list order; ["owner","x"] gives ["owner"], and nothing known
        // gives ["user"].
        return roles.map { it.first }.filter { it in values }.ifEmpty { listOf("user") }
    }

    fun identities(user: JSONObject): Set<String> {
        // Simulated accounts get that identity alone, whatever their roles.
        if (user.str("identityKind") == "simulated") return setOf("simulated")
        val category = user.str("userCategory", "general")
        return roles(user).map { if (it == "user") "general" else it }.toSet() +
            if (category in setOf("important", "transferred")) setOf(category) else emptySet()
    }

    /**
     * Mutates data: the chosen role comes first, checked additional flags follow, and flag keys
     * are removed; owner plus additionalRole_salesperson gives [owner, salesperson].
     */
    fun rolePayload(data: JSONObject): JSONObject {
        val role = data.getString("role")
        require(roles.any { it.first == role }) { "请选择有效角色" }
        val enabled = linkedSetOf(role).apply {
            roles.map { it.first }.forEach { candidate ->
                val key = "additionalRole_$candidate"
                if (data.optBoolean(key)) add(candidate)
                data.remove(key)
            }
        }
        return data.put("roles", JSONArray(enabled.toList()))
    }
}
