/*
 * Renders full-size images for the chosen entries one game at a time and writes each as a PNG
 * share file. It then either copies the whole set to the clipboard or opens a share chooser.
 * Progress, cancellation and failure are all reported in the status text. The finally block clears
 * delivery and refreshes the controls whatever the outcome.
 */
package com.elvozo.app.nativeapp

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun NativeMagicActivity.deliverJob(
    status: TextView,
    entries: List<NativeMagicEntry>,
    gameRows: JSONArray?,
    label: String
) {
    try {
        val files = ArrayList<Uri>()
        // One 12-character random suffix is shared by every file in this job, so names from
        // separate jobs differ even for the same entry and period.
        val batch = UUID.randomUUID().toString().take(12)
        status.text = "正在生成原图…"
        entries.groupBy { it.game }.forEach { (game, groupEntries) ->
            val rows = gameRows ?: history(game)
            // Progress counts across groups: if 3 files are already rendered and done is 2, the
            // status shows 5 / entries.size.
            val renderedSoFar = files.size
            // Rendering is serialized through the activity's renderer mutex.
            val images = renderer.withLock {
                checkOwner()
                engine.renderOriginals(groupEntries, rows) { done ->
                    status.text = "正在生成原图 ${renderedSoFar + done} / ${entries.size}"
                }
            }
            // PNG writes run on the IO dispatcher, and checkOwner is checked again before each
            // file.
            files += withContext(Dispatchers.IO) {
                images.map { image ->
                    checkOwner()
                    ShareFileProvider.writeShareFile(
                        this@deliverJob,
                        image.png,
                        "${image.entryId}-${image.period}-$batch.png"
                    )
                }
            }
        }
        checkOwner()
        // A non-null gameRows selects the clipboard path; a null one selects sharing.
        if (gameRows != null) {
            ImageClipboard.copyAndOffer(this, files, label)
            status.text = "已复制全套 · ${files.size}张原图"
        } else {
            val shareIntent = ImageClipboard.shareIntent(this, files, label, false)
            startActivity(Intent.createChooser(shareIntent, "分享魔图"))
            status.text = "已生成 ${files.size} 张原图"
        }
    } catch (cancelled: CancellationException) {
        status.text = "已取消生成"
        // Cancellation is rethrown after the status update so the coroutine still ends as
        // cancelled.
        throw cancelled
    } catch (error: Exception) {
        status.text = "生成失败：${error.message ?: "请重试"}"
    } finally {
        delivery = null
        updateDeliveryControls()
    }
}
