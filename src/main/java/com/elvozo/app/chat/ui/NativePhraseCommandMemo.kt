/*
 * Adds an operationId to phrase commands that stays the same while the same command is sent again.
 * command copies the payload and drops any incoming operationId. It then builds a fingerprint from
 * the target and a key-sorted serialization, and only a changed fingerprint gets a fresh id. Only
 * the last fingerprint and id are kept, so switching between two commands gets a new id every
 * time.
 */
package com.elvozo.app.chat.ui

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal class NativePhraseCommandMemo(
    private val newOperation: () -> String = { UUID.randomUUID().toString() }
) {
    private var fingerprint: String? = null
    private var operation: String? = null

    fun command(target: String, payload: JSONObject): JSONObject {
        require(target.isNotBlank())
        val command = JSONObject(payload.toString()).apply { remove("operationId") }
        // The same operation id is reused while the target and payload stay unchanged.
        val next = target + ":" + canonical(command)
        if (next != fingerprint) {
            val created = newOperation()
            // A supplier value that is not a UUID throws IllegalArgumentException here, before the
            // stored fingerprint or id changes.
            UUID.fromString(created)
            fingerprint = next
            operation = created
        }
        return command.put("operationId", checkNotNull(operation))
    }

    // Serializes JSON with sorted object keys so equal payloads produce equal strings.
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            JSONObject.quote(it) + ":" + canonical(value.get(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        null, JSONObject.NULL -> "null"
        else -> value.toString()
    }
}
