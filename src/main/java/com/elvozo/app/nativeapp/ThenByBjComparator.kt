/*
 * Wraps a comparator and breaks its ties by ascending bj, so wrappers can be chained.
 */
package com.elvozo.app.nativeapp

internal class ThenByBjComparator(
    private val comparator: Comparator<NativeRotationMatrixOption>,
) : Comparator<NativeRotationMatrixOption> {
    override fun compare(a: NativeRotationMatrixOption, b: NativeRotationMatrixOption): Int {
        val result = comparator.compare(a, b)
        // Only a zero result falls through; e.g. bj 1 sorts before bj 6.
        return if (result != 0) result else compareValues(a.bj, b.bj)
    }
}
