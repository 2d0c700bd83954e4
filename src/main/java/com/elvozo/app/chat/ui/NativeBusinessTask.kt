/*
 * Immutable record of one business task that combines scalar fields with nested capability,
 * reminder, proof and resolution types, and keeps handoff, sources and events as raw JSON objects.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

/**
 * Nullable fields mark optional links and values, and the deadline is held both as a string and as
 * milliseconds, with nothing here tying the two together.
 */
internal data class NativeBusinessTask(
    val id: Long,
    val version: Long,
    val storeId: Long?,
    val conversationId: Long?,
    val sourceMessageId: Long?,
    val summary: String,
    val status: String,
    val kind: String,
    val assignedTo: Long?,
    val confirmationKind: String,
    val confirmationRevision: Long,
    val currentProofId: Long?,
    val currentResolutionId: Long?,
    val capabilities: NativeTaskCapabilities,
    val reminder: NativeTaskReminder?,
    val proofs: List<NativeTaskProof>,
    val resolutions: List<NativeTaskResolution>,
    val handoff: JSONObject?,
    val sources: List<JSONObject>,
    val events: List<JSONObject>,
    val deadlineAt: String?,
    val deadlineAtMs: Long?,
)
