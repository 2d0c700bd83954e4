/*
 * Builds share intents, a rendered share picture and a details dialog for one chat message held as
 * a JSON snapshot with role, content, optional imageData and optional interrupted fields. The
 * public entry points pass the snapshot to NativeAiFavoriteStore.validate before reading fields.
 * share lets the user pick text or picture. The picture path runs picture to lay out and draw an
 * off-screen card, writes it as PNG through ShareFileProvider, and previews it before handing its
 * URI to imageIntent. Bitmaps are recycled by whichever step currently owns them.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.text.Spanned
import android.text.TextPaint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.elvozo.app.ShareFileProvider
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appTextColor

import io.noties.markwon.Markwon
import io.noties.markwon.SoftBreakAddsNewLinePlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableRowSpan

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * AI message details and share entry points.
 */
object NativeAiMessageActions {

    /**
     * A new Markwon instance is built on every call, with soft line breaks rendered as new lines
     * and tables enabled; both picture and details use it only for assistant content.
     */
    private fun markdownInstance(page: Activity): Markwon = Markwon.builder(page)
        .usePlugin(SoftBreakAddsNewLinePlugin.create())
        .usePlugin(TablePlugin.create(page))
        .build()

    /**
     * The user role is tested first, so the interrupted flag only changes the label of non-user
     * messages; getString throws a JSONException when role is absent.
     */
    private fun sourceLabel(snapshot: JSONObject): String = when {
        snapshot.getString("role") == "user" -> "我的提问"
        snapshot.optBoolean("interrupted") -> "AI回复（已停止）"
        else -> "AI回复"
    }

