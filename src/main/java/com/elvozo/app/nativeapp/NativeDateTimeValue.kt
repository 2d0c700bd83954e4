/*
 * Holds a local date-time as its ISO string form, where an empty string means unset, and formats
 * it for display. select stores it at minute precision, and the companion display formats any
 * string, with a fallback text when parsing fails.
 */
package com.elvozo.app.nativeapp

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

internal class NativeDateTimeValue(initial: String = "") {
    var raw: String = initial
        private set

    init {
        // Rejects a malformed initial value right away.
        if (initial.isNotBlank()) LocalDateTime.parse(initial)
    }

    /**
     * Parsing runs on every call; raw is only set by the validated constructor, select or clear.
     */
    fun local(): LocalDateTime? = raw.takeIf(String::isNotBlank)?.let(LocalDateTime::parse)

    fun display(empty: String): String = local()
        ?.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm"))
        ?: empty

    fun select(date: LocalDate, time: LocalTime) {
        // Zeroing seconds and nanos makes toString end in the HH:mm form, with no seconds part.
        raw = date.atTime(time.withSecond(0).withNano(0)).toString()
    }

    fun clear() {
        raw = ""
    }

    companion object {
        /**
         * runCatching turns a parse failure from the constructor into the fallback text instead of
         * an exception.
         */
        fun display(raw: String, empty: String): String = runCatching {
            if (raw.isBlank()) empty else NativeDateTimeValue(raw).display(empty)
        }.getOrDefault("时间格式不可用")
    }
}
