/*
 * Holds a parsed governance report with its target and evidence, keeping the raw JSON for
 * capability checks.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeGovernanceReport(
    val id: Long,
    val version: Long,
    val title: String,
    val text: String,
    val status: String,
    val caseStatus: String?,
    val target: NativeGovernanceTarget,
    val evidence: List<NativeGovernanceEvidence>,
    val raw: JSONObject
) {
    /**
     * Gives true only when capabilities holds a JSON boolean true under key; a string "true" or a
     * missing key gives false, and a missing capabilities object throws JSONException.
     */
    fun can(key: String): Boolean = raw.getJSONObject("capabilities").opt(key) == true
}
