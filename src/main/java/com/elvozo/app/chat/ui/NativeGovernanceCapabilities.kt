/*
 * Groups governance flags for enabling, reporting, reviewing, deciding and appeals, with rules and
 * limits kept as raw JSON objects.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeGovernanceCapabilities(
    val enabled: Boolean,
    val canReport: Boolean,
    val canReview: Boolean,
    val canDecide: Boolean,
    val platformAdmin: Boolean,
    val canListOwnCases: Boolean,
    val canCreateAppeal: Boolean,
    val rules: List<JSONObject>,
    val limits: JSONObject
)