    /** Builds the text-share intent for one message. */
    fun textIntent(snapshot: JSONObject): Intent {
        NativeAiFavoriteStore.validate(snapshot)
        // The shared text is a header line with the role label, a blank line, then the content;
        // when imageData is non-blank, only a placeholder marker is appended, not the image
        // itself.
        val text = "云帆 · ${sourceLabel(snapshot)}\n\n" +
            snapshot.getString("content") +
            if (snapshot.optString("imageData").isNotBlank()) "\n\n[图片]" else ""
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "云帆AI聊天")
        }
    }

    /** Builds the picture-share intent with read permission on its stream URI. */
    fun imageIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The same URI also goes into clipData because FLAG_GRANT_READ_URI_PERMISSION applies to
        // the intent's data and clip URIs; this lets the receiving app open the stream.
        clipData = ClipData.newRawUri("AI聊天分享图片", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Shows text/image share choices. */
    fun share(page: Activity, snapshot: JSONObject, scope: CoroutineScope) {
        AlertDialog.Builder(page)
            .setTitle("分享消息")
            .setItems(arrayOf("分享文字", "分享图片")) { _, which ->
                if (which == 0) {
                    // Both a missing share target and an exception thrown while building the
                    // intent end up in this catch and become a long toast instead of a crash.
                    try {
                        page.startActivity(
                            Intent.createChooser(textIntent(snapshot), "分享AI消息")
                        )
                    } catch (error: Exception) {
                        Toast.makeText(
                            page, "分享面板无法打开：${error.message}", Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // Any item other than index 0 starts the picture flow, which shows its own
                    // progress dialog.
                    sharePicture(page, snapshot, scope)
                }
            }
            .show()
    }

    /** Renders the message into a size-bounded shareable picture; the attachment is decoded on IO. */
    suspend fun picture(page: Activity, snapshot: JSONObject): Bitmap {
        NativeAiFavoriteStore.validate(snapshot)
        // This is declared outside the try so the finally block can recycle the attachment whether
        // rendering succeeds or throws.
        var thumbnail: Bitmap? = null
        return try {
            // Blank or missing imageData leaves thumbnail null; otherwise decoding runs on the IO
            // dispatcher with 720 passed to the image store.
            thumbnail = snapshot.optString("imageData").takeIf { it.isNotBlank() }?.let {
                withContext(Dispatchers.IO) { NativeAiImageStorage.bitmap(it, 720) }
            }
            val density = page.resources.displayMetrics.density
            // Rounds to the nearest pixel, for example dp(20) at density 2.75 gives 55.5 and
            // truncates to 55.
            fun dp(value: Int) = (value * density + 0.5f).toInt()
            // Kept so the content view's text and width can be inspected after layout for table
            // spans.
            lateinit var content: TextView
            val card = LinearLayout(page).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(20), dp(20), dp(20))
                setBackgroundColor(AppColors.panel)
                addView(TextView(page).apply {
                    text = "云帆 · ${sourceLabel(snapshot)}"
                    textSize = 18f
                    setTextColor(AppColors.text)
                    setPadding(0, 0, 0, dp(16))
                })
                thumbnail?.let { source ->
                    addView(ImageView(page).apply {
                        setImageBitmap(source)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "分享的图片附件"
                    }, LinearLayout.LayoutParams(-1, dp(180)))
                }
                addView(TextView(page).apply {
                    textSize = 16f
                    setTextColor(AppColors.text)
                    setLineSpacing(dp(4).toFloat(), 1f)
                    if (snapshot.getString("role") == "assistant") {
                        markdownInstance(page).setMarkdown(this, snapshot.getString("content"))
                    } else {
                        text = snapshot.getString("content")
                    }
                }.also { content = it }, LinearLayout.LayoutParams(-1, -2))
            }
            // The card width is the screen width, capped at 1080 pixels.
            val width = minOf(1080, page.resources.displayMetrics.widthPixels)
            card.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // Height must be 1 to 8192 pixels and the area at most 8,000,000 pixels, computed as
            // Long to avoid Int overflow; at width 1080 the area cap binds first, allowing 7407
            // rows but not 7408.
            if (card.measuredHeight !in 1..8192 ||
                width * card.measuredHeight.toLong() > 8_000_000L
            ) {
                throw IllegalArgumentException("内容太长，无法生成完整图片，请选择分享文字")
            }
            // Layout must run before content.width is read for the probe and before the card is
            // drawn.
            card.layout(0, 0, width, card.measuredHeight)
            val text = content.text
            // Non-Spanned text, such as plain user content, yields no spans, so the table pass is
            // skipped.
            val markdownSpans = (text as? Spanned)?.getSpans(
                0, text.length, TableRowSpan::class.java
            ).orEmpty()
            if (markdownSpans.isNotEmpty()) {
                // Draw table rows once off-screen so they compute their sizes, then re-measure.
                val probe = Bitmap.createBitmap(
                    content.width, 1, Bitmap.Config.ARGB_8888
                )
                try {
                    val canvas = Canvas(probe)
                    // The paint is copied so that setting its colour does not alter the TextView's
                    // own paint.
                    val paint = TextPaint(content.paint)
                        .apply { color = content.currentTextColor }
                    for (span in markdownSpans) {
                        span.draw(
                            canvas, text as Spanned, (text as Spanned).getSpanStart(span),
                            (text as Spanned).getSpanEnd(span), 0f, 0, 0, 0, paint
                        )
                    }
                } finally {
                    // The probe is released even if a span's draw throws.
                    probe.recycle()
                }
                // Reassigning the same text forces the TextView to lay itself out again using the
                // sizes the rows computed during the probe draw.
                content.text = content.text
                card.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                // The height and area limits are checked again because table rows can grow the
                // card after the probe draw.
                if (card.measuredHeight !in 1..8192 ||
                    width * card.measuredHeight.toLong() > 8_000_000L
                ) {
                    throw IllegalArgumentException("内容太长，无法生成完整图片，请选择分享文字")
                }
                card.layout(0, 0, width, card.measuredHeight)
            }
            // The returned bitmap belongs to the caller, which must recycle it.
            Bitmap.createBitmap(width, card.measuredHeight, Bitmap.Config.ARGB_8888).also {
                card.draw(Canvas(it))
            }
        } finally {
            // The attachment has already been drawn into the output bitmap by card.draw, so it is
            // released on both success and failure.
            thumbnail?.recycle()
        }
    }

    /**
     * Shows a cancellable progress dialog, renders and stores the picture, then opens a preview
     * whose share button sends the stored file's URI.
     */
    private fun sharePicture(page: Activity, snapshot: JSONObject, scope: CoroutineScope) {
        // The job is null until launch returns; the cancel handlers read it only when they run.
        var job: Job? = null
        val busy = AlertDialog.Builder(page).setMessage("正在生成分享图片…")
            .setNegativeButton("取消") { _, _ -> job?.cancel() }.create()
        // Back presses and outside taps cancel the job too, not just the negative button.
        busy.setOnCancelListener { job?.cancel() }
        busy.show()
        job = scope.launch {
            // This variable tracks whether this coroutine still owns the bitmap and must recycle
            // it.
            var rendered: Bitmap? = null
            try {
                val bitmap = picture(page, snapshot)
                rendered = bitmap
                val uri = withContext(Dispatchers.IO) {
                    val bytes = ByteArrayOutputStream().apply {
                        // check throws IllegalStateException with this message if PNG compression
                        // reports failure, which is then shown in the error toast.
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)) {
                            "分享图片生成失败"
                        }
                    }.toByteArray()
                    // nanoTime in the file name keeps repeated shares from reusing the same name.
                    ShareFileProvider.writeShareFile(
                        page,
                        bytes,
                        "ai-message-${System.nanoTime()}.png"
                    )
                }
                busy.dismiss()
                val preview = ImageView(page).apply {
                    setImageBitmap(bitmap)
                    adjustViewBounds = true
                    contentDescription = "分享图片预览"
                }
                val dialog = AlertDialog.Builder(page)
                    .setTitle("分享图片预览")
                    .setView(
                        ScrollView(page).apply {
                            addView(
                                preview,
                                android.widget.FrameLayout.LayoutParams(
                                    -1,
                                    -2
                                )
                            )
                        }
                    )
                    .setNegativeButton("取消", null)
                    .setPositiveButton("分享") { _, _ ->
                        try {
                            page.startActivity(
                                Intent.createChooser(
                                    imageIntent(uri), "分享AI图片"
                                )
                            )
                        } catch (error: Exception) {
                            Toast.makeText(
                                page,
                                "分享面板无法打开：${error.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }.create()
                // The drawable is cleared before recycling so the ImageView never draws a recycled
                // bitmap.
                dialog.setOnDismissListener {
                    preview.setImageDrawable(null)
                    bitmap.recycle()
                }
                dialog.show()
                // The preview dialog now recycles the bitmap when dismissed.
                rendered = null
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that cancelling from the progress dialog ends the
                // coroutine instead of showing an error toast.
                throw cancelled
            } catch (error: Exception) {
                Toast.makeText(page, "分享失败：${error.message}", Toast.LENGTH_LONG).show()
            } finally {
                // This frees the bitmap only when a failure happened before the preview took
                // ownership; dismissing busy again after the earlier dismiss has no further
                // effect.
                rendered?.recycle()
                busy.dismiss()
            }
        }
    }

    /** Opens the message details dialog with selectable text. */
    fun details(
        page: Activity,
        snapshot: JSONObject,
        scope: CoroutineScope,
        onRemove: (() -> Unit)? = null
    ) {
        // Validation runs before any view is built, so the dialog is not shown for a snapshot that
        // fails it.
        NativeAiFavoriteStore.validate(snapshot)
        val density = page.resources.displayMetrics.density
        fun dp(value: Int) = (value * density + 0.5f).toInt()
        val body = LinearLayout(page).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            // An attachment gets a cropped 160dp thumbnail loaded through NativeAiImagePreview,
            // and tapping it opens the full preview; load errors are reported as toasts.
            snapshot.optString("imageData").takeIf { it.isNotBlank() }?.let { encoded ->
                addView(ImageView(page).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = "查看收藏图片"
                    setOnClickListener { NativeAiImagePreview.show(page, encoded) }
                    NativeAiImagePreview.thumbnail(this, encoded, scope) { message ->
                        Toast.makeText(page, message, Toast.LENGTH_LONG).show()
                    }
                }, LinearLayout.LayoutParams(-1, dp(160)))
            }
            addView(TextView(page).apply {
                textSize = 16f
                appTextColor { AppColors.text }
                // Selection is enabled so parts of the message can be copied from the dialog.
                setTextIsSelectable(true)
                setLineSpacing(dp(4).toFloat(), 1f)
                if (snapshot.getString("role") == "assistant") {
                    markdownInstance(page).setMarkdown(this, snapshot.getString("content"))
                } else {
                    text = snapshot.getString("content")
                }
            })
        }
        // The neutral remove button is added only when onRemove is given; Share reopens the text
        // or picture choice with the same scope.
        AlertDialog.Builder(page)
            .setTitle(sourceLabel(snapshot))
            .setView(ScrollView(page).apply { addView(body) })
            .setNegativeButton("关闭", null)
            .setPositiveButton("分享") { _, _ -> share(page, snapshot, scope) }
            .apply { onRemove?.let { setNeutralButton("取消收藏") { _, _ -> it() } } }
            .show()
    }
}
