/*
 * Builds an immutable list of rows for the conversation screen and computes RecyclerView diffs
 * between two such lists. create filters and orders the conversations, and the private constructor
 * lays out the rows. diffTo matches rows by kind and key or id, and it marks every changed pair
 * with one shared payload.
 */
package com.elvozo.app.chat.ui.adapter

import androidx.recyclerview.widget.DiffUtil
import com.elvozo.app.chat.data.ConversationEntity

/**
 * Rows of the conversation list (the AI entry, the feature entries, then the conversations),
 * which can be diffed against another snapshot.
 */
class ConversationListSnapshot private constructor(
    val conversations: List<ConversationEntity>,
    val features: List<ConversationAdapter.FeatureEntry>,
) {
    /**
     * The row order fixes the positions: with two features, index 0 is the AI entry, 1–2 are
     * features and conversations start at 3.
     */
    private val rows: List<Row> = buildList {
        add(Row.Ai)
        features.forEach { add(Row.Feature(it)) }
        conversations.forEach { add(Row.Conversation(it)) }
    }

    fun diffTo(next: ConversationListSnapshot): DiffUtil.DiffResult =
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = rows.size
            override fun getNewListSize(): Int = next.rows.size

            // Identity ignores content, so a conversation whose fields changed but whose id stayed
            // the same is reported as changed or moved, not removed and re-inserted.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = rows[oldItemPosition]
                val new = next.rows[newItemPosition]
                return when {
                    old is Row.Ai && new is Row.Ai -> true
                    old is Row.Feature && new is Row.Feature -> old.value.key == new.value.key
                    old is Row.Conversation && new is Row.Conversation -> old.value.id == new.value.id
                    else -> false
                }
            }

            // Rows are data classes and Ai is a singleton, so this compares the wrapped entries
            // with their own equals.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                rows[oldItemPosition] == next.rows[newItemPosition]

            // Every changed pair gets the same non-null marker, so DiffUtil dispatches change
            // events carrying this payload rather than a null payload.
            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any = CONTENT_CHANGED
        }, /* detectMoves = */ true)

    private sealed class Row {
        object Ai : Row()
        data class Feature(val value: ConversationAdapter.FeatureEntry) : Row()
        data class Conversation(val value: ConversationEntity) : Row()
    }

    companion object {
        private val CONTENT_CHANGED = Any()

        /**
         * Builds a snapshot of the conversations whose title or last message preview contains [query]
         * (all of them for a blank query), pinned first and then by descending sort key.
         */
        fun create(
            list: List<ConversationEntity>,
            query: String = "",
            features: List<ConversationAdapter.FeatureEntry> = emptyList(),
        ): ConversationListSnapshot {
            // Normalizing the query once lets a query of " Tea " match the title "Green Tea", and
            // a whitespace-only query keeps every conversation.
            val normalized = query.trim().lowercase()
            // true sorts above false when descending, so a pinned chat with sortKey 1 comes before
            // an unpinned one with sortKey 9.
            val visible = list
                .asSequence()
                .map { it.copy() } // Shallow copy of each entity.
                .filter { conversation ->
                    normalized.isBlank() ||
                        "${conversation.title} ${conversation.lastMessagePreview.orEmpty()}"
                            .lowercase().contains(normalized)
                }
                .sortedWith(
                    compareByDescending<ConversationEntity> { it.pinned }
                        .thenByDescending { it.sortKey },
                )
                .toList()
            // toList copies the feature list, so later edits to the caller's list do not change
            // this snapshot.
            return ConversationListSnapshot(visible, features.toList())
        }
    }
}
