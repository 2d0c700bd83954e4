/*
 * Holds whether a person photo is blocked, plus an optional message.
 */
package com.elvozo.app.nativeapp.marketing

data class NativePersonPhotoDecision(
    val blocked: Boolean,
    val message: String = "",
)
