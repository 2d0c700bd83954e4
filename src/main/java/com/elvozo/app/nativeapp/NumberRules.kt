package com.elvozo.app.nativeapp

/**
 * Rules shared by the calculators' number parsers.
 */
object NumberRules {
    /**
     * A digit pool (one position of a positional compound ticket, e.g. "024") is valid when it holds
     * at least one digit and no digit twice.
     */
    fun digitsPoolValid(digits: String): Boolean =
        digits.isNotEmpty() && digits.all(Char::isDigit) && digits.toSet().size == digits.length
}
