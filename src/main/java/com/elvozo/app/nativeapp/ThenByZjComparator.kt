/*
 * Wraps a comparator and breaks its ties by ascending zj, so wrappers can be chained.
 */
package com.elvozo.app.nativeapp

internal class ThenByZjComparator(
    private val comparator: Comparator<NativeRotationMatrixOption>,
) : Comparator<NativeRotationMatrixOption> {
    override fun compare(a: NativeRotationMatrixOption, b: NativeRotationMatrixOption): Int {
        val result = comparator.compare(a, b)
        // Only a zero result falls through; e.g. zj 2 sorts before zj 4.
        return if (result != 0) result else compareValues(a.zj, b.zj)
    }
}
