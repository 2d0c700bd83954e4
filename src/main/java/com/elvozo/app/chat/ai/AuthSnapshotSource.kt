/*
 * Exposes an AuthStore's snapshot method as a plain supplier function.
 */
package com.elvozo.app.chat.ai

import com.elvozo.app.chat.net.AuthStore

internal fun authSnapshotSource(store: AuthStore): () -> AuthStore.Snapshot = store::snapshot
