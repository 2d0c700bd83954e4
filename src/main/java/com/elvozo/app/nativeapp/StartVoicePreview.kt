/*
 * Downloads a voice sample and plays it through a MediaPlayer kept in the activity's player
 * fields, while the shared Ref holders record which voice and button own the current preview.
 * After the download, and again once playback starts, it checks those holders so that a preview
 * replaced by a later tap neither plays nor restyles the wrong button. Completion, playback errors
 * and download or prepare failures all clear the voice id and loading flag and restore the button.
 */
package com.elvozo.app.nativeapp

import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.widget.TextView
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun NativeProfessionalMarketingActivity.startVoicePreview(
    resource: NativeMarketingProfileResource,
    file: File,
    previewVoiceId: Ref.ObjectRef<String>,
    previewButton: Ref.ObjectRef<TextView?>,
    button: TextView,
    previewLoading: Ref.BooleanRef,
    previewAnimator: Ref.ObjectRef<ObjectAnimator?>
) {
    try {
        api.download(resource.previewPath, file)
        // Drop the download if another preview was started meanwhile.
        if (previewVoiceId.element != resource.id || previewButton.element !== button) {
            file.delete()
            return
        }
        // The listeners below compare against player, so once a later preview replaces this
        // instance, its callbacks do nothing.
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        playerFile = file
        playerFileOwned = true
        mediaPlayer.setDataSource(file.path)
        mediaPlayer.setOnCompletionListener {
            if (player === it) {
                releaseAudioPreview(it)
                previewVoiceId.element = ""
                previewLoading.element = false
                resetPreviewButton(previewAnimator, button)
            }
        }
        mediaPlayer.setOnErrorListener { failed, _, _ ->
            if (player === failed) {
                releaseAudioPreview(failed)
                previewVoiceId.element = ""
                previewLoading.element = false
                resetPreviewButton(previewAnimator, button)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        mediaPlayer.prepare()
        mediaPlayer.start()
        previewLoading.element = false
        if (previewVoiceId.element == resource.id && previewButton.element === button) {
            button.text = "❚❚"
            button.alpha = 1f
            button.contentDescription = "停止试听"
            pulsePreviewButton(previewAnimator, button)
        }
    } catch (cancelled: CancellationException) {
        file.delete()
        throw cancelled
    } catch (_: Exception) {
        file.delete()
        // Only a button that still owns the preview is reset; if the user has moved on, the newer
        // preview's state is left alone.
        if (previewButton.element === button) {
            previewVoiceId.element = ""
            previewLoading.element = false
            resetPreviewButton(previewAnimator, button)
        }
    }
}
