/*
 * Holds a game's key, display name and ordered number regions used for combination picking.
 */
package com.elvozo.app.nativeapp

data class NativeCombinationGame(
  val key: String,
  val name: String,
  val regions: List<NativeCombinationRegion>
)
