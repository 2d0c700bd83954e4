/*
 * Builds the JSON bodies for adding or editing a customer and applies permission checks and
 * contact-consent rules, and also builds a contact label that depends on view permission. create
 * copies the proposed object, removes the phone and wechat fields the account may not write, then
 * checks consent. update compares proposed values with the stored customer and returns only the
 * changed keys, adding contact fields only under write permission. requireContactConsent throws
 * when a phone or wechat value is present without consent; create always calls it, and update
 * calls it only when a contact field is written.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeCustomerEdits {
    /**
     * A null canView means the permission was not returned, which is kept separate from an
     * explicit refusal and prompts a refresh.
     */
    fun contactLabel(label: String, value: String, canView: Boolean?): String = when (canView) {
        true -> "$label：${value.ifBlank { "未记录" }}"
        false -> "$label：已隐藏（未授权查看）"
        null -> "$label：权限未返回，请刷新"
    }

    fun create(
        access: NativeStoreMemberAccess,
        proposed: JSONObject,
    ): JSONObject {
        require(access.can("customer.add")) { "当前账号无新增客户权限" }
        // Round-tripping through a string gives a separate object, so the removals below leave the
        // caller's proposed object untouched.
        val payload = JSONObject(proposed.toString())
        if (!access.can("contact.phone.write")) payload.remove("phone")
        if (!access.can("contact.wechat.write")) payload.remove("wechat")
        requireContactConsent(payload)
        return payload
    }

    fun update(
        customer: NativeStoreCustomer,
        proposed: JSONObject,
        phoneChanged: Boolean,
        wechatChanged: Boolean,
    ): JSONObject {
        // Only an explicit true passes; a null flag from a row without permissions is refused like
        // false.
        require(customer.fieldPermissions.edit == true) { "当前账号无客户资料修改权限" }
        val patch = JSONObject()
        // A key goes into the patch only when proposed has it and its string form differs from the
        // stored value; absent keys leave the field as stored.
        mapOf(
            "name" to customer.name,
            "importance" to customer.importance,
            "preferences" to customer.preferences,
            "notes" to customer.notes,
            "consentSource" to customer.consentSource,
        ).forEach { (key, original) ->
            if (proposed.has(key) && proposed.optString(key) != original) patch.put(key, proposed.get(key))
        }
        val tags = proposed.optJSONArray("tags")
        if (tags != null && NativeStoreOperationsData.arrayStrings(tags) != customer.tags) patch.put("tags", tags)
        // Only a real Boolean counts, so a string such as "true" is ignored here.
        if (proposed.opt("consentGiven") is Boolean && proposed.getBoolean("consentGiven") != customer.consentGiven) {
            patch.put("consentGiven", proposed.getBoolean("consentGiven"))
        }
        // Without view permission, a blank value is the masked placeholder and must not overwrite the stored one.
        if (phoneChanged && customer.fieldPermissions.phoneWrite == true && proposed.has("phone")) {
            if (customer.fieldPermissions.phoneView == true || proposed.optString("phone").isNotBlank()) {
                patch.put("phone", proposed.get("phone"))
            }
        }
        if (wechatChanged && customer.fieldPermissions.wechatWrite == true && proposed.has("wechat")) {
            if (customer.fieldPermissions.wechatView == true || proposed.optString("wechat").isNotBlank()) {
                patch.put("wechat", proposed.get("wechat"))
            }
        }
        // Writing a contact value checks consent against the whole proposed object and copies the
        // consent fields even if unchanged, so they travel with the contact.
        if (patch.has("phone") || patch.has("wechat")) {
            requireContactConsent(proposed)
            if (proposed.has("consentGiven")) patch.put("consentGiven", proposed.get("consentGiven"))
            if (proposed.has("consentSource")) patch.put("consentSource", proposed.get("consentSource"))
        }
        return patch
    }

    private fun requireContactConsent(values: JSONObject) {
        // With phone and wechat both blank the check passes whatever the consent fields hold;
        // otherwise consentGiven must be the Boolean true and consentSource non-blank.
        val hasContact = values.optString("phone").isNotBlank() || values.optString("wechat").isNotBlank()
        check(!hasContact || (values.opt("consentGiven") == true && values.optString("consentSource").isNotBlank())) {
            "手机号或微信号需要客户明确授权和授权来源"
        }
    }
}
