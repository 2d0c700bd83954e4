/*
 * Read-only value holding one trend report's selections, table and statistics; the future section
 * defaults to null unless given.
 */
package com.elvozo.app.nativeapp

data class NativeDesktopTrendReport(
    val game: String,
    val view: String,
    val form: String,
    val columns: List<NativeDesktopTrendColumn>,
    val rows: List<NativeDesktopTrendRow>,
    val statistics: List<NativeDesktopTrendStatistic>,
    val forms: List<Pair<String, String>>,
    val sourceCount: Int,
    val future: NativeDesktopTrendFuture? = null
)
