/*
 * Formatting helpers for the chat screens: dp conversion, round colored avatar backgrounds with an
 * initial, and timestamps for bubbles, time dividers and the conversation list. Day comparisons
 * use `cal` and `sameDay` in the default time zone. `dividerLabel` and `timeList` share one
 * ladder: today, yesterday, weekday within seven days, then a date.
 */
package com.elvozo.app.chat.ui

import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ChatUi {

    /**
     * Uses the system display density rather than a per-context one. Adding 0.5 rounds to the
     * nearest pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5, so 28.
     */
    fun dp(v: Int): Int =
        (v * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun avatarBg(seed: Long): GradientDrawable {
        val palette = intArrayOf(
            -11567914, -2520515, -11163544,
            -5215848, -9790511, -3703982,
            -10508128, -7701560,
        )
        // The double modulo keeps negative seeds in range. Seed -3 gives -3 % 8 = -3, then +8 = 5,
        // so index 5. The same seed always maps to the same color.
        val idx = (((seed % palette.size) + palette.size) % palette.size).toInt()
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(palette[idx])
        }
    }

    /**
     * Null, empty or all-blank names become "?". Otherwise the result is the first UTF-16 char,
     * uppercased in the default locale.
     */
    fun avatarInitial(name: String?): String =
        name?.trim().orEmpty().ifEmpty { "?" }.take(1).uppercase(Locale.getDefault())

    private fun cal(epoch: Long): Calendar =
        Calendar.getInstance().apply { timeInMillis = epoch }

    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /**
     * A divider is due when the previous time is missing or non-positive, when the gap exceeds
     * five minutes (300000 ms), or when the calendar day changes. For example, 23:58 then 00:01
     * gets a divider despite the 3-minute gap.
     */
    fun needDivider(prev: Long?, cur: Long): Boolean {
        if (prev == null || prev <= 0L) return true
        if (cur - prev > 5 * 60 * 1000L) return true
        return !sameDay(cal(prev), cal(cur))
    }

    private fun hm(epoch: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epoch))

    /**
     * The year is dropped when it matches now, and the month too when that also matches. The
     * output always uses `Locale.CHINA`, whatever the device locale.
     */
    fun compactMessageTime(epoch: Long, now: Long = System.currentTimeMillis()): String {
        val target = cal(epoch)
        val current = cal(now)
        val pattern = when {
            target.get(Calendar.YEAR) != current.get(Calendar.YEAR) -> "yyyy年M月d日 HH:mm"
            target.get(Calendar.MONTH) != current.get(Calendar.MONTH) -> "M月d日 HH:mm"
            else -> "d日 HH:mm"
        }
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(epoch))
    }

    fun fullMessageTime(epoch: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(epoch))

    fun dividerLabel(epoch: Long): String {
        val d = cal(epoch)
        val now = Calendar.getInstance()
        val time = hm(epoch)
        if (sameDay(d, now)) return time
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (sameDay(d, yesterday)) return "昨天 $time"
        // The seven-day window is measured in milliseconds from now, not in calendar days. A time
        // just over seven days old therefore falls through to the full dated form.
        if (now.timeInMillis - epoch < 7L * 24 * 60 * 60 * 1000) {
            val week = when (d.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "星期一"; Calendar.TUESDAY -> "星期二"
                Calendar.WEDNESDAY -> "星期三"; Calendar.THURSDAY -> "星期四"
                Calendar.FRIDAY -> "星期五"; Calendar.SATURDAY -> "星期六"
                else -> "星期日"
            }
            return "$week $time"
        }
        return SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault()).format(Date(epoch))
    }

    fun timeShort(epoch: Long): String = hm(epoch)

    /**
     * Null, zero or negative times render as an empty string.
     */
    fun timeList(epoch: Long?): String {
        if (epoch == null || epoch <= 0L) return ""
        val d = cal(epoch)
        val now = Calendar.getInstance()
        if (sameDay(d, now)) return hm(epoch)
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (sameDay(d, yesterday)) return "昨天"
        // This is the same millisecond-based seven-day cutoff as `dividerLabel`, but it shows only
        // the weekday name, without a time.
        if (now.timeInMillis - epoch < 7L * 24 * 60 * 60 * 1000) {
            return when (d.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "星期一"; Calendar.TUESDAY -> "星期二"
                Calendar.WEDNESDAY -> "星期三"; Calendar.THURSDAY -> "星期四"
                Calendar.FRIDAY -> "星期五"; Calendar.SATURDAY -> "星期六"
                else -> "星期日"
            }
        }
        return SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(epoch))
    }
}
