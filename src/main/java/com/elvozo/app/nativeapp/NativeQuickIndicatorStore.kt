/*
 * Stores quick-indicator conditions, lotto-compound drafts, editor JSON, digit settings and a
 * comparison period in one private SharedPreferences file, each under its own key prefix.
 * Conditions are turned into JSON strings by encode and read back through decode.
 * NativeQuickIndicatorData.validate runs on them both when writing and when reading. The condition
 * and draft readers wrap parsing in runCatching, so a corrupt or mismatched entry yields null
 * instead of throwing. Writes use apply, which updates the in-memory preferences at once and
 * writes to disk later.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class NativeQuickIndicatorStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Returns null only when nothing is stored; a malformed stored string throws from the
     * JSONObject constructor, since nothing catches it here.
     */
    fun loadEditor(game: String): JSONObject? {
        return preferences.getString("editor.$game", null)?.let(::JSONObject)
    }

    /**
     * Removes only the condition key, so the lotto draft and editor entries for the same game stay
     * in place.
     */
    fun clearCondition(game: String) {
        preferences.edit().remove(key(game)).apply()
    }

    fun saveEditor(game: String, editor: JSONObject) {
        preferences.edit().putString("editor.$game", editor.toString()).apply()
    }

    /**
     * The return null inside runCatching leaves load directly; parse or validation failures, or a
     * stored game that differs from the requested one, also give null.
     */
    fun load(game: String): NativeQuickIndicatorCondition? {
        return runCatching {
            val raw = preferences.getString(key(game), null) ?: return null
            decode(JSONObject(raw)).takeIf { it.game == game }
                ?.let(NativeQuickIndicatorData::validate)
        }.getOrNull()
    }

    /**
     * Same checks as load, plus the stored kind must be lotto-compound, so any other kind under
     * the draft key reads as null.
     */
    fun loadLottoDraft(game: String): NativeQuickIndicatorCondition? {
        return runCatching {
            val raw = preferences.getString(lottoDraftKey(game), null) ?: return null
            decode(JSONObject(raw))
                .takeIf { it.game == game && it.kind == "lotto-compound" }
                ?.let(NativeQuickIndicatorData::validate)
        }.getOrNull()
    }

    /**
     * A lotto-compound condition is also copied to its draft key in the same edit batch, so a
     * later loadLottoDraft sees what was just saved; the result is what validate returned, not the
     * argument.
     */
    fun save(condition: NativeQuickIndicatorCondition): NativeQuickIndicatorCondition {
        val validated = NativeQuickIndicatorData.validate(condition)
        val editor = preferences.edit().putString(
            key(validated.game),
            encode(validated).toString(),
        )
        if (validated.kind == "lotto-compound") {
            editor.putString(lottoDraftKey(validated.game), encode(validated).toString())
        }
        editor.apply()
        return validated
    }

    fun saveLottoDraft(condition: NativeQuickIndicatorCondition): NativeQuickIndicatorCondition {
        val validated = NativeQuickIndicatorData.validate(condition)
        // require throws IllegalArgumentException for any other kind, before anything is written.
        require(validated.kind == "lotto-compound") { "乐透选号草稿必须是复合条件" }
        preferences.edit()
            .putString(lottoDraftKey(validated.game), encode(validated).toString())
            .apply()
        return validated
    }

    /**
     * Missing arrays become empty sets and missing flags default to true; any parse failure gives
     * null.
     */
    fun loadDigitSettings(
        game: String,
        star: Int,
        form: String,
        series: String,
    ): NativeDigitQuickSettings? {
        return runCatching {
            val raw = preferences.getString(
                settingsKey(game, star, form, series),
                null,
            ) ?: return null
            val value = JSONObject(raw)
            NativeDigitQuickSettings(
                positions = value.optJSONArray("positions").intSet(),
                values = value.optJSONArray("values").intSet(),
                frequencies = value.optJSONArray("frequencies").intSet(),
                multipleValues = value.optBoolean("multipleValues", true),
                multipleFrequencies = value.optBoolean("multipleFrequencies", true),
            )
        }.getOrNull()
    }

    fun saveDigitSettings(
        game: String,
        star: Int,
        form: String,
        series: String,
        settings: NativeDigitQuickSettings,
    ) {
        // Sorting makes equal sets serialize to the same string; schemaVersion is written but
        // loadDigitSettings does not read it.
        val value = JSONObject().apply {
            put("positions", JSONArray(settings.positions.sorted()))
            put("values", JSONArray(settings.values.sorted()))
            put("frequencies", JSONArray(settings.frequencies.sorted()))
            put("multipleValues", settings.multipleValues)
            put("multipleFrequencies", settings.multipleFrequencies)
            put("schemaVersion", 1)
        }
        preferences.edit().putString(settingsKey(game, star, form, series), value.toString()).apply()
    }

    /**
     * An absent value gives 50, and stored values are clamped on read, e.g. 0 becomes 1 and 5000
     * becomes 1000.
     */
    fun loadComparisonPeriod(): Int {
        return preferences.getInt(COMPARISON_PERIOD_KEY, DEFAULT_COMPARISON_PERIOD)
            .coerceIn(1, MAX_COMPARISON_PERIOD)
    }

    /**
     * Returns the clamped value that was stored, e.g. -3 is stored and returned as 1.
     */
    fun saveComparisonPeriod(value: Int): Int {
        val bounded = value.coerceIn(1, MAX_COMPARISON_PERIOD)
        preferences.edit().putInt(COMPARISON_PERIOD_KEY, bounded).apply()
        return bounded
    }

    private fun key(game: String): String = "condition.$game"

    private fun lottoDraftKey(game: String): String = "draft.lotto-compound.$game"

    /**
     * For example ("x", 2, "a", "b") gives "settings.x.2.a.b".
     */
    private fun settingsKey(
        game: String,
        star: Int,
        form: String,
        series: String,
    ): String = "settings.$game.$star.$form.$series"

    companion object {
        const val PREFERENCES = "native.quick-indicator.v1"
        private const val COMPARISON_PERIOD_KEY = "comparison.period"
        const val DEFAULT_COMPARISON_PERIOD = 50
        const val MAX_COMPARISON_PERIOD = 1_000

        /**
         * Every set is written sorted and schemaVersion 5 is added; decode does not read
         * schemaVersion.
         */
        fun encode(value: NativeQuickIndicatorCondition): JSONObject = JSONObject().apply {
            put("game", value.game)
            put("zoneKey", value.zoneKey)
            put("kind", value.kind)
            put("label", value.label)
            put("selectedNumbers", JSONArray(value.selectedNumbers.sorted()))
            put("star", value.star)
            put("form", value.form)
            put("series", value.series)
            put("positions", JSONArray(value.positions.sorted()))
            put("values", JSONArray(value.values.sorted()))
            put("frequencies", JSONArray(value.frequencies.sorted()))
            put("threshold", value.threshold)
            put("matchMode", value.matchMode)
            put("counts", JSONArray(value.counts.sorted()))
            put("lag", value.lag)
            put("pushMode", value.pushMode)
            put("pushDigit", value.pushDigit)
            put(
                "lottoConditions",
                JSONArray(
                    value.lottoConditions.map { rule ->
                        JSONObject().apply {
                            put("zoneKey", rule.zoneKey)
                            put("numbers", JSONArray(rule.numbers.sorted()))
                            put("counts", JSONArray(rule.counts.sorted()))
                        }
                    },
                ),
            )
            put("playPick", value.playPick)
            put("observedNumber", value.observedNumber)
            put("pastedNumbers", JSONArray(value.pastedNumbers.sorted()))
            put("schemaVersion", 5)
        }

        /**
         * getString throws JSONException when game or kind is absent, which load and
         * loadLottoDraft turn into null; other fields fall back to defaults.
         */
        fun decode(value: JSONObject): NativeQuickIndicatorCondition {
            // Defaults: zoneKey "main", threshold 1, matchMode "above", lag 1, pushDigit -1,
            // observedNumber 0, and playPick 5 when game is kl8, otherwise 0.
            return NativeQuickIndicatorCondition(
                game = value.getString("game"),
                zoneKey = value.optString("zoneKey", "main"),
                kind = value.getString("kind"),
                label = value.optString("label"),
                selectedNumbers = value.optJSONArray("selectedNumbers").intSet(),
                star = value.optInt("star"),
                form = value.optString("form"),
                series = value.optString("series"),
                positions = value.optJSONArray("positions").intSet(),
                values = value.optJSONArray("values").intSet(),
                frequencies = value.optJSONArray("frequencies").intSet(),
                threshold = value.optInt("threshold", 1),
                matchMode = value.optString("matchMode", "above"),
                counts = value.optJSONArray("counts").intSet(),
                lag = value.optInt("lag", 1),
                pushMode = value.optString("pushMode"),
                pushDigit = value.optInt("pushDigit", -1),
                lottoConditions = value.optJSONArray("lottoConditions").lottoRules(),
                playPick = value.optInt(
                    "playPick",
                    if (value.optString("game") == "kl8") 5 else 0,
                ),
                observedNumber = value.optInt("observedNumber", 0),
                pastedNumbers = value.optJSONArray("pastedNumbers")
                    ?.let { array -> List(array.length(), array::getString).toSet() }
                    ?: emptySet(),
            )
        }

        /**
         * A null array gives an empty set; non-numeric entries become 0 through optInt and
         * duplicates collapse, e.g. [3, "x", 3] gives {3, 0}.
         */
        private fun JSONArray?.intSet(): Set<Int> {
            return buildSet {
                if (this@intSet == null) return@buildSet
                for (index in 0 until length()) {
                    add(optInt(index))
                }
            }
        }

        /**
         * Entries that are not JSON objects are skipped, so the list may be shorter than the
         * array; missing fields inside a rule fall back to the optString and intSet defaults.
         */
        private fun JSONArray?.lottoRules(): List<NativeLottoSetRule> {
            if (this == null) return emptyList()
            return buildList {
                for (index in 0 until length()) {
                    val value = optJSONObject(index) ?: continue
                    add(
                        NativeLottoSetRule(
                            zoneKey = value.optString("zoneKey"),
                            numbers = value.optJSONArray("numbers").intSet(),
                            counts = value.optJSONArray("counts").intSet(),
                        ),
                    )
                }
            }
        }
    }
}
