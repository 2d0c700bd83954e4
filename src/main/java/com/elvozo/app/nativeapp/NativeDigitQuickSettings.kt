/*
 * Holds three integer sets, empty by default, and two flags that default to true.
 */
package com.elvozo.app.nativeapp

data class NativeDigitQuickSettings(
  val positions: Set<Int> = emptySet(),
  val values: Set<Int> = emptySet(),
  val frequencies: Set<Int> = emptySet(),
  val multipleValues: Boolean = true,
  val multipleFrequencies: Boolean = true
)
