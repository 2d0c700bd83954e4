/*
 * Immutable data holder for one graphic: five strings and two Int values.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialGraphic(
  val id: String,
  val category: String,
  val title: String,
  val subtitle: String,
  val mark: String,
  val accent: Int,
  val background: Int
)
