/*
 * Describes one numbered range of a game and how many numbers may be picked from it.
 */
package com.elvozo.app.nativeapp

data class NativeCombinationRegion(
  val key: String,
  val label: String,
  val start: Int,
  val end: Int,
  val defaultPick: Int,
  val minPick: Int = defaultPick,
  val maxPick: Int = defaultPick,
  val supportsDan: Boolean = false
)
