/*
 * Describes one draw by its period, and the date, red, blue and digit lists all default to empty.
 */
package com.elvozo.app.nativeapp

data class NativeTicketDraw(
    val period: String,
    val date: String = "",
    val reds: List<String> = emptyList(),
    val blues: List<String> = emptyList(),
    val digits: List<String> = emptyList(),
)
