/*
 * Counts, applies and validates the replacement of a quoted fragment in copy. Blank inputs
 * short-circuit, and the quote is always regex-escaped.
 */
package com.elvozo.app.nativeapp

/**
 * String rules for replacing a flagged quote in policy copy, covering
 * empty, missing and repeated matches.
 */
internal object NativeMarketingPolicyReplacement {
    fun occurrences(copy: String, quote: String): Int {
        if (copy.isBlank() || quote.isBlank()) return 0
        return runCatching { Regex(Regex.escape(quote), RegexOption.IGNORE_CASE).findAll(copy).count() }.getOrDefault(0)
    }

    fun apply(copy: String, quote: String, replacement: String): String {
        if (copy.isBlank() || quote.isBlank()) return copy
        val literal = copy.replace(quote, replacement)
        // An exact-case replacement is tried first. The case-insensitive regex runs only when that
        // changes nothing.
        if (literal != copy) return literal
        return runCatching { Regex(Regex.escape(quote), RegexOption.IGNORE_CASE).replace(copy) { replacement } }
            .getOrDefault(copy)
    }

    /**
     * Checks run in order and return the first failure message; null means the replacement may be
     * applied.
     */
    fun validation(copy: String, quote: String, replacement: String): String? {
        if (copy.isBlank()) return "文案为空，请重新生成"
        if (quote.isBlank()) return "命中片段为空，无法替换"
        if (occurrences(copy, quote) == 0) return "文案里已找不到“$quote”，请重新检查"
        if (replacement == quote) return "替换内容与命中片段相同，请换一种表达"
        if (replacement.isNotBlank() && replacement.contains(quote, ignoreCase = true)) return "替换内容仍包含“$quote”，可能再次提示，请换一种表达"
        if (apply(copy, quote, replacement) == copy) return "替换后文案没有变化"
        return null
    }
}
