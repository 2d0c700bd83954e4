/*
 * Ties an activity to one user-defined lottery, identified by an id in its intent extras, and
 * keeps the account snapshot taken at construction so work finished after an account switch is
 * discarded. load fetches and decodes the lottery's dataset; after that, game, star and name
 * prefer the decoded values over the extras. The companion turns a chosen lottery and feature into
 * a launch intent and shows a picker that combines official choices, the user's supported custom
 * lotteries and a management entry, while inherit copies the current lottery's extras onto onward
 * intents.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.elvozo.app.chat.net.AuthStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class NativePersonalLottery(private val activity: Activity) {
    /**
     * Captured once, so current turns false as soon as a different identity becomes current.
     */
    private val owner = AuthStore.snapshot()
    val id = activity.intent.getLongExtra(EXTRA_ID, 0L)
    var dataset: NativeCustomFeatureDataset? = null
        private set

    /**
     * An absent id extra reads as 0, which leaves the object inactive.
     */
    val active: Boolean get() = id > 0L
    val current: Boolean get() = AuthStore.isCurrentIdentity(owner)
    /**
     * For owner 7 and lottery 12 this yields ".owner-7.lottery-12"; it is empty when inactive.
     */
    val scopeKey: String get() = if (active) ".owner-${owner.userId}.lottery-$id" else ""
    /**
     * Falls back from the loaded dataset to the extra, then to "fc3d".
     */
    val game: String get() = dataset?.game ?: activity.intent.getStringExtra(EXTRA_GAME) ?: "fc3d"
    val star: Int get() = dataset?.star ?: activity.intent.getIntExtra(EXTRA_STAR, 3)
    val name: String get() = dataset?.lottery?.name ?: activity.intent.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { "我的彩种" }

    suspend fun load(): NativeCustomFeatureDataset {
        // Identity is checked both before and after the suspending request, so a dataset fetched
        // for an account that has since switched is never stored.
        if (!active || !AuthStore.isCurrentIdentity(owner)) {
            throw IllegalStateException("账号已切换，请重新打开自定义彩种")
        }
        val response = NativeApiClient(activity, owner = owner).request("/api/custom-lotteries/$id")
        val json = response.json as JSONObject
        if (!AuthStore.isCurrentIdentity(owner)) throw IllegalStateException("账号已切换")
        return NativeCustomFeatureData.decode(json, id).also { dataset = it }
    }

    fun inherit(destination: Intent): Intent {
        if (active) {
            // Clearing these two flags keeps an existing instance from being reused or reordered,
            // so the destination starts with the extras set below.
            destination.flags = destination.flags and
                (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).inv()
            destination.putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_GAME, game)
                .putExtra(EXTRA_STAR, star)
                .putExtra(EXTRA_NAME, name)
        }
        return destination
    }

    companion object {
        const val EXTRA_ID = "personal_lottery_id"
        private const val EXTRA_GAME = "personal_lottery_game"
        private const val EXTRA_STAR = "personal_lottery_star"
        private const val EXTRA_NAME = "personal_lottery_name"

        /**
         * Both digit4 and digit5 map to "pl5", and any other unknown template throws.
         */
        fun game(template: String): String = when (template) {
            "digit3" -> "fc3d"
            "digit4" -> "pl5"
            "digit5" -> "pl5"
            "ssq", "dlt", "kl8" -> template
            else -> throw IllegalStateException("当前彩种没有对应的正式功能模板")
        }

        fun intent(context: Context, lottery: NativeCustomLotterySummary, feature: String): Intent {
            // A lottery linked at 3 is treated as digit3 whatever its template key.
            val template = if (NativeRacingData.isLinked(lottery, 3)) "digit3" else lottery.templateKey
            val selectedGame = game(template)
            val destination = when (feature) {
                "kline" -> NativeChartActivity.intent(context, "kline-" + selectedGame)
                "trend" -> NativeDesktopTrendActivity.intent(context, "chart-" + selectedGame)
                "ai" -> Intent(context, NativeAiRecommendationActivity::class.java)
                "calculator" -> NativeCalculatorActivity.intent(context, selectedGame)
                else -> throw IllegalStateException("未知彩种功能")
            }
            return destination
                .putExtra(EXTRA_ID, lottery.id)
                .putExtra(EXTRA_GAME, selectedGame)
                .putExtra(EXTRA_STAR, template.removePrefix("digit").toIntOrNull() ?: 0)
                .putExtra(EXTRA_NAME, lottery.name)
        }

        fun choose(
            activity: Activity,
            scope: CoroutineScope,
            feature: String,
            official: List<Pair<String, String>> = emptyList(),
            onOfficial: (String) -> Unit = {}
        ) {
            val owner = AuthStore.snapshot()
            scope.launch {
                try {
                    // Approval-required means no custom lotteries are available; official choices are still offered.
                    val response = runCatching { NativeApiClient(activity, owner = owner).request("/api/custom-lotteries").json as JSONObject }
                        .getOrElse {
                            val error = it as? NativeApiException
                            // Only the approval error becomes a null response, and any other
                            // failure reaches the toast below.
                            if (error?.error?.code == "CUSTOM_LOTTERY_APPROVAL_REQUIRED") null else throw it
                        }
                    // The request suspended, so the result is dropped if the account changed or
                    // the activity is closing.
                    if (!AuthStore.isCurrentIdentity(owner) || activity.isFinishing) return@launch
                    if (response == null && official.isEmpty()) {
                        NativeMembershipGate.showCustomDenied(activity)
                        return@launch
                    }
                    // Accepts the list either wrapped in "data" or at the top level.
                    val array = response?.let { (it.optJSONObject("data") ?: it).getJSONArray("lotteries") }
                    val lotteries = array?.let { raw ->
                        (0 until raw.length()).map { NativeCustomLotteryData.parseLottery(raw.getJSONObject(it)) }
                            .filter { NativeRacingData.isResearchRacing(it) || it.templateKey in OFFICIAL_FEATURE_TEMPLATES }
                    }.orEmpty()
                    val labels = official.map { it.second } + lotteries.map { "我的 · " + it.name } + "管理 / 添加自定义彩种"
                    AlertDialog.Builder(activity)
                        .setTitle("切换彩种")
                        .setItems(labels.toTypedArray()) { _, index ->
                            when {
                                // With 2 official entries and 3 lotteries, indexes 0–1 are
                                // official, 2–4 map to lotteries[index - 2], and 5 is the
                                // management entry.
                                index < official.size -> onOfficial(official[index].first)
                                // The current screen is finished, so the new feature screen takes
                                // its place.
                                index < official.size + lotteries.size -> activity.startActivity(intent(activity, lotteries[index - official.size], feature)).also { activity.finish() }
                                // When approval was required, the management entry shows the
                                // denial instead of opening management.
                                response == null -> NativeMembershipGate.showCustomDenied(activity)
                                else -> activity.startActivity(NativeCustomLotteryActivity.intent(activity))
                            }
                        }
                        .setNegativeButton("取消", null).show()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope is not reported as a read failure.
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(activity, e.message ?: "彩种读取失败", Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Only lotteries with one of these templates, or research racing ones, appear in the
         * picker.
         */
        private val OFFICIAL_FEATURE_TEMPLATES = setOf("digit3", "digit4", "digit5", "kl8", "ssq", "dlt")
    }
}
