/*
 * Fetches a card preview and binds it, quietly giving up on any failure.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeApiClient
import com.elvozo.app.nativeapp.NativePlatformShare

import java.util.concurrent.CancellationException

/** Load the card preview and bind it only while the account is still the current identity. */
internal suspend fun ChatActivity.bindPlatformShare(
    content: NativePlatformShare.Card,
    api: NativeApiClient,
    identity: AuthStore.Snapshot,
    view: NativePlatformShare.CardView
) {
    val preview = try {
        NativePlatformShare.preview(content, api)
    } catch (failure: CancellationException) {
        throw failure
    } catch (ignored: Exception) {
        // A failed preview leaves the card view unchanged.
        return
    }
    try {
        // Checked after the suspending fetch, since the account may have switched while it ran.
        if (AuthStore.isCurrentIdentity(identity)) {
            view.update(content.category, preview)
        }
    } catch (failure: CancellationException) {
        // Cancellation still propagates; other update errors are dropped.
        throw failure
    } catch (ignored: Exception) {}
}
