/*
 * Builds a racing chart for the current calculation result. It takes the digit-racing selection it
 * is given, or computes one, then either loads the chart for the chosen custom lottery or offers a
 * picker of lotteries usable at the current star level. After every suspension it re-checks that
 * the run is still current before touching the UI. The busy state is cleared in all cases, but
 * only if the same revision is still live.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.chat.net.AuthStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runRacingChart(
    emptyConversion: NativeRacingData.Selection?,
    activity: NativeCalculatorActivity,
    sessionOwner: AuthStore.Snapshot,
    selection: NativeCustomLotterySummary?,
    currentStar: Int,
    currentGame: String,
    currentRevision: Int,
    currentResultId: String
) {
    try {
        // A supplied conversion is used as is; otherwise the engine call runs on
        // Dispatchers.Default to keep it off the main thread.
        val conversion = emptyConversion ?: withContext(Dispatchers.Default) {
            activity.nativeEngine.digitRacingSelection(currentResultId, currentStar)
        }
        // The session, result, revision, game or star may have changed during the computation. In
        // that case the run ends quietly, with no chart and no toast.
        if (!activity.openRacingChartIsCurrent(sessionOwner, currentResultId, currentRevision, currentGame, currentStar)) return
        val client = NativeApiClient(activity, owner = sessionOwner)
        // This exception is caught by the generic handler below, which toasts its message.
        if (conversion.groups.isEmpty()) throw IllegalArgumentException("计算结果均含重复号码，没有可出图的赛车号码")
        if (selection != null) {
            // 所选数据源必须支持当前星级
            if (!NativeRacingData.canUse(selection, currentStar)) {
                throw IllegalArgumentException("请切回该赛车保存的星级后出图")
            }
            val entry = activity.loadRacingChart(client, selection, conversion, currentGame)
            if (activity.openRacingChartIsCurrent(sessionOwner, currentResultId, currentRevision, currentGame, currentStar)) activity.showRacingChart(selection, entry)
        } else {
            // Only lotteries that support the current star level reach the picker.
            val body = client.request("/api/custom-lotteries").json as JSONObject
            val lotteries = NativeCustomLotteryData.parseList(body).lotteries.filter { NativeRacingData.canUse(it, currentStar) }
            if (activity.openRacingChartIsCurrent(sessionOwner, currentResultId, currentRevision, currentGame, currentStar)) {
                // The trailing lambda lets the picker re-check later whether this run has gone
                // stale before it acts.
                activity.showRacingChartPicker(conversion, lotteries, client, currentGame) {
                    activity.openRacingChartIsCurrent(sessionOwner, currentResultId, currentRevision, currentGame, currentStar)
                }
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being toasted by the generic
        // handler.
        throw error
    } catch (error: NativeApiException) {
        if (activity.openRacingChartIsCurrent(sessionOwner, currentResultId, currentRevision, currentGame, currentStar)) {
            // An approval-required error shows the membership denial; any other API error gets the
            // generic retry toast.
            if (error.error.code == "CUSTOM_LOTTERY_APPROVAL_REQUIRED") NativeMembershipGate.showCustomDenied(activity) else activity.toast("读取开奖数据来源失败，请重试")
        }
    } catch (error: Exception) {
        if (activity.openRacingChartIsCurrent(sessionOwner, currentResultId, currentRevision, currentGame, currentStar)) activity.toast(error.message ?: "读取开奖数据来源失败，请重试")
    } finally {
        // 仍是同一次计算且界面存活时才解除忙碌状态
        if (activity.calculatorRevision == currentRevision && !activity.isFinishing && !activity.isDestroyed) {
            activity.engineBusy = false
            activity.statusText = ""
            activity.render()
        }
    }
}
