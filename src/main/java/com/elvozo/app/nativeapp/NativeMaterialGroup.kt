/*
 * Holds a group's key and label with its category and tool string lists.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialGroup(
  val key: String,
  val label: String,
  val categories: List<String>,
  val tools: List<String>,
)
