/*
 * Holds one period's values in a multi-period series; isHit, hasSignal and hasDisappearing default
 * to false.
 */
package com.elvozo.app.nativeapp

data class NativeMultiPeriodPoint(
  val period: String,
  val startPeriod: String,
  val hitPeriods: Int,
  val actualProbability: Double,
  val deviation: Double,
  val consecutiveMisses: Int,
  val missAlert: Boolean,
  val isHit: Boolean = false,
  val hasSignal: Boolean = false,
  val hasDisappearing: Boolean = false,
)
