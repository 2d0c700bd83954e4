/*
 * Keeps the native navigation stack and a task generation counter in private SharedPreferences so
 * they can be restored later. The route stack is written as a JSON array of objects holding an id
 * and an args object. save writes both keys with apply, which does not wait for the write to
 * finish. restore returns null when nothing was saved and turns any decode failure into
 * IllegalStateException. clear removes both keys.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal class NativeStateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(state: NativePersistedState) {
        prefs.edit()
            .putString(KEY_NAVIGATION, encodeNavigation(state.navigation))
            .putLong(KEY_TASK_GENERATION, state.taskGeneration)
            .apply()
    }

    fun restore(): NativePersistedState? {
        // A missing navigation key means nothing was saved, so a task generation stored on its own
        // is never restored.
        val navigation = prefs.getString(KEY_NAVIGATION, null) ?: return null
        return try {
            NativePersistedState(
                navigation = decodeNavigation(navigation),
                taskGeneration = prefs.getLong(KEY_TASK_GENERATION, 0L),
            )
        } catch (exception: Exception) {
            // Bad JSON or a route without an id ends up here and fails loudly instead of returning
            // a partial stack.
            throw IllegalStateException("native state is corrupt and cannot be restored", exception)
        }
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_NAVIGATION)
            .remove(KEY_TASK_GENERATION)
            .apply()
    }

    private fun encodeNavigation(snapshot: NativeNavigationSnapshot): String {
        val routes = JSONArray()
        snapshot.stack.forEach { route ->
            routes.put(
                JSONObject()
                    .put("id", route.id)
                    .put("args", JSONObject(route.args)),
            )
        }
        return routes.toString()
    }

    private fun decodeNavigation(raw: String): NativeNavigationSnapshot {
        val routes = JSONArray(raw)
        val stack = buildList {
            for (index in 0 until routes.length()) {
                val item = routes.getJSONObject(index)
                // A missing or non-object args field decodes as an empty map.
                val argsJson = item.optJSONObject("args") ?: JSONObject()
                val args = buildMap {
                    // optString stringifies each value, so a stored number 5 comes back as "5".
                    argsJson.keys().forEach { key ->
                        put(key, argsJson.optString(key))
                    }
                }
                add(NativeRoute(item.getString("id"), args))
            }
        }
        return NativeNavigationSnapshot(stack)
    }

    companion object {
        /**
         * Renaming this file name leaves earlier saved state unread.
         */
        private const val PREFS = "elvozo_native_state_v1"
        private const val KEY_NAVIGATION = "navigation"
        private const val KEY_TASK_GENERATION = "task_generation"
    }
}
