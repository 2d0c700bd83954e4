/*
 * Identity filled and verified flags, a real name, and already-masked ID and Alipay values.
 */
package com.elvozo.app.nativeapp

data class NativePromotionIdentity(
    val filled: Boolean,
    val verified: Boolean,
    val status: String,
    val realName: String,
    val idNumberMasked: String,
    val alipayMasked: String
)
