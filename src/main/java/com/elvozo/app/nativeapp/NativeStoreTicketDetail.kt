/*
 * Groups a ticket JSON object with its lists of source, event and proof objects.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeStoreTicketDetail(
    val ticket: JSONObject,
    val sources: List<JSONObject>,
    val events: List<JSONObject>,
    val proofs: List<JSONObject>
)
