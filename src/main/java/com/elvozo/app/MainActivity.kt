/*
 * Opens native features by their NativeFeatureCatalog key (requestFeature, used by the AI tool
 * router, the member profile and the store workbench) and hosts the video picker, whose intent()
 * starts this activity with the extra video_picker_host.
 */
package com.elvozo.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.chat.ui.ConversationListActivity
import com.elvozo.app.chat.ui.NativeAiActivity
import com.elvozo.app.nativeapp.NativeAccountActivity
import com.elvozo.app.nativeapp.NativeAiMediaActivity
import com.elvozo.app.nativeapp.NativeAiRecommendationActivity
import com.elvozo.app.nativeapp.NativeCalculatorActivity
import com.elvozo.app.nativeapp.NativeCalculatorTestActivity
import com.elvozo.app.nativeapp.NativeChartActivity
import com.elvozo.app.nativeapp.NativeCustomLotteryActivity
import com.elvozo.app.nativeapp.NativeDesktopTrendActivity
import com.elvozo.app.nativeapp.NativeFeatureCatalog
import com.elvozo.app.nativeapp.NativeGroupBuyActivity
import com.elvozo.app.nativeapp.NativeLiveActivity
import com.elvozo.app.nativeapp.NativeLotteryActivity
import com.elvozo.app.nativeapp.NativeMagicActivity
import com.elvozo.app.nativeapp.NativeMaterialsActivity
import com.elvozo.app.nativeapp.NativeNumberSetActivity
import com.elvozo.app.nativeapp.NativeOmissionActivity
import com.elvozo.app.nativeapp.NativeOmissionChartActivity
import com.elvozo.app.nativeapp.NativeProfessionalMarketingActivity
import com.elvozo.app.nativeapp.NativeRecommendationActivity
import com.elvozo.app.nativeapp.NativeReconciliationActivity
import com.elvozo.app.nativeapp.NativeTicketActivity
import com.elvozo.app.nativeapp.NativeToolsCatalog
import com.elvozo.app.nativeapp.NativeVideoPickerActivity

/**
 * Has no screen of its own: onCreate may hand over to the video picker and then always finishes,
 * so this activity does not stay on the back stack.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra defaults to false, so a launch without it only closes; with it, the picker is
        // started first and is left on top once this activity finishes.
        if (intent.getBooleanExtra(EXTRA_VIDEO_PICKER_HOST, false)) {
            startActivity(Intent(this, NativeVideoPickerActivity::class.java))
        }
        // Runs on every launch, whether or not the picker was started.
        finish()
    }

    /** The bridge's way back from a hosted page to the native conversation list. */
    fun openNativeConversationList() {
        // The chat-tab intent goes through OperatingIdentity.inherit before it starts, so whatever
        // that call attaches to it travels with the launch.
        startActivity(OperatingIdentity.inherit(this, ConversationListActivity.intentForTab(this, "chat")))
    }

    companion object {
        private const val EXTRA_VIDEO_PICKER_HOST = "video_picker_host"
        /**
         * Keys that open the lottery screen for one game; the same set is searched in reverse to
         * map a calculator- key back to its game.
         */
        private val GAMES = setOf("fc3d", "ssq", "kl8", "pl3", "pl5", "dlt")

        /** Starts the screen of a catalog key; false when no native screen opens that key. */
        @JvmStatic
        fun requestFeature(activity: Activity, key: String): Boolean {
            // featureIntent gives null for a key no branch accepts, which becomes false without
            // starting anything.
            val intent = featureIntent(activity, key) ?: return false
            activity.startActivity(intent)
            return true
        }

        /**
         * The branches are tried top to bottom and the first match wins, so order matters:
         * NativeLotteryActivity.supportsFeature is asked before the GAMES check, and
         * 'calculator-test-result' and 'calculator' are matched exactly before the 'calculator-'
         * prefix branch can see them.
         */
        private fun featureIntent(activity: Activity, key: String): Intent? = when {
            NativeLotteryActivity.supportsFeature(key) -> NativeLotteryActivity.intent(activity, key)
            // The title comes from the catalog entry; a game key with no entry shows the key
            // itself, so 'ssq' would be titled 'ssq'.
            key in GAMES -> NativeLotteryActivity.intentForGame(activity, key, NativeFeatureCatalog.find(key)?.title ?: key)
            key == "omission-detail" -> NativeOmissionActivity.intent(activity)
            key == "omission-chart" -> NativeOmissionChartActivity.intent(activity)
            key == "number-set" -> NativeNumberSetActivity.intent(activity)
            NativeVideoPickerActivity.supportsFeature(key) -> NativeVideoPickerActivity.intent(activity)
            key == "ticket" -> NativeTicketActivity.intent(activity)
            // Both 'three' and every 'kline-…' key open the chart screen, which receives the full
            // key to tell them apart.
            key == "three" || key.startsWith("kline-") -> NativeChartActivity.intent(activity, key)
            key == "group" -> NativeGroupBuyActivity.intent(activity)
            key == "account" -> NativeAccountActivity.intent(activity)
            key == "reconciliation" -> NativeReconciliationActivity.intent(activity)
            // Like 'calculator' and 'ai-recommend', this screen starts from a bare explicit Intent
            // with no key or extras.
            key == "ai" -> Intent(activity, NativeAiActivity::class.java)
            key == "live" -> NativeLiveActivity.intent(activity)
            key == "calculator-test-result" -> NativeCalculatorTestActivity.intent(activity)
            key == "calculator" -> Intent(activity, NativeCalculatorActivity::class.java)
            // Reverse lookup: the first game whose calculator route equals the key. A
            // 'calculator-…' key that no game maps to yields null, and requestFeature then returns
            // false.
            key.startsWith("calculator-") -> GAMES.firstOrNull { NativeToolsCatalog.calculatorRouteFor(it) == key }
                ?.let { NativeCalculatorActivity.intent(activity, it) }
            // Plain 'chart' and every 'chart-…' key open the desktop trend screen with the key
            // passed through.
            key == "chart" || key.startsWith("chart-") -> NativeDesktopTrendActivity.intent(activity, key)
            key == "custom-lottery" -> NativeCustomLotteryActivity.intent(activity)
            // The store key does not get a screen of its own; it reuses the conversation list
            // opened on its store tab.
            key == "store" -> ConversationListActivity.intentForTab(activity, "store")
            key == "ai-recommend" -> Intent(activity, NativeAiRecommendationActivity::class.java)
            key == "manual-recommend" -> NativeRecommendationActivity.intent(activity, key)
            key == "materials" -> NativeMaterialsActivity.intent(activity)
            key == "ai-video" -> NativeProfessionalMarketingActivity.intent(activity)
            key == "avatar" -> NativeAiMediaActivity.intent(activity)
            // Both keys open the same group-buy screen that 'group' opens above.
            key == "group-buy" || key == "group-register" -> NativeGroupBuyActivity.intent(activity)
            key == "magic" -> NativeMagicActivity.intent(activity, key)
            // No native screen opens the other catalog keys: home, toolbox, settings, shrink-detail,
            // bet-slip, num-convert, jingcai, jingcai-data, welfare-live, sports-live (links with no
            // address in the code), external-directory and learning (only a course detail exists).
            else -> null
        }
    }
}
