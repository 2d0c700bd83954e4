/*
 * Orders draw summaries by the position of their game in GAME_ORDER. Games not listed map to
 * GAME_ORDER.size, so they sort after every listed game and tie with each other.
 */
package com.elvozo.app.nativeapp

import kotlin.comparisons.compareValues

internal class GameOrderComparator : Comparator<NativeDrawSummary> {
    override fun compare(o1: NativeDrawSummary, o2: NativeDrawSummary): Int {
        val i1 = NativeDrawPosterActivity.GAME_ORDER.indexOf(o1.game)
            .let { if (it < 0) NativeDrawPosterActivity.GAME_ORDER.size else it }
        val i2 = NativeDrawPosterActivity.GAME_ORDER.indexOf(o2.game)
            .let { if (it < 0) NativeDrawPosterActivity.GAME_ORDER.size else it }
        return compareValues(i1, i2)
    }
}
