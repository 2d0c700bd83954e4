/*
 * Cuts a trailing window of timeline rows in memory, ending at a chosen index. normalizeWindow
 * clamps to MIN_WINDOW–MAX_WINDOW, while slice applies its own 1–MAX_WINDOW clamp.
 */
package com.elvozo.app.nativeapp

import kotlin.math.max
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// 自定义研究窗口数据：纯 Kotlin 本地切片，不发起请求，不修改 canonical source rows。
// 请求的窗口大小夹紧到 1–150，越界只能夹紧。
object NativeCustomResearchWindowData {
  const val MIN_WINDOW = 10
  const val MAX_WINDOW = 150
  const val DEFAULT_WINDOW = 150

  fun normalizeWindow(requested: Int): Int = requested.coerceIn(MIN_WINDOW, MAX_WINDOW)

  fun slice(
    rows: List<NativeCustomResearchTimelineRow>,
    requested: Int,
    endInclusive: Int = rows.lastIndex
  ): List<NativeCustomResearchTimelineRow> {
    if (rows.isEmpty()) return emptyList()
    val end = endInclusive.coerceIn(0, rows.lastIndex)
    // The size is also capped by the rows up to end. For example, 200 rows, requested 500 and end
    // 199 give size 150 and start 50, while end 9 gives size 10 and start 0.
    val size = requested.coerceIn(1, MAX_WINDOW).coerceAtMost(end + 1)
    val start = max(0, end - size + 1)
    // 窗口覆盖全部行时直接返回原列表
    if (start == 0 && end == rows.lastIndex) return rows
    return rows.subList(start, end + 1)
  }
}
