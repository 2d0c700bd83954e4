/*
 * Converts customer-insight JSON into NativeCustomerInsights after checking that the store and
 * customer ids match what the caller expects. It also builds request bodies that carry the known
 * revision plus only the changed fields. The last helper detects a fixed mention prefix in message
 * text.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ui.NativePrivatePanelData.flag
import com.elvozo.app.chat.ui.NativePrivatePanelData.number
import com.elvozo.app.chat.ui.NativePrivatePanelData.objects
import com.elvozo.app.chat.ui.NativePrivatePanelData.optionalText
import com.elvozo.app.chat.ui.NativePrivatePanelData.strings
import com.elvozo.app.chat.ui.NativePrivatePanelData.text
import org.json.JSONArray
import org.json.JSONObject

internal object NativeCustomerInsightsData {
    /**
     * Only these keys are accepted as observation kinds, and observations() rejects any other
     * kind.
     */
    val kinds = mapOf(
        "explicit_preference" to "明确表达的偏好",
        "observed_communication" to "可观察的交流习惯",
    )

    fun parse(
        root: JSONObject,
        expectedStoreId: Long,
        expectedCustomerId: Long? = null,
    ): NativeCustomerInsights {
        val storeId = number(root, "storeId")
        val customerId = number(root, "customerId")
        // storeId must be positive and equal expectedStoreId, and customerId must be positive.
        // customerId must also equal expectedCustomerId when that is given: storeId 5, expected 5,
        // expectedCustomerId null passes for any positive customer.
        require(storeId > 0 && storeId == expectedStoreId && customerId > 0 && (expectedCustomerId == null || customerId == expectedCustomerId)) { "客户摘要归属不匹配" }
        val manual = root.getJSONObject("manual")
        val capabilities = root.getJSONObject("capabilities")
        val finance = root.getJSONObject("financial")
        // When available is false, every financial field is null. confirmedAmount keeps the raw
        // value's string form, so a JSON number 12.5 becomes "12.5".
        val financial = if (flag(finance, "available")) {
            NativeInsightFinancial(true, number(finance, "confirmedOrderCount"), finance.get("confirmedAmount").toString(), optionalText(finance, "from"), optionalText(finance, "to"))
        } else {
            NativeInsightFinancial(false, null, null, null, null)
        }
        return NativeCustomerInsights(
            storeId,
            customerId,
            number(root, "revision"),
            flag(root, "learningEnabled"),
            text(manual, "notes"),
            strings(manual, "tags"),
            observations(root, "acceptedObservations"),
            observations(root, "suggestions"),
            objects(root, "versions").map {
                // A JSON null actorId becomes null instead of being read as a number.
                NativeInsightVersion(number(it, "revision"), text(it, "action"), if (it.isNull("actorId")) null else number(it, "actorId"), optionalText(it, "createdAt"))
            },
            flag(capabilities, "edit"),
            flag(capabilities, "learning"),
            flag(capabilities, "refresh"),
            financial,
        )
    }

    private fun observations(root: JSONObject, key: String): List<NativeCustomerObservation> =
        objects(root, key).map {
            // A kind outside kinds throws IllegalArgumentException, so one unknown observation
            // fails the whole parse.
            require(kinds[text(it, "kind")] != null) { "摘要观察类型不可用" }
            val source = it.getJSONObject("source")
            NativeCustomerObservation(
                text(it, "key"),
                text(it, "kind"),
                text(it, "value"),
                NativeInsightSource(number(source, "conversationId"), number(source, "messageId"), optionalText(source, "createdAt"), optionalText(source, "editedAt")),
                optionalText(it, "observedAt"),
            )
        }

    fun manualBody(revision: Long, notes: String, tags: String, initialNotes: String? = null, initialTags: List<String>? = null): JSONObject {
        // Splits on ASCII comma, full-width comma or newline, then trims and drops blanks: "a,
        // b，\nc,," gives [a, b, c].
        val nextTags = tags.split(Regex("[,，\\n]")).map(String::trim).filter(String::isNotBlank)
        // expectedRevision is always sent, while notes and tags are added only when they differ
        // from the initial values. A null initial therefore always includes that field.
        return JSONObject().put("expectedRevision", revision).apply {
            if (notes != initialNotes) put("notes", notes)
            if (nextTags != initialTags) put("tags", JSONArray(nextTags))
        }
    }

    /**
     * Follows the same rule as manualBody: value is sent only when it differs from initial.
     */
    fun acceptBody(revision: Long, value: String, initial: String): JSONObject =
        JSONObject().put("expectedRevision", revision).apply { if (value != initial) put("value", value) }

    /**
     * Returns true when the trimmed text starts with the fixed mention token followed by
     * whitespace, an ideographic space or the end of the text.
     */
    fun privateCommand(text: String): Boolean =
        Regex("^@内部助手(?:\\s|　|$)").containsMatchIn(text.trim())
}
