/*
 * Immutable value holding a set of store ids and a Long-to-Long peers map, both empty by default.
 */
package com.elvozo.app.chat.data

data class ChatListAccess(
    val storeIds: Set<Long> = emptySet(),
    val peers: Map<Long, Long> = emptyMap(),
)
