/*
 * Holds one custom lottery as an immutable value, with its number zones, draw count, status and
 * source settings.
 */
package com.elvozo.app.nativeapp

/**
 * Being a data class, equality and copy() cover every constructor field; the calculator and source
 * fields fall back to empty strings, a fixed Chinese message and 500 history periods when omitted.
 */
data class NativeCustomLotterySummary(
    val id: Long,
    val name: String,
    val shortName: String,
    val description: String,
    val color: String,
    val dataMode: String,
    val structure: String,
    val templateKey: String,
    val periodPrefix: String,
    val status: String,
    val drawCount: Int,
    val updatedAt: String,
    val zones: List<NativeCustomZone>,
    val calculatorLabel: String = "",
    val calculatorReason: String = "当前号码规则没有兼容的计算算法；仅同步本账号AI推荐、K线图和走势图。",
    val sourceUrl: String = "",
    val sourceRule: String = "",
    val sourceHistoryPeriods: Int = 500
)
