/*
 * Loads a picked attachment on the IO dispatcher, then applies the result to the activity only
 * while its captured generation still equals activity.attachmentGeneration and the account still
 * matches the signed-in user. Once the generation moves on, the result, any error and the loading
 * reset are all dropped.
 */
package com.elvozo.app.chat.ui

import android.net.Uri
import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class PrepareAttachmentTask(
    private val generation: Long,
    private val activity: NativeAiActivity,
    private val kind: String,
    private val uri: Uri
) {
    suspend fun run() {
        try {
            val prepared = withContext(Dispatchers.IO) {
                PreparedAttachmentLoader(kind, activity, uri).prepare()
            }
            if (generation == activity.attachmentGeneration &&
                activity.account == AuthStore.userId()
            ) applyPrepared(prepared)
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as an
            // attachment error.
            throw error
        } catch (error: Exception) {
            if (generation == activity.attachmentGeneration) {
                activity.attachmentError = error.message ?: "素材处理失败，请重试"
            }
        } finally {
            finish()
        }
    }

    private fun applyPrepared(prepared: Array<String>) {
        // Indices follow the loader's array: 0 image data, 1 stored image ref, 2 asset id, 3 kind,
        // 4 name. Blank image data becomes null.
        activity.pendingImageData = prepared[0].takeIf { it.isNotBlank() }
        activity.pendingAssetId = prepared[2]
        activity.pendingAssetType = prepared[3]
        activity.pendingAssetName = prepared[4]
        activity.voicePreferences.edit()
            .apply {
                // Keys carry the account id so drafts stay per user. A blank ref leaves any
                // earlier stored ref untouched.
                if (prepared[1].isNotBlank()) {
                    putString("draft_image_ref_${activity.account}", prepared[1])
                }
                putString("draft_asset_id_${activity.account}", prepared[2])
                putString("draft_asset_type_${activity.account}", prepared[3])
                putString("draft_asset_name_${activity.account}", prepared[4])
            }
            .apply()
    }

    private fun finish() {
        // Runs on success and failure alike, but only the current generation clears the loading
        // flag and refreshes the attachment view.
        if (generation == activity.attachmentGeneration) {
            activity.attachmentLoading = false
            activity.updateAttachment()
        }
    }
}
