/*
 * Parses the JSON commands that set or clear the signed-in identity, and turns auth store
 * snapshots and write results back into JSON. Every check fails the same way, by throwing
 * IllegalArgumentException("INVALID_COMMAND"). setCommand and clearCommand both require an exact
 * key set and bounded integers through the shared helpers. snapshot feeds result, and invalid
 * wraps the store's current snapshot in a rejected result.
 */
package com.elvozo.app.chat.bridge

import com.elvozo.app.chat.net.AuthStore
import org.json.JSONObject

internal object NativeAuthBridgeData {
    data class SetCommand(
        val token: String,
        val userId: Long,
        val userName: String?,
        val expectedRevision: Long
    )

    /**
     * Largest integer a double holds exactly (2^53 - 1), so integers above it are rejected.
     */
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

    /**
     * The key set must match exactly, so a missing key or any extra key fails the whole command.
     */
    private fun keys(obj: JSONObject, expected: Set<String>) {
        if (obj.keys().asSequence().toSet() != expected) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
    }

    /**
     * Only Int or Long values pass: 5.0 or "5" is rejected even though it is whole. With min 1, a
     * userId of 0 fails while 1 passes.
     */
    private fun integer(obj: JSONObject, key: String, min: Long): Long {
        val value = obj.get(key)
        if (value !is Int && value !is Long) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        val number = (value as Number).toLong()
        if (number !in min..MAX_SAFE_INTEGER) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        return number
    }

    fun setCommand(raw: String): SetCommand {
        // The raw length is capped before any JSON parsing is attempted.
        if (raw.length > 20_000) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        val obj = JSONObject(raw)
        keys(obj, setOf("token", "userId", "userName", "expectedRevision"))
        val token = obj.get("token")
        val userName = obj.get("userName")
        if (token !is String || token.isBlank() || token.length > 16_384) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        // userName must be present but may be an explicit JSON null, which becomes a Kotlin null.
        if (userName != JSONObject.NULL && userName !is String) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        if (userName != JSONObject.NULL && (userName as String).length > 500) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        return SetCommand(
            token = token,
            userId = integer(obj, "userId", 1),
            userName = if (userName == JSONObject.NULL) null else userName as String,
            expectedRevision = integer(obj, "expectedRevision", 0)
        )
    }

    /**
     * Returns only the expectedRevision, which must be 0 or more; any other key makes the command
     * invalid.
     */
    fun clearCommand(raw: String): Long {
        if (raw.length > 500) {
            throw IllegalArgumentException("INVALID_COMMAND")
        }
        val obj = JSONObject(raw)
        keys(obj, setOf("expectedRevision"))
        return integer(obj, "expectedRevision", 0)
    }

    /**
     * A null token is written as JSON null, but a null userName is written as an empty string.
     */
    fun snapshot(current: AuthStore.Snapshot): JSONObject = JSONObject()
        .put("protocolVersion", 3)
        .put("token", current.token ?: JSONObject.NULL)
        .put("userId", current.userId)
        .put("userName", current.userName ?: "")
        .put("identityRevision", current.identityRevision)
        .put("lotteryVersion", current.lotteryVersion)

    /**
     * identityRevision appears both at the top level and inside the nested auth object, and both
     * are taken from result.auth.
     */
    fun result(result: AuthStore.WriteResult): String = JSONObject()
        .put("accepted", result.accepted)
        .put("reason", result.reason)
        .put("identityRevision", result.auth.identityRevision)
        .put("auth", snapshot(result.auth))
        .toString()

    fun invalid(): String = result(
        AuthStore.WriteResult(false, "INVALID_COMMAND", AuthStore.snapshot())
    )
}
