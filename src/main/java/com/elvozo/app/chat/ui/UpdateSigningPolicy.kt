/*
 * Decides whether a candidate signing identity may replace the installed one. canUpdate first
 * rejects null or malformed identities through valid. It then requires multi-signer identities to
 * have equal key sets. For single signers it accepts an unchanged key, or a candidate history
 * containing the installed key whose entries up to that key end with the installed history.
 */
package com.elvozo.app.chat.ui

/**
 * A single-signer update is accepted when the key is unchanged or the candidate's rotation history
 * continues the installed one. Multi-signer identities must match as exact sets.
 */
object UpdateSigningPolicy {
    data class Identity(val current: List<String>, val history: List<String>?, val multiple: Boolean)

    fun canUpdate(installed: Identity?, candidate: Identity?): Boolean {
        if (installed == null || candidate == null || !valid(installed) || !valid(candidate)) return false
        if (installed.multiple || candidate.multiple) {
            return installed.multiple && candidate.multiple && installed.current.toSet() == candidate.current.toSet()
        }
        if (installed.current == candidate.current) return true
        /**
         * valid has already required a non-empty history for every single-signer identity.
         */
        val old = installed.history!!
        val rotated = candidate.history!!
        /**
         * Example: installed history [A,B] (current B), candidate history [A,B,C]: anchor is 1,
         * oldOverlap is [A,B] and newOverlap is subList(0,2), which is [A,B], so the update is
         * accepted.
         */
        val anchor = rotated.indexOf(installed.current.single()).takeIf { it >= 0 && it != rotated.lastIndex } ?: return false
        val oldOverlap = old.takeLast(minOf(old.size, anchor + 1))
        val newOverlap = rotated.subList(anchor + 1 - oldOverlap.size, anchor + 1)
        return oldOverlap == newOverlap
    }

    private fun valid(identity: Identity): Boolean {
        if (identity.current.isEmpty() || identity.current.any { it.isBlank() } ||
            identity.current.distinct().size != identity.current.size) return false
        return if (identity.multiple) identity.current.size > 1 && identity.history == null else {
            identity.current.size == 1 && identity.history != null && identity.history.isNotEmpty() &&
                identity.history.none { it.isBlank() } && identity.history.distinct().size == identity.history.size &&
                identity.history.last() == identity.current.single()
        }
    }
}
