/*
 * Converts an emoji panel column count to a dp width at 40 dp per cell.
 */
package com.elvozo.app.chat.ui.widget

object EmojiPanelLayout {
    private const val CELL_DP = 40

    fun fullSpanWidthDp(columns: Int): Int {
        require(columns > 0) { "表情列数必须大于0" }
        return columns * CELL_DP
    }
}
