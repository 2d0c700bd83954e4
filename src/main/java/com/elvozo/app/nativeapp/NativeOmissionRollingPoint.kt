/*
 * Holds one value with its event index, source index and sample size, compared by content.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionRollingPoint(val eventIndex: Int, val sourceIndex: Int, val value: Double, val sampleSize: Int)
