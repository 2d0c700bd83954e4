package com.elvozo.app.nativeapp

/** 理论周期、当前遗漏，以及 100/200/400 期和全部历史内的最大遗漏。 */
data class NativeChartSummary(
  val theoreticalCycle: Double,
  val currentOmission: Int,
  val maximum100: Int,
  val maximum200: Int,
  val maximum400: Int,
  val maximumHistory: Int
)
