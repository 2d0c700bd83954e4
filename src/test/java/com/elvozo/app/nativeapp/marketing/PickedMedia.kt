/*
 * Test helper: a content provider standing in for the system picker's documents, so a screen gets
 * a content:// Uri with a type and bytes, as on a phone.
 */
package com.elvozo.app.nativeapp.marketing

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.elvozo.app.nativeapp.admin.AdminConsole
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PickedMedia : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".jpg")) "image/jpeg" else "audio/mp4"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.cacheDir, uri.lastPathSegment!!).apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        fun install() { Robolectric.setupContentProvider(PickedMedia::class.java, "test.media") }

        /** Answers the picker [activity] opened with the document [name]. */
        fun AdminConsole.answerPicker(activity: Activity, name: String) {
            until("a picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.media/$name")))
        }
    }
}
