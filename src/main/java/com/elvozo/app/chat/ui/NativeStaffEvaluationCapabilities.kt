/*
 * Answers capability checks from a raw JSON object of flags.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeStaffEvaluationCapabilities(private val raw: JSONObject) {
    /**
     * Only a boolean true counts; a missing key or the string "true" gives false.
     */
    fun can(key: String): Boolean = raw.opt(key) == true
}
