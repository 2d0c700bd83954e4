/*
 * Maps an export format name to its file extension, MIME type and label, then builds the server
 * export path and the download file name for a lottery. Both builders reject non-positive ids and
 * unsupported formats with IllegalArgumentException.
 */
package com.elvozo.app.nativeapp

import java.util.Locale

internal object NativeCustomLotteryExportData {
    private val csv = NativeCustomLotteryExportOption(
        format = "csv",
        extension = "csv",
        mimeType = "text/csv",
        label = "CSV（表格）",
    )
    private val json = NativeCustomLotteryExportOption(
        format = "json",
        extension = "json",
        mimeType = "application/json",
        label = "JSON（完整数据）",
    )

    /**
     * Matching ignores case, so "CSV" resolves to the csv option; any other value throws.
     */
    fun option(format: String): NativeCustomLotteryExportOption = when (format.lowercase(Locale.ROOT)) {
        "csv" -> csv
        "json" -> json
        else -> throw IllegalArgumentException("不支持的导出格式")
    }

    fun path(lotteryId: Long, format: String): String {
        if (lotteryId <= 0) throw IllegalArgumentException("彩种编号无效")
        // The path always carries the canonical lowercase format, never the caller's spelling.
        val normalizedFormat = option(format).format
        return "/api/custom-lotteries/$lotteryId/export?format=$normalizedFormat"
    }

    fun fileName(lotteryId: Long, format: String): String {
        if (lotteryId <= 0) throw IllegalArgumentException("彩种编号无效")
        val option = option(format)
        // For example, id 12 with "JSON" gives custom-lottery-12.json.
        return "custom-lottery-$lotteryId.${option.extension}"
    }
}
