/*
 * Maps a screen section name to the ordered set of data groups to load for that section.
 */
package com.elvozo.app.nativeapp

internal object NativeStoreLoadPlan {
    const val DASHBOARD = "dashboard"
    const val STORE_CHATS = "storeChats"
    const val MEMBERS = "members"
    const val CHANNELS = "channels"
    const val CUSTOMERS = "customers"
    const val RULES = "rules"
    const val SHIFTS = "shifts"
    const val TICKETS = "tickets"
    const val PROOFS = "proofs"
    const val SALES = "sales"
    const val AUDIT = "audit"

    fun groups(section: String): Set<String> {
        // Section keys are kebab-case, while group names are camelCase. Any unrecognised section
        // falls back to the dashboard group alone. For example, "tickets" yields tickets, proofs,
        // customers and channels in that order.
        return when (section) {
            "store-chats" -> setOf(STORE_CHATS)
            "members" -> setOf(MEMBERS)
            "channels" -> linkedSetOf(MEMBERS, CHANNELS)
            "customers" -> linkedSetOf(CUSTOMERS, MEMBERS, CHANNELS)
            "sales" -> linkedSetOf(CUSTOMERS, SALES)
            "audit" -> setOf(AUDIT)
            "rules" -> linkedSetOf(MEMBERS, RULES)
            "shifts" -> linkedSetOf(MEMBERS, SHIFTS)
            "tickets" -> linkedSetOf(TICKETS, PROOFS, CUSTOMERS, CHANNELS)
            else -> setOf(DASHBOARD)
        }
    }
}
