/*
 * Reads the store's member-permission response into a NativeStoreMemberAccess and builds the JSON
 * bodies sent back when a member is changed. grantPayload checks its input against the access
 * object that parse returns, so a payload can only be built from a parsed catalog and the actor's
 * own permissions.
 */
package com.elvozo.app.nativeapp

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

internal object NativeStorePermissionData {
    fun parse(response: NativeHttpResponse, actorId: Long): NativeStoreMemberAccess {
        val data = NativeStoreOperationsData.unwrap(
            response,
            "INVALID_STORE_MEMBERS",
            "成员权限接口响应格式错误",
        )
        // A missing list fails with IllegalStateException from checkNotNull, and a catalog entry
        // without key, label or group fails in getString.
        val members = checkNotNull(data.optJSONArray("members")) { "成员权限缺少成员列表" }
        val rawCatalog = checkNotNull(data.optJSONArray("permissionCatalog")) {
            "成员权限缺少权限目录，请刷新后重试"
        }
        val catalog = (0 until rawCatalog.length()).map { index ->
            rawCatalog.getJSONObject(index).let {
                NativeStorePermissionEntry(
                    it.getString("key"),
                    it.getString("label"),
                    it.getString("group"),
                )
            }
        }
        val keys = catalog.map(NativeStorePermissionEntry::key)
        // Keys must be unique and non-blank, because grantPayload checks selections by key alone.
        require(keys.distinct().size == catalog.size && catalog.all { it.key.isNotBlank() }) {
            "服务端权限目录无效"
        }
        val memberItems = NativeStoreOperationsData.arrayObjects(members)
        // An explicit currentPermissions field takes precedence. Otherwise the actor's own member
        // row is found by userId, or by id when userId is absent, and an unmatched actor gets no
        // permissions.
        val currentPermissions = if (data.has("currentPermissions")) {
            strictKeys(data.getJSONArray("currentPermissions"))
        } else {
            memberItems.firstOrNull { it.optLong("userId", it.optLong("id")) == actorId }
                ?.optJSONArray("permissions")
                ?.let(::strictKeys)
                .orEmpty()
        }
        return NativeStoreMemberAccess(
            memberItems,
            catalog,
            data.opt("canManageMembers") == true,
            currentPermissions.toSet(),
        )
    }

    fun identityPatch(role: String): JSONObject = JSONObject().put("memberRole", role)

    fun grantPayload(
        access: NativeStoreMemberAccess,
        role: String,
        serviceRole: String,
        status: String,
        chatEnabled: Boolean,
        validFrom: String,
        validTo: String,
        selectedKeys: Collection<String>,
        existingKeys: Collection<String> = emptyList(),
    ): JSONObject {
        require(access.canManageMembers) { "当前账号无员工管理权限" }
        require(role in setOf("salesperson", "manager")) { "成员角色无效" }
        require(serviceRole in setOf("sales", "ticketing", "basic_support", "technical", "reconciliation", "manager")) {
            "服务岗位无效"
        }
        require(status in setOf("active", "suspended")) { "重新绑定必须明确选择有效状态" }
        // Blank dates become null and are sent as JSON null. Non-blank ones must be ISO local
        // date-times, or parse throws.
        val start = validFrom.trim().takeIf { it.isNotEmpty() }?.let(LocalDateTime::parse)
        val end = validTo.trim().takeIf { it.isNotEmpty() }?.let(LocalDateTime::parse)
        // The end must be strictly later than the start only when both dates are given.
        require(start == null || end == null || end.isAfter(start)) { "到期时间必须晚于开始时间" }
        val knownKeys = access.catalog.map(NativeStorePermissionEntry::key).toSet()
        require(selectedKeys.all(knownKeys::contains)) { "权限目录已变化，请刷新后重新授权" }
        // A key passes if the actor holds it or the member already has it, so existing grants can
        // be kept even when the actor lacks them.
        require(selectedKeys.all { it in access.currentPermissions || it in existingKeys }) {
            "不能转授自己尚未取得的权限"
        }
        return JSONObject()
            .put("memberRole", role)
            .put("serviceRole", serviceRole)
            .put("status", status)
            .put("chatEnabled", chatEnabled)
            .put("validFrom", start?.toString() ?: JSONObject.NULL)
            .put("validTo", end?.toString() ?: JSONObject.NULL)
            .put("permissions", JSONArray(selectedKeys.distinct()))
    }

    private fun strictKeys(array: JSONArray): List<String> = (0 until array.length()).map { index ->
        val value = array.get(index)
        require(value is String && value.isNotBlank()) { "成员权限键格式错误" }
        value
    }
}
