/*
 * Suspends on readSubscriptions and passes its subscriptions load straight back.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.subscriptionsRequest(): NativeAccountActivity.SubscriptionsLoad {
    return readSubscriptions()
}
