/*
 * One trend column holding a key, its group name, a number and its display text.
 */
package com.elvozo.app.nativeapp

data class NativeTrendColumn(
    val key: String,
    val groupName: String,
    val number: Int,
    val display: String,
)
