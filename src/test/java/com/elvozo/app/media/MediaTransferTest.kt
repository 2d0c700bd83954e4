/*
 * Checks three ways media bytes reach a content URI: a PNG written for the clipboard, a share file
 * with URI-sensitive characters in its name, and a video streamed in base64 chunks through the
 * store tools page's JavaScript bridge. Each test reads the bytes back through the content
 * resolver and compares them with what was written. This checks the written file, the returned URI
 * and any clipboard entry together.
 */
package com.elvozo.app.media

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.VideoPickerMediaTransfer
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeStoreToolsActivity
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Copying images and web-tool media through the app's providers and the clipboard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTransferTest {
    /**
     * A bare activity gives the providers, the clipboard service and the content resolver a
     * context, and its resolver does every read-back.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Depth-first search that returns the view itself if it is a WebView, otherwise the first
     * WebView found among a group's children, or null for a leaf that is not one.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * The double-bangs throw when the clipboard holds no clip, so each caller also checks that
     * something was copied.
     */
    private fun clipUri() = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).uri

    @Test
    fun copiedImageIsServedFromTheWrittenFile() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = ShareFileProvider.writeClipboardImage(activity, png)
        ImageClipboard.copy(activity, listOf(uri), "推广二维码")

        assertEquals(uri, clipUri())
        // Reading through the clipboard's URI, rather than the written one, shows that the clip
        // points at the file's exact bytes.
        assertArrayEquals(png, activity.contentResolver.openInputStream(clipUri())!!.use { it.readBytes() })
    }

    @Test
    fun sharedFileWhoseNameHasAHashOrPercentOpens() {
        val bytes = byteArrayOf(1, 2, 3)
        // The name holds # and %, which carry meaning inside a URI, so the read below succeeding
        // shows the returned URI still reaches the written file.
        val uri = ShareFileProvider.writeShareFile(activity, bytes, "第#1期 100%.txt")

        assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun webToolVideoCopyLandsOnTheClipboardAsTheSameBytes() {
        // The bridge is bound to the signed-in account, so an account is saved before the tools
        // page is built.
        AuthStore.save(activity, "token-1", 7L, "Alice")
        // 300,000 patterned bytes take two appends at 200,000 per chunk: offset 0 with 200,000
        // bytes, then offset 200,000 with the remaining 100,000.
        val video = ByteArray(300_000) { (it * 31).toByte() }
        // The store tools page reaches the transfer through the bridge its screen installs.
        val tools = Robolectric.buildActivity(NativeStoreToolsActivity::class.java).setup().get()
        val web = webView(tools.window.decorView)!!
        val transfer = shadowOf(web).getJavascriptInterface("ElvoZoVideoMedia") as VideoPickerMediaTransfer
        val id = JSONObject(transfer.begin("copy", "video/mp4", "开奖/视频.mp4", video.size.toLong())).getString("id")
        var offset = 0
        while (offset < video.size) {
            val chunk = video.copyOfRange(offset, minOf(video.size, offset + 200_000))
            // Each append names the offset it starts at, matching the position the loop has
            // reached, and must answer ok before the next is sent.
            assertTrue(JSONObject(transfer.append(id, offset.toLong(), Base64.encodeToString(chunk, Base64.NO_WRAP))).getBoolean("ok"))
            offset += chunk.size
        }
        val result = JSONObject(transfer.finish(id))

        assertTrue(result.toString(), result.getBoolean("clipboardSaved"))
        // The sent name's slash comes back as a dash, and the name follows a dash after some
        // prefix.
        assertTrue(result.getString("uri").endsWith("-开奖-视频.mp4"))
        assertEquals(result.getString("uri"), clipUri().toString())
        assertArrayEquals(video, activity.contentResolver.openInputStream(clipUri())!!.use { it.readBytes() })
        // Once the account changes, the page's bridge refuses further work.
        AuthStore.save(activity, "token-2", 8L, "Bob")
        // After a different account is saved, the same bridge object answers begin with an error
        // text instead of a new id.
        assertTrue(transfer.begin("copy", "video/mp4", "a.mp4", 10).contains("账号已切换"))
    }
}
