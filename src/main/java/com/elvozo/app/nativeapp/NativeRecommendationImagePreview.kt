/*
 * Downloads one recommendation image from a strictly matched API path, decodes it off the main
 * thread within size limits, and shows it in a scrolling dialog with a retry button. show builds
 * the views and dialog, then a local load function launches work in the caller's scope. Retry
 * calls load again, and dismissing the dialog cancels the running job and clears the image. An
 * auth snapshot taken when the dialog opens is checked after decoding, so a result for a changed
 * account is reported as an error instead of shown.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NativeRecommendationImagePreview {
    fun show(
        activity: Activity,
        api: NativeApiClient,
        scope: CoroutineScope,
        path: String,
    ) {
        // Only a positive numeric id with an optional positive contentVersion passes; anything
        // else throws before any view is built.
        require(Regex("""/api/business/recommendations/[1-9][0-9]*/image(?:\?contentVersion=[1-9][0-9]*)?""").matches(path)) {
            "推荐图片地址无效"
        }
        // Taken once per dialog, so retries still compare against the identity that was current
        // when the dialog opened.
        val snapshot = AuthStore.snapshot()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        val status = TextView(activity).apply {
            appTextColor(this) { AppColors.text }
            textSize = 14f
        }
        content.addView(status)
        val imageView = ImageView(activity).apply {
            contentDescription = "推荐原稿图片"
            adjustViewBounds = true
        }
        content.addView(imageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        val retry = Button(activity).apply {
            appControlTheme(this)
            text = "重新读取图片"
        }
        content.addView(retry, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // Shared by load and the dismiss listener; always holds the most recent launch.
        var loadJob: Job? = null
        val dialog = AlertDialog.Builder(activity)
            .setTitle("推荐原稿图片")
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton("关闭", null)
            .create()
        fun load() {
            // Cancelling the previous load keeps two requests from racing to write the image and
            // status.
            loadJob?.cancel()
            retry.isEnabled = false
            status.text = "正在读取原稿图片…"
            loadJob = scope.launch {
                try {
                    val data = api.requestBytes(path)
                    val bitmap = withContext(Dispatchers.Default) {
                        require(data.size <= 2 * 1024 * 1024) { "推荐图片超过2MB" }
                        // Read only the bounds first to reject oversized images before decoding
                        val ratio = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(data, 0, data.size, ratio)
                        // This also rejects data whose bounds could not be read, so the full
                        // decode below runs only on a plausible image.
                        require(ratio.outWidth in 1..4096 &&
                            ratio.outHeight in 1..4096 &&
                            ratio.outWidth.toLong() * ratio.outHeight.toLong() <= 16_000_000L) { "推荐图片尺寸无效" }
                        val options = BitmapFactory.Options().apply {
                            inSampleSize = 1
                            // For example, 4000x3000 gives 4000, then 2000, then 1000, so
                            // inSampleSize ends at 4 and the decode is about 1000x750.
                            while (max(ratio.outWidth, ratio.outHeight) / inSampleSize > 1600) {
                                inSampleSize *= 2
                            }
                        }
                        BitmapFactory.decodeByteArray(data, 0, data.size, options)
                            ?: error("推荐图片无法解码")
                    }
                    // A changed account throws here, and the generic handler below reports it as a
                    // load failure.
                    check(AuthStore.isCurrentIdentity(snapshot)) { "账号已变更" }
                    // The dialog may have been dismissed while decoding, so the bitmap is dropped
                    // instead of being set on a hidden view.
                    if (dialog.isShowing) {
                        imageView.setImageBitmap(bitmap)
                        status.text = ""
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation from retry or dismiss ends the coroutine
                    // instead of showing an error.
                    throw error
                } catch (error: Exception) {
                    status.text = "原稿图片读取失败：${error.message}"
                } finally {
                    // This runs on cancellation too, so the button never stays disabled.
                    retry.isEnabled = true
                }
            }
        }
        retry.setOnClickListener { load() }
        dialog.setOnDismissListener {
            loadJob?.cancel()
            imageView.setImageDrawable(null)
        }
        dialog.show()
        load()
    }
}
