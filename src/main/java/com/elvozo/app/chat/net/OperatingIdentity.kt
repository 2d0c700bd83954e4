/*
 * Tracks which operating identity the signed-in account acts as on chat screens. It parses the
 * server's identity list and caches a filtered copy per account in shared preferences. It also
 * remembers the chosen id per server origin and account, and passes that id between chat
 * activities through an intent extra. refresh fetches, validates and stores the list and fills the
 * in-memory name map, and resolveName builds on refresh. An id of zero or below always stands for
 * the account itself rather than an operating identity.
 */
package com.elvozo.app.chat.net

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object OperatingIdentity {
    const val EXTRA = "operating_identity_id"

    data class Option(
        val id: Long,
        val displayName: String,
        val avatarUrl: String?
    )

    /**
     * Entries are added by refresh and by a cache hit in resolveName, and nothing here removes
     * them.
     */
    private val displayNames = ConcurrentHashMap<Long, String>()
    fun displayName(identityId: Long): String? =
        if (identityId <= 0) AuthStore.userName() else displayNames[identityId]

    /**
     * Only a String with non-blank content survives, so null, whitespace and non-string JSON
     * values all give null.
     */
    fun avatarUrl(value: Any?): String? = (value as? String)?.trim()?.takeIf { it.isNotEmpty() }

    fun selectedAvatarUrl(identityId: Long, realAvatarUrl: String?, identities: List<Option>): String? =
        if (identityId <= 0) avatarUrl(realAvatarUrl) else identities.firstOrNull { it.id == identityId }?.avatarUrl

    /**
     * Each alternative must be followed by a slash, a query or the end, so
     * "/api/business/messages?x=1" matches but "/api/business/messagesX" does not, and
     * "/api/business/users/42/profile" matches while "/users/42/profile/extra" does not.
     */
    fun socialPath(path: String): Boolean =
        Regex("^/api/business/(conversations|messages|social|friends|friend-requests|direct-conversations|blocks|chat-handwriting|community|recommendations|recommendation-publisher)(/|\\?|$)").containsMatchIn(path) ||
            Regex("^/api/business/public/(recommendations|recommendation-authors)(/|\\?|$)").containsMatchIn(path) ||
            Regex("^/api/business/users/\\d+/(profile|follow|avatar)(\\?|$)").containsMatchIn(path)

    fun options(payload: JSONObject): List<Option> {
        // A disabled or malformed payload yields no options, and entries with an id of zero or
        // below or a blank name are dropped.
        if (!payload.optBoolean("enabled")) return emptyList()
        val values = payload.optJSONArray("identities") ?: return emptyList()
        return (0 until values.length()).mapNotNull { index ->
            val value = values.optJSONObject(index) ?: return@mapNotNull null
            val id = value.optLong("id")
            val name = value.optString("displayName").trim()
            if (id > 0 && name.isNotBlank()) Option(id, name, avatarUrl(value.opt("avatarUrl"))) else null
        }
    }
    /**
     * Rebuilds the payload from the filtered options, so the cached copy keeps only valid entries
     * and leaves out avatarUrl when it is absent.
     */
    fun cacheSnapshot(payload: JSONObject): String = JSONObject()
        .put("enabled", payload.optBoolean("enabled"))
        .put("identities", JSONArray().apply {
            options(payload).forEach { put(JSONObject().put("id", it.id).put("displayName", it.displayName)
                .apply { it.avatarUrl?.let { url -> put("avatarUrl", url) } }) }
        }).toString()
    private fun cacheKey(): String = "account_" + AuthStore.userId()

    /**
     * Including the server origin keeps a selection made on one server from being reused on
     * another server with the same user id.
     */
    private fun selectionKey(ctx: Context): String =
        "selected_${ServerConfig.origin(ctx)}_${AuthStore.userId()}"

    /**
     * Returns 0 when no one is signed in, and a negative stored value is raised to 0.
     */
    fun rememberedSelection(ctx: Context): Long =
        if (AuthStore.userId() <= 0L) 0L
        else ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .getLong(selectionKey(ctx), 0L).coerceAtLeast(0L)

    fun rememberSelection(ctx: Context, id: Long) {
        // Throws IllegalArgumentException for a negative id or when no account is signed in.
        require(id >= 0L && AuthStore.userId() > 0L)
        ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .edit().putLong(selectionKey(ctx), id).apply()
    }
    /**
     * Cached text that fails to parse is treated as no cache.
     */
    private fun cached(ctx: Context): JSONObject? =
        ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).getString(cacheKey(), null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun remember(ctx: Context, payload: JSONObject) {
        ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(cacheKey(), cacheSnapshot(payload)).apply()
    }

    fun inherit(activity: Activity, intent: Intent): Intent {
        val className = intent.component?.className.orEmpty()
        // Only intents aimed at the chat ui package inherit the identity, and an extra the caller
        // already set is kept, while a current activity without the extra passes 0.
        if (className.startsWith("com.elvozo.app.chat.ui.") && !intent.hasExtra(EXTRA)) {
            intent.putExtra(EXTRA, activity.intent.getLongExtra(EXTRA, 0L))
        }
        return intent
    }

    suspend fun refresh(ctx: Context): JSONObject {
        // The account is captured before the request, so a login change during it throws instead
        // of caching the result under the new account's key.
        val starting = AuthStore.snapshot()
        val payload = ChatApi(ctx).call("/api/business/operating-identities") as? JSONObject
            ?: error("身份授权响应格式错误")
        if (!AuthStore.isCurrentIdentity(starting)) error("登录账号已更换，请重新读取身份")
        // Validation runs before remember, so only a well-formed payload reaches the cache.
        if (payload.opt("enabled") !is Boolean || payload.optJSONArray("identities") == null) {
            error("身份授权响应格式错误")
        }
        remember(ctx, payload)
        options(payload).forEach { displayNames[it.id] = it.displayName }
        return payload
    }

    fun resolveName(activity: Activity, scope: CoroutineScope, identityId: Long, resolved: (String) -> Unit) {
        if (identityId <= 0L) return resolved(AuthStore.userName().orEmpty())
        // Report the cached name right away, then confirm it against the server.
        cached(activity)?.let { payload ->
            options(payload).firstOrNull { it.id == identityId }?.let {
                displayNames[it.id] = it.displayName
                resolved(it.displayName)
            }
        }
        // resolved can run twice, once from the cache and again after refresh, so callers must
        // tolerate a repeat.
        scope.launch {
            try {
                val current = refresh(activity).let(::options)
                    .firstOrNull { it.id == identityId }
                if (current == null) {
                    Toast.makeText(activity, "该运营身份授权已撤销，请到我的重新选择", Toast.LENGTH_LONG).show()
                    return@launch
                }
                resolved(current.displayName)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope is not reported as a failure
                // toast.
                if (e is CancellationException) throw e
                Toast.makeText(activity, e.message ?: "身份授权读取失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun choose(activity: Activity, identities: List<Option>, selected: Long, changed: (Long) -> Unit) {
        val ownName = AuthStore.userName()?.takeIf { it.isNotBlank() } ?: "本人账号"
        val labels = listOf(ownName) + identities.map { it.displayName }
        // ids matches labels index for index, with 0 first for the account itself, and a selected
        // id missing from the list gives indexOf -1, so no item is checked.
        val ids = listOf(0L) + identities.map { it.id }
        AlertDialog.Builder(activity)
            .setTitle("切换运营身份")
            .setSingleChoiceItems(labels.toTypedArray(), ids.indexOf(selected)) { dialog, index ->
                dialog.dismiss()
                // Tapping the entry that is already selected only closes the dialog.
                if (selected != ids[index]) changed(ids[index])
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private const val CACHE_PREFS = "operating_identity_cache"
}
