/*
 * Trims a group name and requires 2 to 10 code points, so an emoji counts once; otherwise require
 * throws IllegalArgumentException.
 */
package com.elvozo.app.chat.ui

object NativeGroupNameData {
    fun validate(value: String): String {
        val trimmed = value.trim { it <= ' ' }
        val length = trimmed.codePointCount(0, trimmed.length)
        require(length in 2..10) { "群名称需2至10字" }
        return trimmed
    }
}
