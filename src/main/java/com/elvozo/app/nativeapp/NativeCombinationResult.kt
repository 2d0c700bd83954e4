/*
 * Bundles a game with its number pools, pick counts and total count, plus conditions, dans, kills
 * and shape filters that default to empty.
 */
package com.elvozo.app.nativeapp

data class NativeCombinationResult(
  val game: NativeCombinationGame,
  val pools: List<List<Int>>,
  val picks: List<Int>,
  val totalCount: Long,
  val conditions: List<NativeCombinationCondition> = emptyList(),
  val dans: List<Set<Int>> = emptyList(),
  val kills: List<Set<Int>> = emptyList(),
  val kl8Filters: NativeKl8ShapeFilters = NativeKl8ShapeFilters()
)
