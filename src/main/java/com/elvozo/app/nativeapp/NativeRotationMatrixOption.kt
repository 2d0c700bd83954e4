/*
 * Immutable option value whose label is rebuilt on every read from n, zj, bj and countText
 * formatted by NativeRotationMatrixData.formatCount.
 */
package com.elvozo.app.nativeapp

data class NativeRotationMatrixOption(
    val n: Int,
    val zj: Int,
    val bj: Int,
    val countText: String,
    val full: Boolean,
) {
    val label: String get() = "选$n · 中${zj}保${bj} · ${NativeRotationMatrixData.formatCount(countText)}注"
}
