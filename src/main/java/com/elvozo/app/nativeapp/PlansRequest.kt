/*
 * Suspends on readMembershipPlans and passes its plans load straight back.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeAccountActivity.plansRequest(): NativeAccountActivity.MembershipPlansLoad {
    return readMembershipPlans()
}
