/*
 * Builds a reconciliation export for one store and date range, writes it to the cache's shared
 * folder and offers it to a send chooser through a FileProvider URI; CSV is downloaded from the
 * server, while any other format is fetched report data printed as JSON.
 */
package com.elvozo.app.nativeapp

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeReconciliationActivity.shareSummary(
    format: String,
    storeId: Long,
    from: String,
    to: String,
    fileName: String,
) {
    try {
        // Only the exact value csv takes the download path; any other format yields JSON.
        val bytes = if (format == "csv") {
            val path = "/api/business/reconciliations/export?storeId=$storeId&from=$from&to=$to&category=all"
            val file = withContext(Dispatchers.IO) { File.createTempFile("reconciliation-share-", ".csv", cacheDir) }
            try {
                api.downloadToFile(path, file)
                withContext(Dispatchers.IO) { file.readBytes() }
            } finally {
                // Runs in finally, so the temporary download is deleted whether or not reading it
                // fails.
                withContext(Dispatchers.IO) { file.delete() }
            }
        } else {
            val path = "/api/business/reconciliations/export-data?storeId=$storeId&from=$from&to=$to"
            NativeReconciliationData.parseReport(api.request(path)).data.toString(2).toByteArray(Charsets.UTF_8)
        }
        val uri = withContext(Dispatchers.IO) {
            val dir = File(cacheDir, "shared").apply { mkdirs() }
            // An existing file with the same name is overwritten.
            val file = File(dir, fileName).apply { writeBytes(bytes) }
            FileProvider.getUriForFile(this@shareSummary, "$packageName.fileprovider", file)
        }
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = if (format == "csv") "text/csv" else "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "分享对账导出"))
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing an error toast.
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "导出失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
    }
}
