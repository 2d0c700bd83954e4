/*
 * Merges several conversations with one peer into a single list row. The first source supplies the
 * row's identity fields. An activity ordering supplies the preview fields and picks the row that
 * actions target. Any flag set on one source is set on the merged row.
 */
package com.elvozo.app.chat.data

/**
 * Conversations sharing one peer, shown as a single list row.
 * [sources] holds the direct conversation first when one exists.
 */
class ChatConversationGroup(
    val peerId: Long?,
    val sources: List<ConversationEntity>
) {
    /**
     * Activity is lastMessageAt, or updatedAt when that is null; equal times put the higher id
     * first. Sources must be non-empty, or first() throws.
     */
    private val byActivity = sources.sortedWith(
        compareByDescending<ConversationEntity> { it.lastMessageAt ?: it.updatedAt }
            .thenByDescending { it.id }
    )

    val primary: ConversationEntity = sources.first()

    /** Handle for the merged row's actions: the most recently active source with unread messages, else the most recent one. */
    val preferred: ConversationEntity =
        byActivity.firstOrNull { it.unreadCount > 0 } ?: byActivity.first()

    fun summary(): ConversationEntity {
        // A lone source is returned as is, with no copy made.
        if (sources.size == 1) return primary
        val newest = byActivity.first()
        // Example: sources with unread counts 3 and -2 give 3, and if either is pinned the merged
        // row is pinned.
        return primary.copy(
            // Sum of the non-negative unread counts of all sources, capped at Int.MAX_VALUE.
            unreadCount = sources
                .sumOf { it.unreadCount.coerceAtLeast(0).toLong() }
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt(),
            lastMessagePreview = newest.lastMessagePreview,
            lastMessageType = newest.lastMessageType,
            lastMessageAt = newest.lastMessageAt,
            updatedAt = newest.lastMessageAt ?: newest.updatedAt,
            pinned = sources.any { it.pinned },
            mentionUnread = sources.any { it.mentionUnread }
        )
    }
}
