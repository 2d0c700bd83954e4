/*
 * Orders options whose n, zj and bj all equal the zone's pick before all others, and treats every
 * other pair as equal.
 */
package com.elvozo.app.nativeapp

private class ZoneOptionComparator(private val ui: NativeRotationMatrixActivity.ZoneUi) : Comparator<NativeRotationMatrixOption> {
    /**
     * With pick 5, (5,5,5) maps to 0 and (6,5,5) maps to 1, so the first sorts earlier.
     */
    override fun compare(a: NativeRotationMatrixOption, b: NativeRotationMatrixOption): Int =
        compareValues(
            if (a.n == ui.zone.pick && a.zj == ui.zone.pick && a.bj == ui.zone.pick) 0 else 1,
            if (b.n == ui.zone.pick && b.zj == ui.zone.pick && b.bj == ui.zone.pick) 0 else 1,
        )
}
