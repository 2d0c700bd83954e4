/*
 * Holds a store's dated checklist record; completedCount counts only true entries, giving 0 for an
 * empty checklist.
 */
package com.elvozo.app.nativeapp

data class NativeOwnerDailyRecord(
    val exists: Boolean,
    val storeId: Long,
    val date: String,
    val version: Long,
    val checklist: Map<String, Boolean>,
    val note: String,
    val updatedAt: String
) {
    val completedCount: Int
        get() = checklist.values.count { it }
}
