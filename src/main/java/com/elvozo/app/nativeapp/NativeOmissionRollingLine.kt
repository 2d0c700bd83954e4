/*
 * A keyed rolling omission series, holding its window size and ordered points.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionRollingLine(
    val key: String,
    val window: Int,
    val points: List<NativeOmissionRollingPoint>,
)
