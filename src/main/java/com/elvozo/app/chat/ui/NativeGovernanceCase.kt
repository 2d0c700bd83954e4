/*
 * Holds one governance case with its target, decision, restriction state, public and full evidence
 * lists, optional appeal id and raw JSON.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeGovernanceCase(
    val id: Long,
    val version: Long,
    val targetRevision: Long,
    val status: String,
    val decision: String?,
    val publicReason: String?,
    val restrictionStatus: String?,
    val effectiveState: String,
    val target: NativeGovernanceTarget,
    val appealId: Long?,
    val publicEvidence: List<NativeGovernanceEvidence>,
    val evidence: List<NativeGovernanceEvidence>,
    val raw: JSONObject
) {
    /**
     * Only a Boolean true passes, and a missing capabilities object throws JSONException.
     */
    fun can(key: String): Boolean = raw.getJSONObject("capabilities").opt(key) == true
}
