/*
 * Latest draw for one game, with display name, numbers by zone and optional update time.
 */
package com.elvozo.app.nativeapp

data class NativeDrawSummary(
    val game: String,
    val name: String,
    val period: String,
    val date: String,
    val values: List<String>,
    val zones: Map<String, List<String>> = emptyMap(),
    val updatedAt: String = ""
)
