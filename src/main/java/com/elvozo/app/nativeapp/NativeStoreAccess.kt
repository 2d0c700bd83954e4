/*
 * Reads account and store data from responses unwrapped by NativeReconciliationData. It gets the
 * account id and the system-admin flag from a user object, builds the list of stores the account
 * may manage, and picks one store by id. Incomplete responses throw through require or error
 * instead of falling back to defaults.
 */
package com.elvozo.app.nativeapp

internal object NativeStoreAccess {
    const val EXTRA_STORE_ID = "managed_store_id"

    fun actorId(profile: NativeHttpResponse): Long {
        val data = NativeReconciliationData.unwrap(
            profile.json,
            "INVALID_STORE_ACCOUNT",
            "账户权限响应格式错误",
        )
        val id = data.getJSONObject("user").getLong("id")
        // Zero or negative ids are rejected, and getLong throws if the user or the id is absent.
        require(id > 0) { "账户权限缺少真实账号编号" }
        return id
    }

    fun isSystemAdmin(profile: NativeHttpResponse): Boolean =
        NativeReconciliationData.unwrap(
            profile.json,
            "INVALID_STORE_ACCOUNT",
            "账户权限响应格式错误",
        ).optJSONObject("user")?.let { user ->
            val role = if (user.isNull("role")) "" else user.getString("role")
            // A null or blank role fails here, and only the exact value system_admin counts as an
            // admin.
            require(role.isNotBlank()) { "账户权限缺少角色" }
            user.getString("role") == "system_admin"
        } ?: error("账户权限缺少用户资料")

    fun managedStores(response: NativeHttpResponse, systemAdmin: Boolean): List<NativeReconciliationStore> {
        val data = NativeReconciliationData.unwrap(
            response.json,
            "INVALID_STORE_RESPONSE",
            "门店接口响应格式错误",
        )
        // A missing or non-array stores field fails with its own message before any parsing.
        require(data.optJSONArray("stores") != null) { "门店接口缺少门店列表" }
        // Stores not marked mine are dropped unless systemAdmin is true.
        return NativeReconciliationData.parseStores(response)
            .filter { store -> store.mine || systemAdmin }
    }

    fun select(stores: List<NativeReconciliationStore>, requestedId: Long): NativeReconciliationStore? =
        if (requestedId > 0) stores.firstOrNull { it.id == requestedId } else stores.firstOrNull()
}
