/*
 * Checks server JSON for the help and appeal flow, and builds the request bodies sent back.
 * capabilities turns a permission payload into NativeHelpCapabilities. session accepts an appeal
 * login only under fixed conditions and then reads capabilities in restricted mode. request and
 * page read rows and cursors. create checks a draft against those capabilities before building its
 * body. Any failed check throws rather than returning a partial value.
 */
package com.elvozo.app.chat.ui

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object NativeHelpData {
    /**
     * Status codes with display labels; request accepts only a status that is a key here.
     */
    val statuses = linkedMapOf(
        "pending" to "待受理",
        "processing" to "人工处理中",
        "waiting_requester" to "待本人补充",
        "resolved" to "帮助已处理",
        "rejected" to "已拒绝",
        "withdrawn" to "本人已撤回",
    )

    /**
     * Audience keys with display labels; capabilities rejects any allowed audience that is not a
     * key here.
     */
    val audiences = linkedMapOf(
        "customer_help" to "帮助中心",
        "store_support" to "店主平台支持",
        "store_appeal" to "门店资格申诉",
        "account_appeal" to "账号申诉",
    )

    /**
     * recalled must be exactly the boolean false, so a message without that field is rejected,
     * while a missing is_bot still passes.
     */
    fun selectableSource(raw: JSONObject, cid: Long): Boolean =
        raw.optLong("id") > 0 && raw.optLong("conversation_id") == cid &&
            raw.optString("message_type") == "text" && raw.opt("recalled") == false &&
            raw.optString("content").isNotBlank() &&
            raw.optString("sender_type") !in setOf("bot", "ai", "system") &&
            raw.opt("is_bot") != true &&
            raw.optJSONObject("attachment_metadata")?.opt("origin") !in setOf(
                "group_bot", "ai_assistant", "store_availability",
            )

    fun capabilities(raw: JSONObject, restricted: Boolean = false): NativeHelpCapabilities {
        val scopes = NativePrivatePanelData.strings(raw, "allowedAudiences")
        // Restricted mode also limits audiences to the two appeal keys.
        require(scopes.all { it in audiences })
        if (restricted) require(scopes.all { it in setOf("account_appeal", "store_appeal") })
        // Restricted payloads hold their flags under capabilities and use the appeal flag names;
        // normal payloads hold them at the top level.
        val nested = if (restricted) raw.optJSONObject("capabilities") else raw
        // A create permission with no audience is rejected, so a true create flag implies at least
        // one audience.
        require(scopes.isNotEmpty() || nested?.opt(
            if (restricted) "canCreateAppeal" else "canCreate",
        ) != true)
        // A flag counts only when its JSON value is the boolean true; restricted mode never grants
        // review and uses a fixed label.
        return NativeHelpCapabilities(
            entryLabel = if (restricted) "账号申诉" else NativePrivatePanelData.text(raw, "entryLabel"),
            canCreate = nested?.opt(if (restricted) "canCreateAppeal" else "canCreate") == true,
            canList = nested?.opt(if (restricted) "canListOwnAppeals" else "canListOwn") == true,
            canReview = !restricted && nested?.opt("canReview") == true,
            audiences = scopes,
            categories = NativePrivatePanelData.objects(raw, "categories"),
            stores = NativePrivatePanelData.objects(raw, "stores"),
            limits = checkNotNull(raw.optJSONObject("limits")),
        )
    }

    /**
     * expiresAt must be strictly after now, so an expiry equal to now fails.
     */
    fun session(raw: JSONObject, now: Instant = Instant.now()): NativeAppealSession {
        require(NativePrivatePanelData.text(raw, "authenticationMethod") == "existing_password")
        require(raw.opt("smsAvailable") == false)
        val token = NativePrivatePanelData.text(raw, "appealToken")
        require(token.isNotBlank())
        val expires = Instant.parse(NativePrivatePanelData.text(raw, "expiresAt"))
        require(expires.isAfter(now))
        val nested = checkNotNull(raw.optJSONObject("capabilities"))
        // Both flags must be explicitly false; a missing flag fails the check.
        require(nested.opt("canReadBusiness") == false)
        require(nested.opt("canReview") == false)
        return NativeAppealSession(token, expires, capabilities(raw, restricted = true))
    }

    fun request(raw: JSONObject): NativeHelpRequest {
        // Accepts either a wrapper holding a request object or the row itself.
        val row = raw.optJSONObject("request") ?: raw
        val id = NativePrivatePanelData.number(row, "id")
        val version = NativePrivatePanelData.number(row, "version")
        require(id > 0 && version > 0)
        val status = NativePrivatePanelData.text(row, "status")
        require(status in statuses)
        return NativeHelpRequest(
            id = id, version = version,
            title = NativePrivatePanelData.text(row, "title"),
            status = status,
            text = NativePrivatePanelData.optionalText(row, "text").orEmpty(),
            audience = NativePrivatePanelData.text(row, "audience"),
            category = NativePrivatePanelData.text(row, "category"),
            raw = row,
        )
    }

    fun page(raw: JSONObject): NativeHelpPage {
        val cursor = NativePrivatePanelData.optionalText(raw, "nextCursor")
        val hasMore = NativePrivatePanelData.flag(raw, "hasMore")
        // hasMore true needs a non-blank cursor; with hasMore false the cursor may be null.
        require(!hasMore || cursor?.isNotBlank() == true)
        return NativeHelpPage(NativePrivatePanelData.objects(raw, "items"), hasMore, cursor)
    }

    // The operation id is validated as a UUID but sent exactly as given.
    fun write(row: NativeHelpRequest, operationId: String) = JSONObject()
        .put("expectedVersion", row.version)
        .also { UUID.fromString(operationId) }
        .put("operationId", operationId)

    fun create(
        cap: NativeHelpCapabilities,
        audience: String,
        category: String,
        title: String,
        text: String,
        operationId: String,
        storeId: Long?,
        conversationId: Long?,
        sources: List<Long>,
        consent: Boolean,
        restricted: Boolean = false,
    ): JSONObject {
        require(cap.canCreate && audience in cap.audiences)
        // A category without an audiences list accepts every audience.
        require(cap.categories.any {
            it.optString("key") == category &&
                (!it.has("audiences") ||
                    audience in NativePrivatePanelData.strings(it, "audiences"))
        })
        // Lengths count UTF-16 chars, so a 120-char title passes and 121 fails.
        require(title.isNotBlank() && title.length <= 120 && text.isNotBlank() && text.length <= 3000)
        require(consent) { "请确认仅提交你选择的内容" }
        // Only checks the UUID format; the string is sent unchanged.
        UUID.fromString(operationId)
        // At most five distinct positive ids, so [7, 7] fails as a duplicate, and any source needs
        // a conversation.
        require(sources.size <= 5 && sources.distinct().size == sources.size &&
            sources.all { it > 0 })
        require(sources.isEmpty() || conversationId != null)
        require(!restricted || (
            sources.isEmpty() && conversationId == null &&
                audience in setOf("account_appeal", "store_appeal")
        ))
        // Store audiences need a storeId listed in cap.stores whose canSupport or canAppeal flag,
        // chosen by audience, is true.
        if (audience in setOf("store_support", "store_appeal")) {
            require(storeId != null && cap.stores.any {
                it.optLong("id") == storeId && it.opt(
                    if (audience == "store_support") "canSupport" else "canAppeal",
                ) == true
            })
        }
        // A missing storeId or conversationId is sent as JSON null rather than omitted.
        return JSONObject()
            .put("operationId", operationId)
            .put("audience", audience)
            .put("category", category)
            .put("title", title)
            .put("text", text)
            .put("context", JSONObject()
                .put("storeId", storeId ?: JSONObject.NULL)
                .put("conversationId", conversationId ?: JSONObject.NULL))
            .put("sourceMessageIds", JSONArray(sources))
            .put("evidenceConsent", consent)
    }
}
