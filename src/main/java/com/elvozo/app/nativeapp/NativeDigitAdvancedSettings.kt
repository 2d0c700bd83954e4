/*
 * Groups three integer sets, empty by default, that calculate forwards to filtering.
 */
package com.elvozo.app.nativeapp

data class NativeDigitAdvancedSettings(
  val positions: Set<Int> = emptySet(),
  val values: Set<Int> = emptySet(),
  val frequencies: Set<Int> = emptySet(),
)
