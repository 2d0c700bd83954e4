/*
 * Holds three strings describing one condition that calculate applies when filtering.
 */
package com.elvozo.app.nativeapp

data class NativeDigitCondition(
  val form: String,
  val series: String,
  val label: String,
)
