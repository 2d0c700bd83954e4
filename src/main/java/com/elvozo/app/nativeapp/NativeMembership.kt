/*
 * Decides from a set of active permission keys (NativeEntitlementStore) whether a paid feature is
 * open. No keys (null) opens nothing. A lottery game is open with any active "lottery.<game>."
 * grant; "custom" is the personal-lottery key lottery.custom.use.
 */
package com.elvozo.app.nativeapp

object NativeMembership {
    fun allows(access: Set<String>?, game: String): Boolean =
        if (game == "custom") allowsKey(access, "lottery.custom.use")
        else access.orEmpty().any { it.startsWith("lottery.$game.") }

    fun anyLottery(access: Set<String>?): Boolean = access.orEmpty().any { it.startsWith("lottery.") }

    fun allowsKey(access: Set<String>?, permissionKey: String): Boolean = access.orEmpty().contains(permissionKey)
}
