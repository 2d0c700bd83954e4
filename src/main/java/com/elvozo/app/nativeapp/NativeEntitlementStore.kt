/*
 * The signed-in account's active permission keys (its active grants in the account center), kept
 * per login. cached never reaches the server: it answers null until a refresh for the current
 * login has succeeded. refresh reads the account center unless a cached answer exists and force is
 * false, then calls back on the main thread with what is cached for the current login.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NativeEntitlementStore {
    private class Entry(val owner: AuthStore.Snapshot, val keys: Set<String>)

    @Volatile private var entry: Entry? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun cached(): Set<String>? = entry?.takeIf { AuthStore.isCurrentIdentity(it.owner) }?.keys

    fun refresh(activity: Activity, force: Boolean, done: (Set<String>?) -> Unit = {}) {
        if (!force) cached()?.let { done(it); return }
        val owner = AuthStore.snapshot()
        val api = NativeApiClient(activity.applicationContext, owner = owner)
        scope.launch {
            try {
                val grants = NativeAccountCenterData.parse(api.request("/api/business/account/account-center")).grants
                if (AuthStore.isCurrentIdentity(owner)) {
                    entry = Entry(owner, grants.filter { it.active }.map { it.permissionKey }.toSet())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed read keeps the last answer, so nothing is granted by an error.
            }
            done(cached())
        }
    }
}
