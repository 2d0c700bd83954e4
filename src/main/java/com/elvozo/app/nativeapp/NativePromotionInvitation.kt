/*
 * Pairs an invite code with its shareable link, both plain strings.
 */
package com.elvozo.app.nativeapp

data class NativePromotionInvitation(val code: String, val link: String)
