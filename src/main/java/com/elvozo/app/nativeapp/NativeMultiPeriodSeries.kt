/*
 * Groups per-period points for one selected number and zone with window sizes, hit probability and
 * miss-alert threshold; push defaults to false.
 */
package com.elvozo.app.nativeapp

data class NativeMultiPeriodSeries(
  val game: String,
  val zone: NativeOmissionZone,
  val selectedNumber: Int,
  val sourceWindow: Int,
  val rollingWindow: Int,
  val hitProbability: Double,
  val theoreticalHits: Int,
  val missAlertThreshold: Int,
  val points: List<NativeMultiPeriodPoint>,
  val push: Boolean = false,
)
