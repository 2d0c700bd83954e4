/*
 * Holds one evidence item of a governance report, with its parsed fields and the source JSON kept
 * in raw.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeGovernanceEvidence(val id: Long, val kind: String, val fileName: String?, val mimeType: String?, val removed: Boolean, val text: String?, val `public`: Boolean, val raw: JSONObject)
