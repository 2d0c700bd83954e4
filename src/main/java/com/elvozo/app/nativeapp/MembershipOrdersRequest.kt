/*
 * Suspends on readMembershipOrders and passes its membership orders load straight back.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.membershipOrdersRequest(): NativeAccountActivity.MembershipOrdersLoad {
    return readMembershipOrders()
}
