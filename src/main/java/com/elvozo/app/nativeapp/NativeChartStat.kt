package com.elvozo.app.nativeapp

/** 单个号码的出现次数与遗漏统计。 */
data class NativeChartStat(
  val number: Int,
  val frequency: Int,
  val currentOmission: Int,
  val maximumOmission: Int
)
