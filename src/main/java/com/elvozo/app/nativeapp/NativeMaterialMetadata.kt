/*
 * Value type bundling resource and thumbnail URIs, tool names, and rights and privacy labels.
 */
package com.elvozo.app.nativeapp

data class NativeMaterialMetadata(
  val resourceUri: String,
  val thumbnailUri: String,
  val tools: List<String>,
  val rightsLabel: String,
  val privacyLabel: String,
)
