/*
 * Renders one entry variant into the preview poster. The poster is hidden and the copy and save
 * buttons are disabled while it draws. On success the status shows the period and the period the
 * calculation runs up to.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.CancellationException
import org.json.JSONArray

internal suspend fun NativeMagicActivity.loadPreviewBody(
    poster: NativeMagicPosterView,
    copy: Button,
    save: Button,
    status: TextView,
    entry: NativeMagicEntry,
    rows: JSONArray,
    variant: Int,
    ready: (String) -> Unit
) {
    poster.visibility = View.GONE
    poster.clear()
    copy.isEnabled = false
    save.isEnabled = false
    status.text = "正在绘制原图…"
    try {
        val image = renderOriginal(entry, rows, variant)
        // The file name is passed to ready before the poster is shown and the buttons are enabled.
        ready(fileName(entry, image))
        poster.show(image)
        poster.visibility = View.VISIBLE
        status.text = "${image.metadata.getString("period")}期 · 计算截止${image.metadata.getString("sourcePeriod")}期"
        copy.isEnabled = true
        save.isEnabled = true
    } catch (cancelled: CancellationException) {
        // Cancellation passes through, while other errors only show in the status and leave the
        // buttons disabled.
        throw cancelled
    } catch (error: Exception) {
        status.text = "读取失败：${error.message ?: "请重试"}"
    }
}
