/*
 * Holds visibility strings for phone, WeChat and QQ, plus a discoverable flag.
 */
package com.elvozo.app.nativeapp

data class NativeAccountPrivacy(
    val phoneVisibility: String,
    val wechatVisibility: String,
    val qqVisibility: String,
    val discoverable: Boolean
)
