/*
 * Holds one governance appeal with its case, evidence, messages and raw JSON.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeGovernanceAppeal(
    val id: Long,
    val caseId: Long,
    val version: Long,
    val caseVersion: Long,
    val targetRevision: Long,
    val status: String,
    val text: String,
    val publicReason: String?,
    val messages: List<JSONObject>,
    val evidence: List<NativeGovernanceEvidence>,
    val case: NativeGovernanceCase,
    val raw: JSONObject
) {
    /**
     * Only a Boolean true counts, so a missing key or a non-Boolean value gives false, and a
     * missing capabilities object throws JSONException.
     */
    fun can(key: String): Boolean = raw.getJSONObject("capabilities").opt(key) == true
}
