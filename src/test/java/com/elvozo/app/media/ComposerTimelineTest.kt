// In the composer's package: its timeline overlay is package-private.
package com.elvozo.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.media3.common.util.Size
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Media3's Transformer needs the device's codecs and GL, which Robolectric lacks, so the composed
 * export itself cannot run here; this checks what each frame gets drawn over it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposerTimelineTest {
    @Test
    fun glyphsFollowTheSceneTimeline() {
        val dir = Files.createTempDirectory("compose").toFile()
        listOf(Color.RED, Color.BLUE).forEachIndexed { i, color ->
            File(dir, "glyph-$i.png").outputStream().use {
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        File(dir, "scenes.jsonl").writeText(
            """{"time":0,"delta":{"count":2,"updates":[[0,0,5,5],[1,1,30,5]]}}""" + "\n" +
                """{"time":100,"delta":{"count":1,"updates":[[0,1,50,20]]}}""" + "\n")
        val overlay = VideoPickerNativeComposer.SceneOverlay(dir).apply { configure(Size(80, 40)) }

        var frame = overlay.getBitmap(50_000)
        assertEquals(listOf(Color.RED, Color.BLUE, 0), listOf(frame.getPixel(8, 8), frame.getPixel(33, 8), frame.getPixel(53, 23)))
        frame = overlay.getBitmap(150_000)
        assertEquals(listOf(0, 0, Color.BLUE), listOf(frame.getPixel(8, 8), frame.getPixel(33, 8), frame.getPixel(53, 23)))
        // Seeking back replays the timeline from its start.
        assertEquals(Color.RED, overlay.getBitmap(0).getPixel(8, 8))
    }
}
