/*
 * Robolectric tests that open the image editor the way the recommendation publication form does
 * and check what comes back to the form. open writes a 300×200 PNG draft where the form expects
 * it, builds the form from a saved Bundle, taps its edit button and builds the editor from the
 * intent the form started. export taps Done, passes the editor's result intent back to the form
 * under the original request code, waits until the form has switched to the edited file, and
 * decodes the picture from the form's JSON output. Native graphics mode makes the bitmaps real, so
 * pixel sizes and colours can be asserted, and waitFor drives the main looper while background
 * work finishes.
 */
package com.elvozo.app.editor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeRecommendationPublicationOptions
import com.elvozo.server.ElvozoServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The image editor as the recommendation publication form opens it: crop, text, undo, privacy mask. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The server is started and pointed at the app, so requests from the form and the editor reach
     * it; stop shuts it down after each test.
     */
    private val server = ElvozoServer().start().also { it.pointApp(app) }
    /**
     * A plain Activity hosts the form; activities started from it are read back through its
     * shadow.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var form: NativeRecommendationPublicationOptions
    /**
     * Holds the request code of the editor launch, so export can hand the result back under the
     * same code.
     */
    private var request = 0

    @After fun stop() = server.shutdown()

    /** Drafts a 300×200 picture in the form and opens the editor with the form's own button. */
    private fun open(draw: (Canvas) -> Unit = {}): ImageEditActivity {
        // The draft goes into cache/recommendation-publication/attachment-1.image; export later
        // waits until the form's path stops ending in that name.
        val draft = File(host.cacheDir, "recommendation-publication").apply { mkdirs() }.resolve("attachment-1.image")
        draft.outputStream().use {
            // The picture starts white, then the draw callback paints on it; PNG at quality 100
            // keeps every pixel exact.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE); draw(Canvas(this)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val parent = LinearLayout(host).also { host.setContentView(it) }
        // The Bundle restores the form with the draft as its image path, as if the user had
        // already attached it.
        form = NativeRecommendationPublicationOptions(host, CoroutineScope(Dispatchers.Main), parent,
            Bundle().apply { putString("publication.imagePath", draft.path) })
        tap(host, "编辑图片（裁剪、标注）")
        // The form starts the editor asynchronously, so the test waits until a start-for-result is
        // recorded.
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val started = shadowOf(host).nextStartedActivityForResult
        request = started.requestCode
        val editor = Robolectric.buildActivity(ImageEditActivity::class.java, started.intent).setup().get()
        // The editor loads its image in the background; the test waits until the EditorView has a
        // base bitmap.
        waitFor { view(editor).hasBase() }
        return editor
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 20 seconds; on each round the main looper is idled and the thread sleeps
        // 10 ms so background threads can progress, and check throws "timed out" after the
        // deadline.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first list of the view and all of its descendants, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() fails unless the editor holds exactly one EditorView.
     */
    private fun view(editor: Activity) = views(editor.window.decorView).filterIsInstance<EditorView>().single()

    /** Clicks the visible control showing or described by label. */
    private fun tap(activity: Activity, label: String) = views(activity.window.decorView).first {
        // Only shown views match; an ImageView has no text, so it is matched by content
        // description. first throws if nothing matches.
        it.isShown && ((it as? TextView)?.text?.toString() == label || (it is ImageView && it.contentDescription == label))
    }.performClick()

    /** Taps Done, hands the result back to the form and returns the picture the form would submit. */
    private fun export(editor: ImageEditActivity): Bitmap {
        tap(editor, editor.getString(R.string.editor_done))
        waitFor { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val result = shadowOf(editor).resultIntent
        // Decodes the file the editor wrote and requires its real size to equal the width and
        // height extras in the result.
        val image = BitmapFactory.decodeFile(result.getStringExtra("editor_result_path"))
        assertEquals(listOf(image.width, image.height), listOf(result.getIntExtra("editor_result_width", 0), result.getIntExtra("editor_result_height", 0)))
        // The result goes back under the original request code, as the framework would deliver it.
        form.onActivityResult(request, Activity.RESULT_OK, result)
        // Waits until the form's saved image path no longer ends in the draft's name; comparing
        // with false also keeps waiting while the path is null.
        waitFor { Bundle().also(form::saveState).getString("publication.imagePath")?.endsWith("attachment-1.image") == false }
        // form.apply writes imageData as a data URL; the text after the comma is the Base64 image.
        val data = Base64.decode(form.apply(JSONObject()).getString("imageData").substringAfter(","), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    private fun cropSquare(editor: ImageEditActivity) {
        tap(editor, editor.getString(R.string.editor_tool_crop))
        // A 1:1 crop of 300×200 keeps the shorter side, giving the 200×200 asserted below.
        tap(editor, "1:1")
        tap(editor, editor.getString(R.string.editor_confirm))
    }

    @Test
    fun squareCropComesBackToTheForm() {
        val editor = open()
        cropSquare(editor)
        val image = export(editor)
        assertEquals(listOf(200, 200), listOf(image.width, image.height))
    }

    @Test
    fun textIsDrawnIntoAPictureOfTheSameSize() {
        // The picture is filled blue, so any non-blue pixel after export shows that the text was
        // drawn into it.
        val editor = open { it.drawColor(Color.BLUE) }
        tap(editor, editor.getString(R.string.editor_tool_text))
        views(editor.window.decorView).filterIsInstance<EditText>().single().apply {
            setText("AB")
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        val image = export(editor)
        assertEquals(listOf(300, 200), listOf(image.width, image.height))
        val pixels = IntArray(300 * 200).also { image.getPixels(it, 0, 300, 0, 0, 300, 200) }
        assertTrue(pixels.any { it != Color.BLUE })
    }

    @Test
    fun undoRestoresThePictureBeforeTheCrop() {
        val editor = open()
        cropSquare(editor)
        // The crop leaves a 200-wide base; undo must restore 300×200 and leave a step that can be
        // redone.
        assertEquals(200, view(editor).base().width)
        tap(editor, editor.getString(R.string.editor_undo))
        assertEquals(listOf(300, 200), listOf(view(editor).base().width, view(editor).base().height))
        assertTrue(view(editor).stack.canRedo())
    }

    @Test
    fun resizingAnExistingTextKeepsTheNewSize() {
        val editor = open()
        tap(editor, editor.getString(R.string.editor_tool_text))
        val input = views(editor.window.decorView).filterIsInstance<EditText>().single()
        input.setText("AB")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val text = view(editor).stack.get(0) as TextOp
        // New text starts at 18 px; choosing the large size must change this same TextOp to 26 px
        // instead of adding another op.
        assertEquals(18f, text.sizePx, 0.01f)
        // Calls the editor's hook directly to reopen the input for the existing text op.
        editor.onRequestEditText(text)
        tap(editor, editor.getString(R.string.editor_size_large))
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(26f, text.sizePx, 0.01f)
    }

    @Test
    fun privacyToolMasksTheLinesTheServerFinds() {
        val user = server.state.createUser("13800000001", "secret123", "Alice")
        // A user and session are saved in AuthStore before the editor opens, so the privacy
        // request runs as a signed-in user.
        AuthStore.save(app, server.state.createSession(user), user.id, "Alice")
        val ink = Paint().apply { color = Color.BLACK }
        // Two black bars: x 30–170, y 40–60 has centre (100, 50) and height 20; x 50–250, y
        // 120–140 has centre (150, 130) and height 20.
        val editor = open { it.drawRect(30f, 40f, 170f, 60f, ink); it.drawRect(50f, 120f, 250f, 140f, ink) }
        tap(editor, editor.getString(R.string.editor_tool_privacy))
        val stack = view(editor).stack
        // The masks are added asynchronously; the test waits until the stack holds two ops.
        waitFor { stack.size() == 2 }

        // Each PrivacyOp is reduced to its rounded centre and full height (halfHeight × 2) for
        // comparison with the bars drawn above.
        val boxes = (0 until 2).map { stack.get(it) as PrivacyOp }.map { listOf(it.cx, it.cy, it.halfHeight * 2).map(Math::round) }
        assertEquals(listOf(listOf(100, 50, 20), listOf(150, 130, 20)), boxes)
        // The completion toast is formatted with the mask count, 2.
        assertEquals(editor.getString(R.string.editor_privacy_done, 2), ShadowToast.getTextOfLatestToast())
    }
}
