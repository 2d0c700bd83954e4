/*
 * Builds the price field and recommendation-image controls inside a publication form, and keeps
 * any chosen image as a draft file in a private cache directory until `apply` copies price and
 * image into the submission payload. Picking, editing and downloading the original image all run
 * as coroutines. Each copies bytes into the draft directory after size, dimension and type checks,
 * then calls `render` to show the result. A `revision` counter lets a later pick or removal
 * override a slower result. `identity.requireCurrent` is checked after each async step. The host
 * activity must forward `onActivityResult` and `saveState`.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor
import com.elvozo.app.editor.ImageEditActivity
import com.elvozo.app.editor.ImageIo

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * When `state` is present, its saved values take priority over `original`, so a recreated activity
 * keeps edits that were never submitted.
 */
class NativeRecommendationPublicationOptions(private val activity: Activity, private val scope: CoroutineScope, parent: LinearLayout, state: Bundle?, original: JSONObject? = null) {
  private val owner = AuthStore.snapshot()
  private val identity = NativeRecommendationIdentity(activity, owner)
  private val price = EditText(activity).apply { contentDescription = "推荐价格"; hint = "0为免费，最高100000彩币"; inputType = InputType.TYPE_CLASS_NUMBER
    // The initial text comes from the saved draft first, then from `original`'s `priceCoins`, then
    // "0". The filter caps input at six digits.
    filters = arrayOf(InputFilter.LengthFilter(6)); appTextColor { AppColors.text }; setText(state?.getString("publication.price") ?: original?.optInt("priceCoins")?.toString() ?: "0") }
  private val notice = TextView(activity).apply { appTextColor { AppColors.muted }; textSize = 13f }
  private val image = ImageView(activity).apply { contentDescription = "待发布推荐图片"; adjustViewBounds = true; maxHeight = 600; scaleType = ImageView.ScaleType.FIT_CENTER }
  private val buttons = mutableListOf<Button>()
  /**
   * `path` only ever names a file in the `recommendation-publication` cache directory, because
   * every read goes through `owned`.
   */
  private var path: String? = state?.getString("publication.imagePath"); private var removed = state?.getBoolean("publication.removeImage") ?: false
  private val originalId = original?.optLong("id") ?: 0L
  /**
   * Both `isNull` checks are needed because `optString` on a JSON null returns the text "null",
   * which is not blank.
   */
  private val hasOriginal = original != null && ((!original.isNull("imagePath") && original.optString("imagePath").isNotBlank()) || (!original.isNull("imageUrl") && original.optString("imageUrl").isNotBlank()))
  /**
   * `editorSession` stays 0 until an edit starts. It is saved in the Bundle so an editor result
   * can still be matched after the activity is recreated.
   */
  private var enabled = true; private var busy = false; private var revision = 0; private var editorSession = state?.getLong("publication.editorSession") ?: 0L

