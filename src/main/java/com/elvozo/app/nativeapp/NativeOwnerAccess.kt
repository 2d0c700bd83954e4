/*
 * Decides whether the signed-in user has owner or system-admin access and caches the answer per
 * user id in private shared preferences. refresh fetches the business profile, runs it through
 * parse and policy, then saves it. cached returns the saved answer only for the same
 * AuthStore.userId(), and needsRefresh says when to fetch again.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import com.elvozo.app.chat.net.AuthStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Gate for features limited to shop owners and system admins. */
object NativeOwnerAccess {
    const val PERMISSION = "digital-human.use"
    const val PROMPT = "专业营销仅店主或管理员可用"

    private const val PREFS = "elvozo_owner_access"
    private const val KEY_USER = "user_id"
    private const val KEY_ALLOWED = "allowed"
    private const val KEY_ROLE = "role"

    /**
     * True when the role or any entry of roles, trimmed and lowercased, equals owner or
     * system_admin; " Owner " passes, "admin" fails.
     */
    fun policy(role: String?, roles: Collection<String>, permissions: Collection<String>): Boolean {
        val normalizedRole = role.orEmpty().trim().lowercase(Locale.ROOT)
        val roleSet = roles.map { it.trim().lowercase(Locale.ROOT) }.toSet()
        return normalizedRole == "owner" ||
            normalizedRole == "system_admin" ||
            "owner" in roleSet ||
            "system_admin" in roleSet
    }

    fun parse(user: JSONObject): NativeOwnerAccessState {
        // A missing role becomes user, which never passes policy; the role is also appended to
        // roles.
        val role = user.optString("role", "user")
        val roles = strings(user.optJSONArray("roles")) + role
        val permissions = strings(user.optJSONArray("permissions"))
        return NativeOwnerAccessState(
            allowed = policy(role = role, roles = roles, permissions = permissions),
            loaded = true,
            role = role,
            source = role,
        )
    }

    fun cached(context: Context): NativeOwnerAccessState {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A cache written for another user id is ignored, so switching accounts starts from the
        // default, unloaded state.
        if (prefs.getLong(KEY_USER, 0L) != AuthStore.userId()) {
            return NativeOwnerAccessState()
        }
        return NativeOwnerAccessState(
            allowed = prefs.getBoolean(KEY_ALLOWED, false),
            loaded = prefs.contains(KEY_ALLOWED),
            role = prefs.getString(KEY_ROLE, "").orEmpty(),
        )
    }

    /**
     * Only a loaded, allowed state skips refresh; a cached denial is always checked again.
     */
    fun needsRefresh(cached: NativeOwnerAccessState): Boolean = !cached.loaded || !cached.allowed

    // A failed request or a non-object body yields the default state without touching the cache.
    suspend fun refresh(context: Context, api: NativeApiClient): NativeOwnerAccessState {
        val response = try {
            api.request("/api/business/me") as NativeHttpResponse
        } catch (e: Exception) {
            return NativeOwnerAccessState()
        }
        val json = response.json
            ?.let { it as? JSONObject }
            ?: return NativeOwnerAccessState()
        // Accepts the user object at the top level, under data, or under data.user.
        val data = json.optJSONObject("data") ?: json
        val state = parse(data.optJSONObject("user") ?: data)
        save(context, state)
        return state
    }

    /**
     * source is not written, so cached states come back with an empty source.
     */
    fun save(context: Context, state: NativeOwnerAccessState) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_USER, AuthStore.userId())
            .putBoolean(KEY_ALLOWED, state.allowed)
            .putString(KEY_ROLE, state.role)
            .apply()
    }

    private fun strings(array: JSONArray?): List<String> = buildList {
        if (array == null) return@buildList
        // Non-string and blank entries are dropped.
        repeat(array.length()) { index -> array.opt(index)?.let { value -> if (value is String && value.isNotBlank()) add(value) } }
    }
}
