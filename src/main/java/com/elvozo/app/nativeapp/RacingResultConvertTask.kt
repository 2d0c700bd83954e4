/*
 * Asks the activity's native engine for the racing selection of one result id and star count. It
 * pairs that selection with its number rows in a RacingNumberResult.
 */
package com.elvozo.app.nativeapp

internal class RacingResultConvertTask(
    private val activity: NativeCalculatorActivity,
    private val resultId: String,
    private val resultStar: Int
) {
    fun run(): NativeCalculatorActivity.RacingNumberResult {
        val selection = activity.nativeEngine.digitRacingSelection(resultId, resultStar)
        return NativeCalculatorActivity.RacingNumberResult(
            selection,
            selection.numberRows()
        )
    }
}
