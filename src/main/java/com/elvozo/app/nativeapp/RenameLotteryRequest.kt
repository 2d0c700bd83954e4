/*
 * Renames a custom lottery with a PATCH that also sets shortName to the first 12 characters, then
 * closes the dialog and reloads the lottery's detail.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.widget.EditText
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeCustomLotteryActivity.sendRenameLottery(
    lottery: NativeCustomLotterySummary,
    editedName: String,
    dialog: AlertDialog,
    input: EditText,
) {
    try {
        api.request(
            "/api/custom-lotteries/${lottery.id}",
            "PATCH",
            JSONObject()
                .put("name", editedName)
                .put("shortName", editedName.take(12)),
        )
        dialog.dismiss()
        loadDetail(lottery.id)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not shown as an input error.
        throw error
    } catch (error: Exception) {
        input.error = error.message
        // Re-enabling the confirm button lets the user retry after the error appears on the input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
