/*
 * Immutable row describing a recent project with a numeric version.
 */
package com.elvozo.app.nativeapp

internal data class NativeMarketingRecentProject(
    val id: String,
    val title: String,
    val state: String,
    val version: Long,
    val updatedAt: String,
)
