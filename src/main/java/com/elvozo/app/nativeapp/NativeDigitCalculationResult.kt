/*
 * Carries the game name, its digit count and the generated number strings.
 */
package com.elvozo.app.nativeapp

data class NativeDigitCalculationResult(
  val game: String,
  val star: Int,
  val numbers: List<String>,
) {
  val count: Int get() = numbers.size
}
