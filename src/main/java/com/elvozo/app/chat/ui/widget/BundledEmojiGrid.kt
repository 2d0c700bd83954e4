/*
 * Shows bundled emoji items in a scrolling grid, loading each cell's picture from the app's assets
 * and passing the tapped item to onPick. Each bind launches a coroutine in the caller's scope that
 * reads and decodes the asset on Dispatchers.IO, then sets the result back in the scope's own
 * context. Each cell keeps its running job, so clearing the cell cancels a stale load. Animated
 * drawables start and stop as cells attach, detach or are recycled.
 */
package com.elvozo.app.chat.ui.widget

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.chat.media.BundledEmojiStore
import com.elvozo.app.chat.media.LegacyImageDecoder
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appTextColor
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grid of app-bundled stickers and motion emojis shown at a fixed size (128dp). The column count
 * follows the view width, and each cell's decode job is cancelled when the cell is rebound or
 * recycled.
 */
class BundledEmojiGrid(
    context: Context,
    private val items: List<BundledEmojiStore.Item>,
    private val scope: CoroutineScope,
    private val onPick: (BundledEmojiStore.Item) -> Unit,
    ) : RecyclerView(context) {
  /**
   * Starts at two columns until the first size change sets the real count.
   */
  private val grid = GridLayoutManager(context, 2)

  init {
    layoutManager = grid
    adapter = Cells()
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    // Integer division floors, so a width of 2.9 reserved cells gives 2 columns; max keeps one
    // column when the width is below one cell or zero.
    grid.spanCount = max(1, width / ChatUi.dp(128 + 8))
  }

  private class Cell(
      val box: LinearLayout,
      val image: ImageView,
      val title: TextView,
  ) : RecyclerView.ViewHolder(box) {
    /**
     * Only the load for the current bind; each bind overwrites it.
     */
    var job: Job? = null

    /**
     * Dropping the drawable keeps the previous item's picture from showing while the new one
     * loads.
     */
    fun clear() {
      job?.cancel()
      (image.drawable as? Animatable)?.stop()
      image.setImageDrawable(null)
    }
  }

  private inner class Cells : RecyclerView.Adapter<Cell>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Cell {
      val box = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = android.view.Gravity.CENTER
        setPadding(3, 3, 3, 3)
      }
      val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
      val title = TextView(context).apply {
        textSize = 11f
        maxLines = 2
        gravity = android.view.Gravity.CENTER
        appTextColor { AppColors.text }
      }
      box.layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      box.addView(image, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ChatUi.dp(128)))
      box.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ChatUi.dp(32)))
      return Cell(box, image, title)
    }

    override fun onBindViewHolder(holder: Cell, position: Int) {
      // Cancels any load still running for the item this holder showed before.
      holder.clear()
      val item = items[position]
      holder.title.text = item.title
      holder.box.contentDescription =
          "发送${if (item.kind == "motion") "动图" else "表情"} ${item.title}"
      holder.box.setOnClickListener { onPick(item) }
      holder.job = scope.launch {
        try {
          val drawable = withContext(Dispatchers.IO) {
            // Motion items read the full file so they can animate; other items read only their
            // thumbnail.
            val path = if (item.kind == "motion") item.file else item.thumb
            context.assets.open("chat-custom-emojis/$path").use { bytes ->
              val data = bytes.readBytes()
              // ImageDecoder exists only from Android P, so older versions fall back to
              // LegacyImageDecoder.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                LegacyImageDecoder.drawable(data, ChatUi.dp(128))
              } else {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data))) { source, info, _ ->
                  val scale = minOf(1f, ChatUi.dp(128).toFloat() / maxOf(info.size.width, info.size.height))
                  source.setTargetSize(
                      maxOf(1, (info.size.width * scale).toInt()),
                      maxOf(1, (info.size.height * scale).toInt()),
                  )
                }
              }
            }
          }
          // If the holder was rebound or recycled during decoding, this throws rather than putting
          // an old item's picture into a reused cell.
          ensureActive()
          holder.image.setImageDrawable(drawable)
          (drawable as? Animatable)?.start()
        } catch (e: CancellationException) {
          // Rethrown so that cancellation is not shown as a failed preview.
          throw e
        } catch (e: Exception) {
          // Any other failure, such as a missing asset or undecodable data, leaves the image empty
          // and adds a suffix to the title.
          holder.title.text = "${item.title}（预览不可用）"
        }
      }
    }

    override fun onViewRecycled(holder: Cell) {
      holder.clear()
      super.onViewRecycled(holder)
    }

    /**
     * Pauses the animation off screen but keeps the drawable, so reattaching can resume it without
     * a new decode.
     */
    override fun onViewDetachedFromWindow(holder: Cell) {
      (holder.image.drawable as? Animatable)?.stop()
    }

    override fun onViewAttachedToWindow(holder: Cell) {
      (holder.image.drawable as? Animatable)?.start()
    }
  }
}
