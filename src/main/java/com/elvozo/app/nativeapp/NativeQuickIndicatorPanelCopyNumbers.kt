/*
 * Builds clipboard text for a quick-indicator condition on Dispatchers.Default, picking the
 * formatter by condition kind, then writes it to the clipboard. The token is checked against
 * copyToken, and the game is also checked on success, so only the newest request may copy or
 * report. Other failures are logged and shown as a toast.
 */
package com.elvozo.app.nativeapp

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeQuickIndicatorPanel.copyNumbers(
    token: Long,
    condition: NativeQuickIndicatorCondition,
    sourceRows: List<NativeDrawRow>,
) {
    try {
        val text = withContext(Dispatchers.Default) {
            when (condition.kind) {
                "lotto-compound" -> condition.lottoConditions.joinToString("\n") { item ->
                    formatNumbers(item.numbers)
                }
                "digit-drop", "digit-push", "digit-rule" -> {
                    val numbers = NativeQuickIndicatorResults.digitNumbers(sourceRows, condition)
                    // Empty candidates make require throw, and the catch shows its message as a
                    // toast; the official-drop branch works the same way.
                    require(numbers.isNotEmpty()) { "当前条件没有候选号码" }
                    NativeQuickIndicatorResults.formatDigitNumbers(condition.game, numbers)
                }
                "official-drop" -> {
                    val numbers = NativeQuickIndicatorResults.officialDropNumbers(sourceRows, condition)
                    require(numbers.isNotEmpty()) { "当前期与参照期没有符合限定的共同号码" }
                    formatNumbers(numbers)
                }
                else -> formatNumbers(condition.selectedNumbers)
            }
        }
        // A newer copy request or a game switch makes this result stale.
        if (token != copyToken || game != condition.game) return
        writeClipboard(text)
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not shown as a copy failure.
        throw error
    } catch (error: Exception) {
        if (token != copyToken) return
        Log.e("NativeQuickIndicator", "复制号码失败：${condition.game}/${condition.kind}", error)
        Toast.makeText(activity, "复制失败：${error.message}", Toast.LENGTH_LONG).show()
    }
}