  init {
    parent.addView(TextView(activity).apply { text = "价格与推荐图片"; textSize = 16f; appTextColor { AppColors.text } })
    parent.addView(price, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    parent.addView(TextView(activity).apply { text = "收费以彩币计价；审核通过后，读者在公开时间前需解锁。数字彩按北京时间21:00公开，竞彩在最早赛事开赛前10分钟公开。"; textSize = 13f; appTextColor { AppColors.muted } })
    parent.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    parent.addView(notice)
    val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    parent.addView(HorizontalScrollView(activity).apply { addView(row) })
    action(row, "选择或替换图片") {
      activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpeg", "image/webp")) }, PICK_IMAGE)
    }
    action(row, "编辑图片（裁剪、标注）") {
      // Without a draft there is nothing to edit. An existing server image must first be fetched
      // with "查看原图".
      val source = path ?: return@action run { notice.text = "请先选择图片；修改原图时请先点击查看原图。" }
      scope.launch { setBusy(true); try {
        // The draft is copied into the editor's own input file, so the editor never writes to the
        // draft. The extension follows the inspected type: png stays "png", webp stays "webp", and
        // jpeg becomes "jpg".
        editorSession = SystemClock.elapsedRealtimeNanos(); val input = withContext(Dispatchers.IO) { val bytes = owned(source).readBytes()
          val format = inspect(bytes); val directory = ImageIo.editDir(activity); if (!directory.isDirectory && !directory.mkdirs()) error("图片编辑目录创建失败")
          ImageIo.newInputFile(activity, editorSession, when (format) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }).also { it.writeBytes(bytes) } }
        checkCurrent(); activity.startActivityForResult(Intent(activity, ImageEditActivity::class.java).putExtra("editor_input_path", input.absolutePath).putExtra("editor_session_id", editorSession)
          .putExtra("editor_server_origin", ServerConfig.origin(activity)), EDIT_IMAGE)
      } catch (error: CancellationException) { throw error } catch (error: Exception) { notice.text = "无法打开图片编辑：" + error.message } finally { setBusy(false) } }
    }
    if (hasOriginal) action(row, "查看原图") {
      scope.launch { setBusy(true); try {
        val client = identity.client(NativeApiClient(activity, owner = owner))
        // Downloads the server copy of the image through the identity-wrapped client. The bytes
        // then pass through `save`, so they get the same checks as a picked file.
        val bytes = client.requestBytes("/api/business/recommendations/$originalId/image")
        val file = withContext(Dispatchers.IO) { save(bytes) }
        checkCurrent(); discard(path); path = file.absolutePath; removed = false; render()
      } catch (error: CancellationException) { throw error } catch (error: Exception) { notice.text = "原图读取失败：" + error.message } finally { setBusy(false) } }
    }
    // Incrementing `revision` makes any pick or edit result still in flight discard itself instead
    // of restoring an image.
    action(row, "移除推荐图片") { revision++; discard(path); path = null; removed = true; render() }
    render()
  }
  /**
   * Converts dp to pixels with rounding. At density 2.75, 48dp gives 132.5, which becomes 132.
   */
  private fun action(parent: LinearLayout, text: String, action: () -> Unit) { val dp = activity.resources.displayMetrics.density
    parent.addView(Button(activity).apply { appControlTheme(); this.text = text; minHeight = (48 * dp + 0.5f).toInt(); setPadding((12*dp + 0.5f).toInt(), (8*dp + 0.5f).toInt(), (12*dp + 0.5f).toInt(), (8*dp + 0.5f).toInt()); setOnClickListener { action() }; buttons.add(this) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
  internal fun checkCurrent() { identity.requireCurrent() }
  /**
   * Controls are usable only when the caller enabled them and no image job is running.
   */
  fun setEnabled(value: Boolean) { enabled = value; price.isEnabled = value && !busy; buttons.forEach { it.isEnabled = enabled && !busy } }
  internal fun setBusy(value: Boolean) { busy = value; setEnabled(enabled) }
  /**
   * Submission is refused while an image job runs, so the payload never holds a half-processed
   * image.
   */
  fun apply(payload: JSONObject): JSONObject { checkCurrent(); if (busy) error("图片仍在处理，请稍后提交")
    payload.put("priceCoins", NativeRecommendationPublication.price(price.text.toString()))
    if (removed) payload.put("removeImage", true)
    path?.let { val file = owned(it); if (!file.isFile) error("图片草稿已丢失，请重新选择")
      // Produces a data URI from the inspected type, e.g. "data:image/png;base64,…", with no line
      // breaks in the Base64 text.
      val bytes = file.readBytes(); payload.put("imageData", "data:" + inspect(bytes) + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)) }; return payload }
  fun summary(): String = if (NativeRecommendationPublication.price(price.text.toString()) == 0) "免费发布" else "收费${NativeRecommendationPublication.price(price.text.toString())}彩币"
  /**
   * Writes the same keys the constructor and `path` initialiser read back.
   */
  fun saveState(out: Bundle) { out.putString("publication.price", price.text.toString()); out.putString("publication.imagePath", path); out.putBoolean("publication.removeImage", removed); out.putLong("publication.editorSession", editorSession) }
  fun onActivityResult(request: Int, result: Int, data: Intent?): Boolean {
    // Returning false lets the host route request codes that belong to other components.
    if (request != PICK_IMAGE && request != EDIT_IMAGE) return false
    // The token lets a later pick or removal supersede this result.
    if (result == Activity.RESULT_OK && data != null && enabled) { val token = ++revision; scope.launch {
      setBusy(true); notice.text = "正在读取图片…"; try { val file = withContext(Dispatchers.IO) {
        if (request == PICK_IMAGE) { val input = activity.contentResolver.openInputStream(data.data ?: throw IllegalArgumentException("未收到图片")) ?: error("无法读取所选图片")
          // An editor result is accepted only if it carries the session id written when the editor
          // was opened. Results from an older or unknown session are rejected.
          save(input.use { it.readBytesBounded() }) } else { require(editorSession > 0 && data.getLongExtra("editor_session_id", 0) == editorSession) { "图片编辑会话已失效，请重新编辑" }
          val editedPath = requireNotNull(data.getStringExtra("editor_result_path"))
          val edited = File(editedPath).canonicalFile; val directory = ImageIo.editDir(activity).canonicalFile
          // The canonical result must sit directly in the edit directory and be named for this
          // session, e.g. "out-42.png" or "out-42.jpg".
          check(edited.parentFile == directory && edited.name.matches(Regex("out-$editorSession\\.(png|jpg)"))) { "图片编辑结果路径无效" }
          save(FileInputStream(edited).use { it.readBytesBounded() }) } }
        // Only the newest request may change the draft. If `revision` moved on while this job ran,
        // the file is deleted.
        checkCurrent(); if (token == revision) { discard(path); path = file.absolutePath; removed = false; render() } else file.delete()
    } catch (error: CancellationException) { throw error } catch (error: Exception) { notice.text = "图片处理失败：" + error.message } finally { setBusy(false) } } }
    return true
  }
  /**
   * Fails as soon as the running total would pass `MAX_BYTES`, so no more than 2 MiB is ever
   * buffered.
   */
  private fun InputStream.readBytesBounded(): ByteArray { val out = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = read(buffer); if (read < 0) break
      if (out.size() + read > MAX_BYTES) throw IllegalArgumentException("推荐图片不能超过2MB，请压缩后选择"); out.write(buffer, 0, read) }; val bytes = out.toByteArray(); return bytes }
  /**
   * `inspect` runs before anything is written, so invalid bytes never become a draft.
   * `createTempFile` gives each draft a unique name.
   */
  private fun save(bytes: ByteArray): File { inspect(bytes); val directory = File(activity.cacheDir, "recommendation-publication").apply { mkdirs() }
    return File.createTempFile("attachment-", ".image", directory).apply { writeBytes(bytes) } }
  /**
   * `canonicalFile` resolves ".." and symlinks. The parent must equal the draft directory exactly,
   * so subdirectories are rejected too.
   */
  private fun owned(value: String): File { val file = File(value).canonicalFile; val directory = File(activity.cacheDir, "recommendation-publication").canonicalFile
    require(file.parentFile == directory) { "图片草稿路径无效" }; return file }
  private fun discard(value: String?) { value?.let { runCatching { owned(it).delete() } } }
  private fun inspect(bytes: ByteArray): String { require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "推荐图片须在2MB以内" }
    // Decoding with `inJustDecodeBounds` reads only the header. On failure the width stays
    // negative, which fails the range check below.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    // Each side must be 1–4096 pixels and the area at most 16,000,000. A 4000×4000 image passes,
    // but 4096×4096 (16,777,216) does not.
    require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096 && bounds.outWidth.toLong() * bounds.outHeight <= 16_000_000L) { "图片无效或尺寸过大，请压缩后选择" }
    val type = requireNotNull(bounds.outMimeType); require(type in listOf("image/png", "image/jpeg", "image/webp")) { "只支持PNG、JPEG和WebP" }; return type }
  /**
   * Clears the preview first, so a failed read leaves no stale bitmap on screen.
   */
  private fun render() { image.setImageDrawable(null); image.visibility = View.GONE
    notice.text = if (removed) "本次提交将移除原图" else if (hasOriginal) "已保留原图，可以查看、替换或移除" else "可选：2MB以内的PNG、JPEG或WebP图片"
    path?.let { try { val bytes = owned(it).readBytes(); inspect(bytes); val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
      BitmapFactory.Options().apply { inSampleSize = 2 }) ?: error("图片无法解码"); image.setImageBitmap(bitmap); image.visibility = View.VISIBLE
      // The size uses integer division: 1,500,000 bytes shows as 1464KB.
      notice.text = "已选择图片 · ${bytes.size / 1024}KB；提交时上传" } catch (error: Exception) { notice.text = "图片草稿无法读取，请重新选择：" + error.message } } }
  /**
   * `MAX_BYTES` is 2,097,152, which both the stream reader and `inspect` enforce.
   */
  companion object { private const val PICK_IMAGE = 5611; private const val EDIT_IMAGE = 5612; private const val MAX_BYTES = 2 * 1024 * 1024 }
}
