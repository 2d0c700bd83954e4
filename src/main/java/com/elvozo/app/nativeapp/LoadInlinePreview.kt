/*
 * Fetches a template's sample video through api and passes the file to onReady only when
 * api.current() holds and the activity is neither finishing nor destroyed.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingTemplate
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun NativeProfessionalMarketingActivity.loadInlinePreview(
    template: NativeMarketingTemplate,
    onReady: (File) -> Unit,
    onError: (String) -> Unit,
) {
    try {
        val file = api.inspirationVideo(template.videoPath)
        if (api.current() && !isFinishing && !isDestroyed) {
            onReady(file)
        } else {
            // Nobody can show the preview any more, so drop the downloaded file.
            file.delete()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A null exception message falls back to a fixed text.
        onError(error.message ?: "样片加载失败")
    }
}
