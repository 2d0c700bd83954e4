/*
 * Computes where up to nine square tiles sit inside a square avatar, as fractions of its side.
 * Counts above nine are clamped. Fewer than three members use two columns and larger counts use
 * three, with partial rows placed on top.
 */
package com.elvozo.app.chat.ui.widget

object ConversationAvatarLayout {
    data class Tile(val left: Float, val top: Float, val size: Float)

    /** Tile positions as fractions of the avatar's side, rows centred vertically and each row centred horizontally. */
    fun tiles(memberCount: Int): List<Tile> {
        val count = memberCount.coerceIn(0, 9)
        if (count == 0) return emptyList()
        if (count == 1) return listOf(Tile(0f, 0f, 1f))
        /**
         * Shorter rows go first. For example, 5 members gives rows [2, 3]: the tile side is (0.92
         * − 0.05) / 3 = 0.29, the top padding is 0.1975, and the second row's left padding is
         * 0.04.
         */
        val rows = when (count) {
            2 -> listOf(2)
            3 -> listOf(1, 2)
            4 -> listOf(2, 2)
            5 -> listOf(2, 3)
            6 -> listOf(3, 3)
            7 -> listOf(1, 3, 3)
            8 -> listOf(2, 3, 3)
            else -> listOf(3, 3, 3)
        }
        val gap = 0.025f
        val columns = if (count <= 4) 2 else 3
        /**
         * The tiles and gaps of a full row span 0.92 of the side, which leaves a 0.04 margin on
         * each side.
         */
        val tile = (0.92f - gap * (columns - 1)) / columns
        val totalHeight = tile * rows.size + gap * (rows.size - 1)
        val verticalPadding = (1f - totalHeight) / 2f
        return buildList {
            rows.forEachIndexed { row, width ->
                val rowWidth = tile * width + gap * (width - 1)
                val horizontalPadding = (1f - rowWidth) / 2f
                repeat(width) { column ->
                    add(Tile(horizontalPadding + column * (tile + gap), verticalPadding + row * (tile + gap), tile))
                }
            }
        }
    }
}
