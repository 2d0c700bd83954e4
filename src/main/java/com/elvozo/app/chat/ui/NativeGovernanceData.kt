/*
 * Turns governance JSON from the server into typed session, capability, target, evidence, report,
 * case, appeal and page models, and builds a few outgoing request bodies. Each parser first checks
 * the exact key set with the `keys` extension, then reads fields through `NativePrivatePanelData`
 * helpers, so a wrong shape fails fast. A failed check throws `IllegalArgumentException` from
 * `require`, and a missing nested object throws `JSONException`. Nested objects go through the
 * same parsers: reports, cases and appeals call `evidence` and `target`, and `appeal` calls
 * `case`. The only shared state is the constant key sets.
 */
package com.elvozo.app.chat.ui

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NativeGovernanceData {
    /**
     * `report` passes no optional set, so every one of these keys is required and any extra field
     * rejects the report.
     */
    private val reportKeys = setOf(
        "id", "reportVersion", "status", "title", "text", "target", "ruleKey",
        "createdAt", "updatedAt", "caseStatus", "caseDecision", "evidence",
        "capabilities"
    )
    /**
     * Review mode adds `reporter`, `internalReason` and `evidence` as optional keys on top of
     * these.
     */
    private val caseKeys = setOf(
        "id", "caseVersion", "targetRevision", "status", "decision", "target",
        "ruleKey", "publicReason", "restrictedAt", "restrictionType",
        "restrictionStatus", "effectiveState", "hasOtherRestrictions",
        "requiresLogin", "appeal", "serviceRestoration", "publicEvidence",
        "capabilities"
    )
    /**
     * Review mode allows only `internalReason` beyond these keys.
     */
    private val appealKeys = setOf(
        "id", "caseId", "appealVersion", "caseVersion", "targetRevision",
        "status", "decision", "text", "publicReason", "messages", "evidence",
        "case", "serviceRestoration", "capabilities"
    )

    // Every required key must be present and no key outside required/optional is allowed.
    private fun JSONObject.keys(required: Set<String>, optional: Set<String> = emptySet()) {
        // With no arguments, `keys()` resolves to JSONObject's own member iterator, not this
        // extension. For example, with required {a, b}, the object {a, b, c} fails because c is
        // not allowed, and {a} fails because b is missing.
        val names = keys().asSequence().toSet()
        require(names.containsAll(required) && names.all { it in required || it in optional }) {
            "\u6cbb\u7406\u8d44\u6599\u5305\u542b\u7f3a\u5931\u6216\u8d8a\u6743\u5b57\u6bb5"
        }
    }

    /**
     * Zero and negative values both fail, so an id of 0 is rejected like a malformed one.
     */
    private fun JSONObject.positive(key: String): Long {
        val value = NativePrivatePanelData.number(this, key)
        require(value > 0) { "治理编号无效：$key" }
        return value
    }

    private fun JSONObject.nullableText(key: String): String? =
        NativePrivatePanelData.optionalText(this, key)

    /**
     * Only checks that each key is one of the seven names and reads as a flag. Missing names are
     * allowed and an empty object passes. Nothing is returned, so the flags stay in the raw JSON.
     */
    private fun JSONObject.capabilityMap() {
        require(
            keys().asSequence().all {
                it in setOf(
                    "canUploadEvidence", "canRemoveEvidence", "canAppeal", "canClaim",
                    "canAssign", "canDecide", "canReply"
                )
            }
        )
        keys().asSequence().forEach { NativePrivatePanelData.flag(this, it) }
    }

    /**
     * Passing `now` lets the caller fix the reference time for the expiry check.
     */
    fun session(raw: JSONObject, now: Instant = Instant.now()): NativeGovernanceSession {
        require(
            NativePrivatePanelData.text(raw, "authenticationMethod") == "existing_password" &&
                !NativePrivatePanelData.flag(raw, "smsAvailable")
        )
        val token = NativePrivatePanelData.text(raw, "appealToken")
        // `matches` needs the whole string to fit: `ha_` followed by exactly 43 URL-safe base64
        // characters, so 42 or 44 characters fail.
        require(Regex("ha_[A-Za-z0-9_-]{43}").matches(token))
        // `Instant.parse` accepts only ISO-8601 instants and throws `DateTimeParseException`
        // otherwise.
        val expiresAt = Instant.parse(NativePrivatePanelData.text(raw, "expiresAt"))
        // An expiry equal to `now` fails, because `isAfter` is strict.
        require(expiresAt.isAfter(now))
        val capabilities = raw.getJSONObject("capabilities")
        // The session is refused if it grants business reading or review.
        require(
            !NativePrivatePanelData.flag(capabilities, "canReadBusiness") &&
                !NativePrivatePanelData.flag(capabilities, "canReview")
        )
        return NativeGovernanceSession(token, expiresAt)
    }

    fun capabilities(raw: JSONObject): NativeGovernanceCapabilities {
        raw.keys(
            setOf(
                "enabled", "actor", "canReport", "canReview", "canDecide",
                "isPlatformAdmin", "canListOwnCases", "canCreateAppeal", "rules", "limits"
            )
        )
        val actor = raw.getJSONObject("actor")
        actor.keys(setOf("userId", "displayName", "restricted"))
        actor.positive("userId")
        NativePrivatePanelData.flag(actor, "restricted")
        // The rule and limit values are read only to validate them. The results are discarded, and
        // `rules` and `limits` are returned as raw JSON.
        val rules = NativePrivatePanelData.objects(raw, "rules")
        rules.forEach {
            it.keys(setOf("key", "label"))
            NativePrivatePanelData.text(it, "key"); NativePrivatePanelData.text(it, "label")
        }
        val limits = raw.getJSONObject("limits")
        limits.keys(setOf("maxSources", "maxImages", "maxImageBytes", "maxPixels", "maxPageSize"))
        listOf("maxSources", "maxImages", "maxImageBytes", "maxPixels", "maxPageSize").forEach {
            NativePrivatePanelData.number(limits, it)
        }
        return NativeGovernanceCapabilities(
            NativePrivatePanelData.flag(raw, "enabled"), NativePrivatePanelData.flag(raw, "canReport"),
            NativePrivatePanelData.flag(raw, "canReview"), NativePrivatePanelData.flag(raw, "canDecide"),
            NativePrivatePanelData.flag(raw, "isPlatformAdmin"), NativePrivatePanelData.flag(raw, "canListOwnCases"),
            NativePrivatePanelData.flag(raw, "canCreateAppeal"),
            rules, limits
        )
    }

    fun target(raw: JSONObject): NativeGovernanceTarget {
        raw.keys(setOf("type", "id", "name", "number"))
        val type = NativePrivatePanelData.text(raw, "type")
        // Any type other than `user` or `group` is rejected.
        require(type in setOf("user", "group"))
        return NativeGovernanceTarget(
            type, raw.positive("id"), NativePrivatePanelData.text(raw, "name"), raw.nullableText("number")
        )
    }

    fun evidence(raw: JSONObject): NativeGovernanceEvidence {
        raw.keys(
            setOf("id", "kind", "fileName", "mimeType", "byteSize", "sha256", "removed", "createdAt"),
            setOf("text", "public")
        )
        val kind = NativePrivatePanelData.text(raw, "kind")
        require(kind in setOf("selected_text", "private_image"))
        val sha256 = NativePrivatePanelData.text(raw, "sha256")
        // Only lowercase hex passes, so an uppercase digest fails.
        require(Regex("[0-9a-f]{64}").matches(sha256))
        // A missing `public` becomes false. So does a non-boolean value such as the string "true",
        // which is not rejected.
        val isPublic = raw.opt("public") as? Boolean ?: false
        return NativeGovernanceEvidence(
            raw.positive("id"), kind, raw.nullableText("fileName"),
            raw.nullableText("mimeType"), NativePrivatePanelData.flag(raw, "removed"),
            raw.nullableText("text"), isPublic, raw
        )
    }

    /**
     * `caseStatus` is read without the status whitelist that `status` gets.
     */
    fun report(raw: JSONObject): NativeGovernanceReport {
        raw.keys(reportKeys)
        val status = NativePrivatePanelData.text(raw, "status")
        require(status in setOf("pending", "processing", "decided"))
        val items = NativePrivatePanelData.objects(raw, "evidence").map(::evidence)
        val capabilities = raw.getJSONObject("capabilities")
        capabilities.capabilityMap()
        return NativeGovernanceReport(
            raw.positive("id"), raw.positive("reportVersion"), NativePrivatePanelData.text(raw, "title"),
            NativePrivatePanelData.text(raw, "text"), status, raw.nullableText("caseStatus"),
            target(raw.getJSONObject("target")), items, raw
        )
    }

    fun case(raw: JSONObject, review: Boolean = false): NativeGovernanceCase {
        raw.keys(caseKeys, if (review) setOf("reporter", "internalReason", "evidence") else emptySet())
        val status = NativePrivatePanelData.text(raw, "status")
        require(status in setOf("pending", "processing", "decided"))
        val public = NativePrivatePanelData.objects(raw, "publicEvidence").map(::evidence)
        // In review mode the `evidence` array may be absent and yields an empty list. Outside
        // review mode it is not even an allowed key.
        val private = if (review) NativePrivatePanelData.objectsOrEmpty(raw, "evidence").map(::evidence) else emptyList()
        val capabilities = raw.getJSONObject("capabilities")
        capabilities.capabilityMap()
        val appealObject = raw.optJSONObject("appeal")
        // `optJSONObject` gives null when `appeal` is absent or not an object. `optLong` gives 0
        // for a missing or unparsable id, so {"appeal": {"id": 0}} ends as a null appeal id.
        val appeal = appealObject?.optLong("id")?.takeIf { it > 0 }
        return NativeGovernanceCase(
            raw.positive("id"), raw.positive("caseVersion"), raw.positive("targetRevision"),
            status, raw.nullableText("decision"), raw.nullableText("publicReason"),
            raw.nullableText("restrictionStatus"), NativePrivatePanelData.text(raw, "effectiveState"),
            target(raw.getJSONObject("target")), appeal, public, private, raw
        )
    }

    /**
     * The embedded case is parsed with `review` false, so it may not carry `reporter`,
     * `internalReason` or `evidence`.
     */
    fun appeal(raw: JSONObject, review: Boolean = false): NativeGovernanceAppeal {
        raw.keys(appealKeys, if (review) setOf("internalReason") else emptySet())
        val status = NativePrivatePanelData.text(raw, "status")
        // The statuses differ from cases and reports: a decided appeal is `accepted` or
        // `rejected`.
        require(status in setOf("pending", "processing", "accepted", "rejected"))
        val messages = NativePrivatePanelData.objects(raw, "messages")
        messages.forEach {
            it.keys(setOf("id", "authorUserId", "displayName", "text", "createdAt"))
            it.positive("id"); it.positive("authorUserId")
        }
        val evidence = NativePrivatePanelData.objects(raw, "evidence").map(::evidence)
        val capabilities = raw.getJSONObject("capabilities")
        capabilities.capabilityMap()
        return NativeGovernanceAppeal(
            raw.positive("id"), raw.positive("caseId"), raw.positive("appealVersion"),
            raw.positive("caseVersion"), raw.positive("targetRevision"), status,
            NativePrivatePanelData.text(raw, "text"), raw.nullableText("publicReason"), messages, evidence,
            case(raw.getJSONObject("case")), raw
        )
    }

    fun page(raw: JSONObject): NativeGovernancePage {
        raw.keys(setOf("items", "nextBeforeId", "hasMore"))
        val hasMore = NativePrivatePanelData.flag(raw, "hasMore")
        // `nextBeforeId` must be present as a key, but it may hold JSON null.
        val next = if (raw.isNull("nextBeforeId")) null else raw.positive("nextBeforeId")
        // `hasMore` true needs a cursor. `hasMore` false with a cursor still passes.
        require(!hasMore || next != null)
        // The items are returned unparsed.
        return NativeGovernancePage(NativePrivatePanelData.objects(raw, "items"), next, hasMore)
    }

    /**
     * Returns nothing and exists only to throw on a bad summary. A failed `require` throws
     * `IllegalArgumentException` as well as the declared `JSONException`.
     */
    @Throws(JSONException::class)
    fun caseSummary(raw: JSONObject) {
        raw.keys(
            setOf(
                "id", "caseVersion", "status", "target", "ruleKey",
                "title", "claimed", "claimedByMe", "createdAt"
            )
        )
        raw.positive("id"); raw.positive("caseVersion")
        target(raw.getJSONObject("target"))
        NativePrivatePanelData.flag(raw, "claimed"); NativePrivatePanelData.flag(raw, "claimedByMe")
    }

    /**
     * Like `caseSummary`, it validates and returns nothing.
     */
    @Throws(JSONException::class)
    fun appealSummary(raw: JSONObject) {
        raw.keys(
            setOf(
                "id", "caseId", "appealVersion", "status", "target",
                "ruleKey", "createdAt"
            )
        )
        raw.positive("id"); raw.positive("caseId"); raw.positive("appealVersion")
        target(raw.getJSONObject("target"))
    }

    /**
     * `put` changes `base` in place and returns that same object, so the caller's JSON gains
     * `operationId`.
     */
    fun operation(
        base: JSONObject, book: NativeTaskOperationBook, key: String,
        target: Long, version: Long
    ): JSONObject = base.put("operationId", book.id(key, target, version, base))

    /**
     * The version is stored under a key the caller chooses. For example, `versionKey`
     * "reportVersion" with version 3 produces {"reportVersion":3,"imageData":…,"fileName":…}.
     */
    fun image(versionKey: String, version: Long, data: String, fileName: String): JSONObject =
        JSONObject()
            .put(versionKey, version)
            .put("imageData", data)
            .put("fileName", fileName)

    /**
     * Each call returns a new empty array.
     */
    fun sources() = JSONArray()
}
