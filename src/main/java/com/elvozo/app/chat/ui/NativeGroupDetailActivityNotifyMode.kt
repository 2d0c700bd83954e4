/*
 * Saves the conversation's notify mode, confirms it with a toast and reloads; any exception other
 * than cancellation shows a long error toast instead.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import java.util.concurrent.CancellationException

internal suspend fun NativeGroupDetailActivity.updateNotifyMode(mode: String, labels: Array<CharSequence>, which: Int) {
    try {
        graph.repo.updateMySettings(conversationId, null, mode)
        // An out-of-range which throws here after the mode is already saved, so the error toast
        // shows.
        Toast.makeText(this, "已设置：${labels[which]}", Toast.LENGTH_SHORT).show()
        load()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { Toast.makeText(this, errorText(e), Toast.LENGTH_LONG).show() }
}
