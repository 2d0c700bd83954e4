package com.elvozo.app.nativeapp

/**
 * updatedAt is a plain String; this class never parses or validates it.
 */
data class NativeCustomResearchScenario(
    val id: Long,
    val name: String,
    val conditionsText: String,
    val notes: String,
    val updatedAt: String,
)
