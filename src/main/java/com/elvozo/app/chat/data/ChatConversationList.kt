/*
 * Only direct and store conversations are merged by peer. Each merged group is emitted where its
 * first member after sorting appears, and the other members map to null and are dropped. Each
 * group therefore appears exactly once, and the list keeps its visible order.
 */
package com.elvozo.app.chat.data

/**
 * Groups the visible conversations into list rows.
 *
 * A row becomes a merged group only when its peer has a second visible business
 * source. Peerless rows and singly-projected peers remain ungrouped.
 */
fun groupChatConversations(
    rows: List<ConversationEntity>,
    access: ChatListAccess
): List<ChatConversationGroup> {
    // Rows outside the access's stores are filtered out before grouping, so hidden rows never join
    // a group.
    val visible = StoreReceptionData.visibleConversations(rows, access.storeIds)
    val byPeer = visible
        .filter { it.type == "direct" || it.type == "store" }
        .groupBy { access.peers[it.id] }
    return visible.mapNotNull { row ->
        val peer = access.peers[row.id]
        val candidates = byPeer[peer].orEmpty()
        if (peer == null || candidates.size <= 1) {
            return@mapNotNull ChatConversationGroup(peer, listOf(row))
        }
        // Direct conversations sort before store ones, then by id, so the direct row leads the
        // group when one exists.
        candidates
            .sortedWith(compareBy<ConversationEntity> { it.type != "direct" }.thenBy { it.id })
            .takeIf { it.first().id == row.id }
            ?.let { ChatConversationGroup(peer, it) }
    }
}
