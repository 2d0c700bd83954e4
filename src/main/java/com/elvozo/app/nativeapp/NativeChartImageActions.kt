/*
 * Sends exported chart image URIs either to the clipboard helper or to a system share chooser.
 * Both the ClipData and the read-permission flag go on the share intent, so the receiving app can
 * open the content URIs.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.elvozo.app.ImageClipboard

object NativeChartImageActions {
    fun deliver(activity: Activity, uris: ArrayList<Uri>, copy: Boolean, label: String) {
        // An empty list throws IllegalArgumentException before anything is built.
        require(uris.isNotEmpty()) { "没有可导出的图片" }
        val clip = ClipData.newUri(activity.contentResolver, label, uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        if (copy) {
            ImageClipboard.copyAndOffer(activity, uris, "$label（${uris.size}张）")
            return
        }
        // A single image uses ACTION_SEND with one EXTRA_STREAM. Two or more images use
        // ACTION_SEND_MULTIPLE with an ArrayList extra.
        val action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
        val intent = Intent(action).apply {
            type = "image/png"
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris.first())
            else putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        activity.startActivity(Intent.createChooser(intent, "分享${label}（${uris.size}张）"))
    }
}
