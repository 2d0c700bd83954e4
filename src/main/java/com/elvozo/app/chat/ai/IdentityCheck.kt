/*
 * Wraps AuthStore.isCurrentIdentity as a predicate over snapshots, bound to one store.
 */
package com.elvozo.app.chat.ai

import com.elvozo.app.chat.net.AuthStore

internal fun identityCheck(store: AuthStore): (AuthStore.Snapshot) -> Boolean = store::isCurrentIdentity
