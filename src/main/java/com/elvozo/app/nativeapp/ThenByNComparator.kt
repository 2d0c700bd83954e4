/*
 * Wraps a comparator and breaks its ties by ascending n, so wrappers can be chained.
 */
package com.elvozo.app.nativeapp

private class ThenByNComparator(
    private val comparator: Comparator<NativeRotationMatrixOption>,
) : Comparator<NativeRotationMatrixOption> {
    override fun compare(a: NativeRotationMatrixOption, b: NativeRotationMatrixOption): Int {
        val result = comparator.compare(a, b)
        // Only a zero result falls through; e.g. n 3 sorts before n 7.
        return if (result != 0) result else compareValues(a.n, b.n)
    }
}
