/*
 * Works out the next group-buy draw and when orders close, using a fixed lottery calendar in the
 * Asia/Shanghai zone. resolve checks a server response against that calendar, with local parsing
 * its timestamps and drawsOn telling which weekdays have a draw. It returns a Plan, or throws
 * IllegalArgumentException with a message shown to the user for a manual check.
 */
package com.elvozo.app.nativeapp

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalQueries

import org.json.JSONObject

// 根据开奖日历和停售时间确定合买的“下一期”。
object NativeGroupBuySchedule {
    val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val display: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    /**
     * Only these lottery codes get a computed plan, and the draw time comes from here, not from
     * the response.
     */
    private val drawTimes: Map<String, LocalTime> = mapOf(
        "fc3d" to LocalTime.of(21, 15),
        "ssq" to LocalTime.of(21, 15),
        "pl3" to LocalTime.of(21, 25),
        "pl5" to LocalTime.of(21, 25),
        "dlt" to LocalTime.of(21, 25),
        "kl8" to LocalTime.of(21, 30)
    )

    data class Plan(val issue: String, val draw: LocalDateTime, val cutoff: LocalDateTime)

    fun now(): LocalDateTime = LocalDateTime.now(zone)
    fun isStandard(lottery: String): Boolean = drawTimes.containsKey(lottery)

    fun local(value: String): LocalDateTime? = runCatching {
        val parsed = DateTimeFormatter.ISO_DATE_TIME.parse(value)
        // Text without an offset is taken as Shanghai time as it stands. Text with an offset is
        // moved to the same instant in Shanghai. Text that does not parse gives null.
        if (parsed.query(TemporalQueries.offset()) == null) LocalDateTime.from(parsed)
        else OffsetDateTime.from(parsed).atZoneSameInstant(zone).toLocalDateTime()
    }.getOrNull()

    fun format(value: String): String = local(value)?.format(display).orEmpty()

    fun resolve(lottery: String, response: JSONObject, now: LocalDateTime = now()): Plan {
        val drawTime = drawTimes[lottery]
            ?: throw IllegalArgumentException("该彩种需要手动设置期号和开奖时间")
        val issue = response.optString("issue").takeIf { it.matches(Regex("\\d+")) }
            ?: throw IllegalArgumentException("暂未取得有效期号，请手动核对")
        val draw = local(response.optString("drawAt"))
            ?: throw IllegalArgumentException("开奖日期未同步，请手动核对")
        val latest = runCatching { LocalDate.parse(response.optString("latestDrawDate")) }.getOrNull()
        // The latest recorded draw must fall strictly before the offered draw date.
        if (latest == null || !latest.isBefore(draw.toLocalDate())) {
            throw IllegalArgumentException("开奖数据不完整，请手动核对期号和日期")
        }
        var expectedDate = latest.plusDays(1)
        // Steps to the first draw day after latest. For dlt, a Saturday latest skips Sunday and
        // lands on Monday.
        while (!drawsOn(lottery, expectedDate.dayOfWeek)) expectedDate = expectedDate.plusDays(1)
        // Rejects a draw that is not on the next scheduled day, or one whose date has already
        // passed.
        if (draw.toLocalDate() != expectedDate || draw.toLocalDate().isBefore(now.toLocalDate())) {
            throw IllegalArgumentException("开奖数据已过期，请手动核对期号和日期")
        }

        val drawAt = draw.toLocalDate().atTime(drawTime)
        val officialCutoff = draw.toLocalDate().atTime(21, 0)
        // Now plus five minutes, with seconds and nanos cut off. It must still fall before 21:00
        // on the draw date.
        val safetyCutoff = now.plusMinutes(5).withSecond(0).withNano(0)
        if (!safetyCutoff.isBefore(officialCutoff)) {
            throw IllegalArgumentException("当前期已临近或超过停售，请核对下一期期号")
        }

        // 截止时间取 21:00 停售前 30 分钟，但不早于当前时间后 5 分钟。
        val preIssueCutoff = officialCutoff.minusMinutes(30)
        // Takes the later of the two times. At 18:00 on the draw day this is 20:30; at 20:40 it is
        // 20:45.
        val cutoff = if (preIssueCutoff.isAfter(safetyCutoff)) preIssueCutoff else safetyCutoff
        return Plan(issue, drawAt, cutoff)
    }

    private fun drawsOn(lottery: String, day: DayOfWeek) = when (lottery) {
        "dlt" -> day in setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY)
        "ssq" -> day in setOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SUNDAY)
        else -> true
    }
}
