/*
 * Builds an export window's summary as CSV or JSON bytes on the default dispatcher, turns them
 * into a URI on the IO dispatcher, then opens a share chooser; any exception is caught and its
 * message shown in a long toast.
 */
package com.elvozo.app.nativeapp

import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeReconciliationActivity.shareSummaryExport(format: String, window: NativeReconciliationExportWindow) {
    try {
        // Any format other than exactly "csv", including "CSV", falls back to JSON.
        val ext = if (format == "csv") "csv" else "json"
        val mimeType = if (format == "csv") "text/csv" else "application/json"
        val bytes = withContext(Dispatchers.Default) { buildSummaryBytes(format, window) }
        val uri = withContext(Dispatchers.IO) { buildSummaryUri(bytes, window, ext) }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app picked in the chooser read the URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "分享对账导出"))
    } catch (error: Exception) {
        Toast.makeText(this, error.message ?: "", Toast.LENGTH_LONG).show()
    }
}
