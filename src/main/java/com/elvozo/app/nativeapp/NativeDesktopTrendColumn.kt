package com.elvozo.app.nativeapp

/** Native desktop trend column metadata. */
data class NativeDesktopTrendColumn(
    val key: String,
    val label: String,
    val group: String,
    val number: Int? = null,
    val position: Int? = null,
    val zone: String = "",
    val line: Boolean = false,
    val band: Int = 0,
    val maxMiss: Int = 0,
    val lineMode: String = "ordinal",
)
