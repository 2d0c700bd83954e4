/*
 * Converts the audio of a picker source into an AAC .m4a in the cache directory with Media3's
 * Transformer, for sources whose sound MediaMuxer cannot take as it is. The caller copies the
 * result's track 0 and deletes the file.
 */
package com.elvozo.app;

import android.app.Activity;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;

import java.io.File;

final class VideoPickerAudioCompatibility {
  private VideoPickerAudioCompatibility() {}

  /**
   * track is the source's first audio track (the one the caller found), which is the track the
   * export keeps once the video is removed. check throws to cancel.
   */
  static File toAac(Activity activity, File input, int track, Runnable check) throws Exception {
    File output = File.createTempFile("vp-audio-", ".m4a", activity.getCacheDir());
    try {
      EditedMediaItem audio = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
          .setRemoveVideo(true).build();
      VideoPickerNativeComposer.run(activity,
          new Composition.Builder(new EditedMediaItemSequence.Builder(audio).build()).build(),
          output, new VideoPickerNativeComposer.Progress() {
            @Override
            public void check() {
              check.run();
            }

            @Override
            public void update(int percent) {}
          });
      return output;
    } catch (Exception error) {
      output.delete();
      throw error;
    }
  }
}
