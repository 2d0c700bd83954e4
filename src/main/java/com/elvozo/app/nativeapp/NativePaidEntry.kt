/*
 * Gates paid features on the cached entitlement. Each entry runs the callback and returns true
 * when NativeMembership allows it; otherwise it shows a gate dialog and returns false. A null
 * cache shows the unavailable dialog, while a present but insufficient one shows a denied dialog.
 * Every dialog's action forces an entitlement refresh.
 */
package com.elvozo.app.nativeapp

import android.app.Activity

object NativePaidEntry {
    fun ensureGame(
        activity: Activity,
        game: String,
        onAllowed: () -> Unit,
    ): Boolean {
        // Only the cached value is checked, and nothing is refreshed first, so a refresh can
        // change the outcome only on a later call.
        val current = NativeEntitlementStore.cached()
        if (NativeMembership.allows(current, game)) {
            onAllowed()
            return true
        }
        if (current == null) {
            NativeMembershipGate.showUnavailable(activity) { NativeEntitlementStore.refresh(activity, true) }
        } else {
            NativeMembershipGate.showDenied(activity, game) { NativeEntitlementStore.refresh(activity, true) }
        }
        return false
    }

    fun ensureAnyLottery(
        activity: Activity,
        onAllowed: () -> Unit,
    ): Boolean {
        val current = NativeEntitlementStore.cached()
        if (NativeMembership.anyLottery(current)) {
            onAllowed()
            return true
        }
        if (current == null) {
            NativeMembershipGate.showUnavailable(activity) { NativeEntitlementStore.refresh(activity, true) }
        } else {
            // With no single game to name, the denied dialog gets a fixed label.
            NativeMembershipGate.showDenied(activity, "彩票工具") { NativeEntitlementStore.refresh(activity, true) }
        }
        return false
    }

    fun ensureKey(
        activity: Activity,
        permissionKey: String,
        label: String,
        onAllowed: () -> Unit,
    ): Boolean {
        val current = NativeEntitlementStore.cached()
        if (NativeMembership.allowsKey(current, permissionKey)) {
            onAllowed()
            return true
        }
        // The custom-use key with a known entitlement gets its own dialog and ignores label; a
        // null entitlement still falls through to the unavailable branch.
        if (permissionKey == "lottery.custom.use" && current != null) {
            NativeMembershipGate.showCustomDenied(activity) { NativeEntitlementStore.refresh(activity, true) }
        } else if (current == null) {
            NativeMembershipGate.showUnavailable(activity) { NativeEntitlementStore.refresh(activity, true) }
        } else {
            NativeMembershipGate.showDenied(activity, label) { NativeEntitlementStore.refresh(activity, true) }
        }
        return false
    }
}
