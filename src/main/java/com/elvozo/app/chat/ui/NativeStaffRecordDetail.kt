/*
 * Holds one message's identifiers, timestamp, coverage and version list; actions stay raw
 * JSONObject values that readers must parse themselves.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeStaffRecordDetail(
    val messageId: Long,
    val storeId: Long,
    val conversationId: Long,
    val senderUserId: Long,
    val version: Long,
    val createdAt: String,
    val originalCoverage: String,
    val versions: List<NativeStaffRecordVersion>,
    val actions: List<JSONObject>
)
