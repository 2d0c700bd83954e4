/*
 * Turns store-management server responses into app state and builds the JSON bodies that create,
 * edit, clear or delete a store. Each response first goes through NativeReconciliationData.unwrap,
 * and fields are then read with the private number and text helpers. Those helpers accept
 * snake_case or camelCase keys and fall back to defaults. Checks use require and
 * IllegalStateException, so a bad response or bad input raises an exception carrying the
 * user-facing message and never yields a partial result. parse needs the account, store-list and
 * alliance responses for one store; createContext reuses isSystemAdmin.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeStoreManagementData {
    /**
     * Returns true only when the unwrapped user object has role exactly "system_admin"; a missing
     * user object throws instead of returning false.
     */
    fun isSystemAdmin(accountResponse: NativeHttpResponse): Boolean {
        val accountUser = NativeReconciliationData
            .unwrap(accountResponse.json, "INVALID_STORE_ACCOUNT", "账户权限响应格式错误")
            .optJSONObject("user") ?: throw IllegalStateException("账户权限缺少用户资料")
        return accountUser.optString("role") == "system_admin"
    }

    /**
     * Lengths are checked after trimming, so "  ab " passes as "ab". storeNumber may be empty.
     * ownerId is written only when given, so a null owner yields a body with just name and
     * storeNumber.
     */
    fun createPayload(name: String, storeNumber: String, ownerId: Long? = null): JSONObject {
        val safeName = name.trim()
        val safeStoreNumber = storeNumber.trim()
        require(safeName.length in 2..80) { "店名需为 2~80 个字符" }
        require(safeStoreNumber.length <= 15) { "门店店号最多 15 个字符" }
        require(ownerId == null || ownerId > 0L) { "店主账号无效" }
        return JSONObject()
            .put("name", safeName)
            .put("storeNumber", safeStoreNumber)
            .apply { if (ownerId != null) put("ownerId", ownerId) }
    }

    /**
     * The id may arrive as a number or a numeric string; anything else becomes 0 through number
     * and fails the positive check.
     */
    fun createdStoreId(response: NativeHttpResponse): Long {
        val id = number(NativeReconciliationData.unwrap(
            response.json,
            "INVALID_STORE_CREATE",
            "新增门店响应格式错误"
        ).opt("id"))
        require(id > 0L) { "新增门店响应缺少门店编号" }
        return id
    }

    /**
     * 清空对账历史请求：校验确认语、当前登录密码和原因长度后写入请求体。
     */
    fun clearHistoryPayload(
        storeId: Long,
        confirmation: String,
        password: String,
        reason: String
    ): JSONObject {
        // The confirmation must match exactly after trimming. The password is only checked for
        // being non-blank and is sent untrimmed, while the reason is trimmed and may be empty.
        require(storeId > 0L) { "门店编号无效" }
        require(confirmation.trim() == "清空对账历史") { "请输入完整确认语：清空对账历史" }
        require(password.isNotBlank()) { "请输入当前登录密码" }
        require(reason.trim().length <= 500) { "清空原因最多 500 个字符" }
        return JSONObject()
            .put("storeId", storeId)
            .put("confirmation", confirmation.trim())
            .put("password", password)
            .put("reason", reason.trim())
    }

    /**
     * 从账户权限、门店列表、联盟合买权限三个响应拼装门店管理数据。
     */
    fun parse(
        accountResponse: NativeHttpResponse,
        storesResponse: NativeHttpResponse,
        allianceResponse: NativeHttpResponse,
        requestedStoreId: Long
    ): NativeStoreManagementState {
        require(requestedStoreId > 0L) { "门店编号无效" }
        val accountUser = NativeReconciliationData
            .unwrap(accountResponse.json, "INVALID_STORE_ACCOUNT", "账户权限响应格式错误")
            .optJSONObject("user") ?: throw IllegalStateException("账户权限缺少用户资料")
        // number turns a missing or non-numeric id into 0, which the require below rejects.
        val accountId = number(accountUser.opt("id"))
        val isSystemAdmin = accountUser.optString("role") == "system_admin"
        require(accountId > 0L) { "账户权限缺少真实账号编号" }

        val stores = NativeReconciliationData
            .unwrap(storesResponse.json, "INVALID_STORE_RESPONSE", "门店接口响应格式错误")
            .optJSONArray("stores") ?: throw IllegalStateException("门店接口缺少门店列表")
        // Ids are compared after number conversion, so "12" and 12 both match store 12. Non-object
        // rows are skipped here, whereas malformed member rows below throw.
        val storeRow = (0 until stores.length())
            .mapNotNull { index -> stores.optJSONObject(index) }
            .firstOrNull { number(it.opt("id")) == requestedStoreId }
            ?: throw IllegalStateException("指定门店不存在或授权已变更")
        // Access needs system admin or "mine" equal to Boolean true; a string "true" does not
        // count.
        require(isSystemAdmin || storeRow.opt("mine") == true) { "当前账号没有此门店的管理权限" }

        val allianceData = NativeReconciliationData
            .unwrap(allianceResponse.json, "INVALID_ALLIANCE_ACCESS", "联盟合买权限响应格式错误")
        val allianceStore = allianceData.optJSONObject("store")
            ?: throw IllegalStateException("联盟合买权限缺少门店资料")
        // Rejects an alliance response that describes a different store than the one requested.
        require(number(allianceStore.opt("id")) == requestedStoreId) { "联盟合买权限返回了错误门店" }

        // owner_id wins; ownerId is read only when owner_id is absent.
        val ownerId = number(storeRow.opt("owner_id") ?: storeRow.opt("ownerId"))
        require(ownerId > 0L) { "门店资料缺少店主编号" }
        // Name lookup order is the store row, then the alliance store, then the default label;
        // blank or JSON-null values fall through to the next source.
        val resolvedStoreName = storeRow.text(
            "name",
            allianceStore.text("name", "未命名门店")
        )
        val contact = storeRow.text("contact")
        val storeNumber = storeRow.text(
            "store_number",
            allianceStore.text("storeNumber")
        )

        val rawMembers = allianceData.optJSONArray("members")
            ?: throw IllegalStateException("联盟合买权限缺少成员列表")
        val members = (0 until rawMembers.length())
            .map { index ->
                val row = rawMembers.optJSONObject(index)
                    ?: throw IllegalStateException("联盟合买成员第 ${index + 1} 项格式错误")
                // Members may be keyed by "id" or "userId"; "id" takes precedence when present.
                val userId = number(row.opt("id").takeIf { it != null } ?: row.opt("userId"))
                require(userId > 0L) { "联盟合买成员编号无效" }
                // The role may arrive as member_role or memberRole.
                val role = row.text("member_role", row.text("memberRole"))
                NativeStoreAllianceMember(
                    userId = userId,
                    name = row.text(
                        "display_name",
                        row.text("displayName", "成员 #$userId")
                    ),
                    role = role,
                    enabled = row.opt("allianceBuyEnabled") == true,
                    owner = userId == ownerId || role == "owner"
                )
            }
        // Duplicate user ids make the whole parse fail, since member rows are later keyed by
        // userId.
        require(members.map { it.userId }.distinct().size == members.size) { "联盟合买成员列表存在重复账号" }

        // canManageBasic and canDelete follow one rule: system admin, or the signed-in account is
        // the store owner.
        val profile = NativeStoreManagementProfile(
            id = requestedStoreId,
            name = resolvedStoreName,
            ownerId = ownerId,
            ownerName = storeRow.text("owner_name", allianceStore.text("ownerName")),
            address = storeRow.text("address"),
            contact = contact,
            storeNumber = storeNumber,
            inviteCode = storeRow.text("invite_code"),
            sharedBalanceEnabled = storeRow.opt("shared_balance_enabled") == true,
            allianceBuyEnabled = allianceStore.opt("allianceBuyEnabled") == true,
            canEditProfile = isSystemAdmin || accountId == ownerId,
            canDelete = isSystemAdmin || accountId == ownerId
        )
        // Owners sort first, then names in plain String order (by character code, not locale
        // collation). canAllianceManage is true only when canManage is Boolean true.
        return NativeStoreManagementState(
            actorId = accountId,
            systemAdmin = isSystemAdmin,
            profile = profile,
            allianceMembers = members.sortedWith(
                compareByDescending<NativeStoreAllianceMember> { it.owner }.thenBy { it.name }
            ),
            canManageAlliance = allianceData.opt("canManage") == true
        )
    }

    /** 非系统管理员不可新增门店；店主候选只取状态为 active 且尚未拥有门店的账号。 */
    fun createContext(
        accountResponse: NativeHttpResponse,
        storesResponse: NativeHttpResponse? = null,
        usersResponse: NativeHttpResponse? = null
    ): NativeStoreCreateContext {
        // A non-admin returns early without touching the other responses, so callers may pass null
        // for them. For an admin, a null response throws IllegalArgumentException.
        val systemAdmin = isSystemAdmin(accountResponse)
        if (!systemAdmin) return NativeStoreCreateContext(false, emptyList())
        requireNotNull(storesResponse) { "管理员新增门店缺少门店列表" }
        val stores = NativeReconciliationData
            .unwrap(storesResponse.json, "INVALID_STORE_RESPONSE", "门店接口响应格式错误")
            .optJSONArray("stores") ?: throw IllegalStateException("门店接口缺少门店列表")
        // Collects ids of accounts that already own a store; rows without an owner give 0 and are
        // dropped, and a non-object row throws.
        val ownerIds = (0 until stores.length())
            .map { index ->
                val row = stores.optJSONObject(index)
                    ?: throw IllegalStateException("门店列表第 ${index + 1} 项格式错误")
                number(row.opt("owner_id") ?: row.opt("ownerId"))
            }
            .filter { it > 0L }
            .toSet()

        requireNotNull(usersResponse) { "管理员新增门店缺少账号列表" }
        val users = NativeReconciliationData
            .unwrap(usersResponse.json, "INVALID_STORE_USERS", "账号列表响应格式错误")
            .optJSONArray("users") ?: throw IllegalStateException("账号列表缺少用户数据")
        // Candidates keep the first row per id and are sorted by label.
        val options = (0 until users.length())
            .mapNotNull { index ->
                val row = users.optJSONObject(index)
                    ?: throw IllegalStateException("账号列表第 ${index + 1} 项格式错误")
                val id = number(row.opt("id"))
                // Skips invalid ids, any status other than "active", and accounts that already own
                // a store.
                if (id <= 0L || row.optString("status") != "active" || id in ownerIds) {
                    return@mapNotNull null
                }
                // Example: displayName "Li" with phoneMasked "138****" gives label "Li · 138****";
                // with no detail the label is just the name.
                val name = row.text("displayName", row.text("username", "账号 #$id"))
                val detail = row.text("phoneMasked", row.text("elvozoId"))
                NativeStoreCreateOwner(
                    id = id,
                    label = if (detail.isBlank()) name else "$name · $detail"
                )
            }
            .distinctBy { it.id }
            .sortedBy { it.label }
        return NativeStoreCreateContext(true, options)
    }

    /** 保存门店资料时只提交真正变化的字段。 */
    fun profilePatch(
        current: NativeStoreManagementProfile,
        name: String,
        address: String,
        contact: String,
        storeNumber: String,
        sharedBalanceEnabled: Boolean
    ): JSONObject {
        // Each trimmed value is compared with the current profile, so a value that differs only by
        // surrounding spaces is not sent.
        val safeName = name.trim()
        val safeAddress = address.trim()
        val safeContact = contact.trim()
        val safeStoreNumber = storeNumber.trim()
        require(safeName.length in 2..80) { "店名需为 2~80 个字符" }
        require(safeAddress.length <= 200) { "门店地址最多 200 个字符" }
        require(safeContact.length <= 40) { "联系方式最多 40 个字符" }
        // The limit here is 40, while createPayload caps the store number at 15.
        require(safeStoreNumber.length <= 40) { "门店店号最多 40 个字符" }
        return JSONObject().also { payload ->
            if (safeName != current.name) payload.put("name", safeName)
            if (safeAddress != current.address) payload.put("address", safeAddress)
            if (safeContact != current.contact) payload.put("contact", safeContact)
            if (safeStoreNumber != current.storeNumber) payload.put("storeNumber", safeStoreNumber)
            if (sharedBalanceEnabled != current.sharedBalanceEnabled) {
                payload.put("sharedBalanceEnabled", sharedBalanceEnabled)
            }
            // If only sharedBalanceEnabled flips, the body is just that one key. If nothing
            // changed, this throws instead of returning an empty object.
            require(payload.length() > 0) { "门店资料没有变化" }
        }
    }

    /**
     * Carries only the store-wide alliance switch.
     */
    fun allianceStorePatch(enabled: Boolean): JSONObject =
        JSONObject().put("storeEnabled", enabled)

    fun allianceMemberPatch(member: NativeStoreAllianceMember, enabled: Boolean): JSONObject {
        // Owner members are refused; the message says their access follows the store-wide switch.
        require(!member.owner) { "店主权限由门店总开关控制" }
        return JSONObject()
            .put("userId", member.userId)
            .put("memberEnabled", enabled)
    }

    /** 删除门店需要可删除权限，并输入与当前门店名一致的名称确认。 */
    fun confirmsDeletion(profile: NativeStoreManagementProfile, typedName: String): Boolean {
        // Only the typed name is trimmed, and the match is exact: case and inner spaces must be
        // identical.
        return profile.canDelete && typedName.trim() == profile.name
    }

    /**
     * Fractional numbers are cut toward zero, so 12.9 gives 12. A string like "12a" gives 0, which
     * callers treat as missing by requiring a value above 0.
     */
    private fun number(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }

    /**
     * A null, JSON-null or blank value returns the fallback; other values use toString, so 42
     * gives "42". Nesting calls builds a chain of fallback keys.
     */
    private fun JSONObject.text(key: String, fallback: String = ""): String {
        val value = opt(key)
        return if (value == null || value == JSONObject.NULL) fallback else value.toString().ifBlank { fallback }
    }
}
