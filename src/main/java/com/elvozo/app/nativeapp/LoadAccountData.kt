/*
 * Starts the benefits, account-center and orders requests concurrently in the caller's scope and
 * waits for all three.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadAccountData(activity: NativeAccountActivity): Triple<NativeHttpResponse, NativeHttpResponse, NativeAccountActivity.AccountOrdersLoad> {
    val benefitsRequest = async { activity.benefitsRequest() }
    val accountCenterRequest = async { activity.accountCenterRequest() }
    val ordersRequest = async { activity.ordersRequest() }
    // The Triple order is fixed: benefits, account center, orders.
    return Triple(
        benefitsRequest.await(),
        accountCenterRequest.await(),
        ordersRequest.await(),
    )
}
