/*
 * Holds per-customer field-permission flags read from a row's "fieldPermissions" object, where
 * each flag is true, false, or null when it is absent or not a Boolean.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeCustomerFieldPermissions(
    val edit: Boolean? = null,
    val phoneView: Boolean? = null,
    val phoneWrite: Boolean? = null,
    val wechatView: Boolean? = null,
    val wechatWrite: Boolean? = null,
    val export: Boolean? = null,
) {
    companion object {
        fun parse(row: JSONObject): NativeCustomerFieldPermissions {
            // A row without the object yields all-null flags, which update treats as no edit
            // permission.
            val value = row.optJSONObject("fieldPermissions") ?: return NativeCustomerFieldPermissions()
            // A value like the string "true" or the number 1 becomes null instead of being
            // coerced.
            fun flag(name: String): Boolean? = value.opt(name) as? Boolean
            return NativeCustomerFieldPermissions(
                edit = flag("edit"),
                phoneView = flag("phoneView"),
                phoneWrite = flag("phoneWrite"),
                wechatView = flag("wechatView"),
                wechatWrite = flag("wechatWrite"),
                export = flag("export"),
            )
        }
    }
}
