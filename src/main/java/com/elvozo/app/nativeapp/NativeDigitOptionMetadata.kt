/*
 * Lists positions, values and frequencies, plus a flag for whether a value is required.
 */
package com.elvozo.app.nativeapp

data class NativeDigitOptionMetadata(
  val positions: List<Int>,
  val values: List<Int>,
  val frequencies: List<Int>,
  val requiresValue: Boolean,
)
