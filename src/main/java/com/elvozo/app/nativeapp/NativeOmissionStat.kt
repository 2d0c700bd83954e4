/*
 * Bundles a number with its current, maximum and average figures as one immutable value.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionStat(val number: Int, val current: Int, val maximum: Int, val average: Double)
