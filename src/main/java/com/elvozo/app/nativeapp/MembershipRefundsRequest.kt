/*
 * Suspends on readMembershipRefunds and passes its refunds load straight back.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.membershipRefundsRequest(): NativeAccountActivity.MembershipRefundsLoad {
    return readMembershipRefunds()
}
