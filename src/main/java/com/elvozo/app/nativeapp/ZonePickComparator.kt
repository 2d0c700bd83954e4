package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.NativeRotationMatrixActivity.ZoneUi

/**
 * Returns 0 within a bucket, so wrapping it in a ThenBy comparator orders the ties.
 */
internal class ZonePickComparator(
    private val zoneUi: ZoneUi,
) : Comparator<NativeRotationMatrixOption> {
    override fun compare(left: NativeRotationMatrixOption, right: NativeRotationMatrixOption): Int {
        val selected = zoneUi.zone.pick
        // Options whose n, zj and bj all equal the zone's pick sort first
        fun bucket(option: NativeRotationMatrixOption): Int {
            return if (option.n == selected && option.zj == selected && option.bj == selected) 0 else 1
        }
        return compareValues(bucket(left), bucket(right))
    }
}
