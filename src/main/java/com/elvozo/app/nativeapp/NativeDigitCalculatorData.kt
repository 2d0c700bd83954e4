/*
 * Builds every digit string for a supported game by taking one digit from each position's pool. It
 * then passes the list to NativeDigitConditionData.filter together with the conditions and
 * advanced settings. A null pool means all ten digits. Pools are sorted, so the recursive visit
 * emits strings in ascending order.
 */
package com.elvozo.app.nativeapp

import java.util.SortedSet

object NativeDigitCalculatorData {
  private val supportedStars = mapOf("fc3d" to 3, "pl3" to 3, "pl5" to 5)
  private val allDigits = (0..9).toSet()

  fun calculate(
    game: String,
    allowedByPosition: List<Set<Int>?>,
    conditions: List<NativeDigitCondition> = emptyList(),
    advanced: NativeDigitAdvancedSettings = NativeDigitAdvancedSettings(),
  ): NativeDigitCalculationResult {
    val expectedStar = supportedStars[game]
      ?: throw IllegalArgumentException("unsupported digit calculator: $game")
    // The pool count must equal the game's digit count, for example five pools for pl5.
    require(allowedByPosition.size == expectedStar) { "expected $expectedStar position pools" }

    val axes = allowedByPosition.map { selected ->
      val axis = (selected ?: allDigits).toSortedSet()
      require(axis.all { it in 0..9 }) { "digit must be between 0 and 9" }
      axis
    }
    val output = mutableListOf<String>()
    val stack = IntArray(expectedStar)
    // An empty pool yields no combinations, so the filter receives an empty list. For example,
    // pools {1,2}, {0} and {5,7} give 105, 107, 205 and 207.
    if (axes.none { it.isEmpty() }) visit(expectedStar, output, stack, axes, 0)
    return NativeDigitCalculationResult(
      game,
      expectedStar,
      NativeDigitConditionData.filter(output, conditions, advanced),
    )
  }

  // Appends every combination of one digit per position, in ascending order.
  private fun visit(
    size: Int,
    out: MutableList<String>,
    picked: IntArray,
    pools: List<SortedSet<Int>>,
    index: Int,
  ) {
    if (index == size) {
      out += picked.joinToString("")
      return
    }
    for (digit in pools[index]) {
      picked[index] = digit
      visit(size, out, picked, pools, index + 1)
    }
  }
}
