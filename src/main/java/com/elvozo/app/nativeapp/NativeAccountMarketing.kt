/*
 * Immutable set of four Boolean marketing-channel flags, compared field by field.
 */
package com.elvozo.app.nativeapp

data class NativeAccountMarketing(
    val inApp: Boolean, val sms: Boolean, val wechatService: Boolean, val phoneCall: Boolean,
)
