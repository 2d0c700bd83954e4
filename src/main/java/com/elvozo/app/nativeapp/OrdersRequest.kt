/*
 * Suspends on the activity's readOrders and returns its orders load result unchanged.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.ordersRequest(): NativeAccountActivity.AccountOrdersLoad {
    return readOrders()
}
