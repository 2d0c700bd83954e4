/*
 * Bundles one custom lottery's summary, raw JSON and draw rows with game settings, and derives the
 * last row and a saved position label.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

data class NativeCustomFeatureDataset(
    val lottery: NativeCustomLotterySummary,
    val rawLottery: JSONObject,
    val rawDraws: JSONArray,
    val rows: List<NativeDrawRow>,
    val game: String,
    val star: Int?,
    val source: JSONObject?,
    val fingerprint: String
) {
    /**
     * Null when rows is empty.
     */
    val latest: NativeDrawRow? get() = rows.lastOrNull()
    /**
     * Empty string when no saved source is read from rawLottery or its label is null.
     */
    val positionLabel: String get() = NativeCustomHashSource.saved(rawLottery)?.label.orEmpty()
}
