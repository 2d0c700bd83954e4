/*
 * Trims a group nickname and rejects more than 10 code points with IllegalArgumentException; an
 * empty result is allowed.
 */
package com.elvozo.app.chat.ui

object NativeGroupNicknameData {
    fun validate(value: String): String {
        val trimmed = value.trim { it <= ' ' }
        val length = trimmed.codePointCount(0, trimmed.length)
        require(length <= 10) { "本群昵称最多10字" }
        return trimmed
    }
}
