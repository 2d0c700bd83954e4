/*
 * Holds one day number, with its start and end kept as strings.
 */
package com.elvozo.app.chat.ui

data class NativeWeeklyHours(val day: Int, val start: String, val end: String)
