/*
 * Builds a 1024 × 1024 PNG of random pixels, which compresses badly. Importing it without upload
 * leaves a thumbnail larger than MAX_THUMBNAIL_BYTES. prepareForSend must keep the main file's
 * length and produce a thumbnail of 1 to MAX_THUMBNAIL_BYTES bytes.
 */
package com.elvozo.app.chat.ui

import android.app.Application
import android.graphics.Bitmap
import com.elvozo.app.chat.media.CustomEmojiStore
import com.elvozo.app.chat.media.ImageCompressor
import com.elvozo.app.chat.net.AuthStore
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A stored emoji whose thumbnail is a full copy of a large image is still sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatCustomEmojiSendTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun largeStoredEmojiIsPreparedForSending(): Unit = runBlocking {
        // A session is saved first, and captureScope(0) is then expected to be non-null.
        AuthStore.save(app, "token-1", 7L, "Alice")
        // The fixed seed keeps the pixel data, and so the PNG size, the same from run to run.
        val random = Random(7)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)
                .apply { setPixels(IntArray(1024 * 1024) { random.nextInt() }, 0, 1024, 0, 0, 1024, 1024) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val scope = CustomEmojiStore.captureScope(0)!!
        val item = CustomEmojiStore.import(app, scope, upload = false) { png.inputStream() }!!
        // This precondition confirms that the stored thumbnail really is too large before
        // prepareForSend runs.
        assertTrue(item.thumb.length() > ImageCompressor.MAX_THUMBNAIL_BYTES)

        val prepared = CustomEmojiStore.prepareForSend(app, scope, item)

        assertEquals(item.file.length(), prepared.file.length())
        assertTrue(prepared.thumbFile.length() in 1..ImageCompressor.MAX_THUMBNAIL_BYTES)
    }
}
