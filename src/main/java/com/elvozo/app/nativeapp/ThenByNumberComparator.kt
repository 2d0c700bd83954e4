/*
 * Wraps an option comparator and breaks its ties by comparing each option's n.
 */
package com.elvozo.app.nativeapp

internal class ThenByNumberComparator(
    private val previous: Comparator<NativeRotationMatrixOption>,
) : Comparator<NativeRotationMatrixOption> {
    override fun compare(left: NativeRotationMatrixOption, right: NativeRotationMatrixOption): Int {
        val prior = previous.compare(left, right)
        // Example: when previous returns 0 and n is 3 versus 5, the result is negative, so left
        // sorts first.
        return if (prior != 0) prior else compareValues(left.n, right.n)
    }
}
