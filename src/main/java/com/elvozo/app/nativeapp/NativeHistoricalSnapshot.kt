package com.elvozo.app.nativeapp

/**
 * The draw history the calculator last read for one game, kept so a later search can reuse the
 * periods it already holds. decode merges a newly read history into the previous snapshot by
 * period; the newer copy of a period wins.
 */
data class NativeHistoricalSnapshot(val rows: List<NativeDrawRow>) {
    fun requestPath(game: String): String = "/api/lottery/history/$game"

    companion object {
        fun decode(response: NativeHttpResponse, previous: NativeHistoricalSnapshot?): NativeHistoricalSnapshot {
            val fresh = NativeLotteryData.history(response, Int.MAX_VALUE)
            val periods = fresh.mapTo(hashSetOf()) { it.period }
            val kept = previous?.rows.orEmpty().filter { it.period !in periods }
            return NativeHistoricalSnapshot((kept + fresh).sortedBy { it.period })
        }
    }
}
