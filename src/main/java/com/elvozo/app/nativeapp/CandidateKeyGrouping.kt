/*
 * Feeds each source character to Grouping with the character itself as its key.
 */
package com.elvozo.app.nativeapp

// Groups the characters of a sequence by the character itself.
class CandidateKeyGrouping(
    private val source: CharSequence,
) : Grouping<Char, Char> {
    override fun sourceIterator(): Iterator<Char> = source.iterator()

    override fun keyOf(element: Char): Char = element
}
