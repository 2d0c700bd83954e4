/*
 * Computes probability buckets for a quick-indicator condition on Dispatchers.Default, then
 * applies the condition to the activity's chart state on the calling context. A token matched
 * against quickIndicatorCalculationToken drops results from superseded runs. For the same game the
 * chart is redrawn in place; for a new game it is reset and reloaded. The drawer collapse, if
 * requested, waits for the next animation frame.
 */
package com.elvozo.app.nativeapp

import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeChartActivity.runQuickIndicatorCalculation(
    calculationToken: Long,
    target: NativeQuickIndicatorCondition,
    collapseAfterApply: Boolean,
    interactionRevision: Long
) {
    try {
        withContext(Dispatchers.Default) {
            // 在后台线程计算概率分桶。
            NativeQuickIndicatorData.probabilityBuckets(target)
        }
        // When the token no longer matches, this run returns without touching any chart state.
        if (calculationToken != quickIndicatorCalculationToken) return
        // This is taken before game is overwritten, because the branches below need the old value.
        val sameGame = target.game == game
        quickIndicatorCondition = quickIndicatorStore.save(target)
        game = target.game
        zoneKey = target.zoneKey
        // Digit-rule conditions keep the current chartNumber, while all other kinds take
        // primaryNumber.
        if (target.kind != "digit-rule") {
            chartNumber = target.primaryNumber
        }
        chartThreshold = target.threshold
        chartMatchMode = target.matchMode
        currentKlineReport = null
        if (sameGame) {
            if (trendMode) {
                val savedView = linkedChart
                // A viewport update is used only while the linked chart is still attached to a
                // parent. Otherwise a full render runs. For example, a chartEndIndex of -1 is
                // clamped to 0.
                if (savedView?.parent !== null) {
                    updateChartViewport(chartEndIndex.coerceAtLeast(0))
                } else {
                    render()
                }
            } else {
                render()
            }
        } else {
            // 游戏已切换，重新加载数据。
            chartEndIndex = -1
            relationModes.clear()
            title.text = "${gameName(game)} ▾"
            load()
        }
        if (collapseAfterApply && sameGame) {
            val chart = linkedChart
            // The collapse runs only after a frame, and it first re-checks the token, the
            // interaction revision, the activity lifecycle, the panel state, the game and that
            // rows is non-empty. Any change in between cancels it.
            chart?.postOnAnimation {
                if (calculationToken != quickIndicatorCalculationToken ||
                    interactionRevision != quickIndicatorInteractionRevision ||
                    isFinishing || isDestroyed ||
                    !quickIndicatorPanelOpen ||
                    game != target.game || rows.isEmpty()
                ) {
                    return@postOnAnimation
                }
                currentFocus?.clearFocus()
                getSystemService(InputMethodManager::class.java)!!
                    .hideSoftInputFromWindow(window.decorView.windowToken, 0)
                chartDrawer?.close()
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failure from a superseded run shows no toast.
        if (calculationToken != quickIndicatorCalculationToken) return
        Toast.makeText(
            this,
            "快捷指标计算失败：${error.message ?: "未知错误"}",
            Toast.LENGTH_LONG
        ).show()
    }
}
