/*
 * Composes the picker's MP4 with Media3's Transformer: the source clip, cut to the plan's
 * durationMs, re-encoded to H.264 and AAC. Unless the plan is backgroundOnly, the glyph PNGs the
 * page staged in the job directory are drawn over the frames as the scenes.jsonl timeline places
 * them, and audioMode picks the sound: the clip's own ("original"), none ("off") or the staged
 * audio.media ("external"). encode blocks its caller (a worker thread) while the Transformer runs
 * on its own looper thread; Progress.check is polled throughout and its exception cancels the
 * export.
 */
package com.elvozo.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoPickerNativeComposer {
  /** check throws to stop the export; update receives 0..100. */
  interface Progress {
    void check();

    void update(int percent);
  }

  private VideoPickerNativeComposer() {}

  static void encode(Activity activity, File input, File output, File directory, JSONObject plan,
      Progress progress) throws Exception {
    long durationMs = plan.getLong("durationMs");
    boolean backgroundOnly = plan.optBoolean("backgroundOnly");
    String audioMode = backgroundOnly ? "original" : plan.optString("audioMode", "original");
    EditedMediaItem.Builder clip = new EditedMediaItem.Builder(clipped(input, durationMs))
        .setRemoveAudio(!"original".equals(audioMode));
    if (!backgroundOnly) {
      clip.setEffects(new Effects(ImmutableList.of(),
          ImmutableList.of(new OverlayEffect(ImmutableList.of(new SceneOverlay(directory))))));
    }
    List<EditedMediaItemSequence> sequences = new ArrayList<>();
    sequences.add(new EditedMediaItemSequence.Builder(clip.build()).build());
    if ("external".equals(audioMode)) {
      sequences.add(new EditedMediaItemSequence.Builder(new EditedMediaItem.Builder(
          clipped(new File(directory, "audio.media"), durationMs)).setRemoveVideo(true).build()).build());
    }
    run(activity, new Composition.Builder(sequences).build(), output, progress);
  }

  private static MediaItem clipped(File file, long durationMs) {
    return new MediaItem.Builder().setUri(Uri.fromFile(file))
        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
            .setEndPositionMs(durationMs).build())
        .build();
  }

  /**
   * Runs one export to output as H.264/AAC MP4 and waits for it, polling progress every 200 ms.
   * The Transformer lives on a private looper thread, which is quit when the export ends.
   */
  static void run(Activity activity, Composition composition, File output, Progress progress)
      throws Exception {
    HandlerThread thread = new HandlerThread("video-picker-composer");
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<Exception> failure = new AtomicReference<>();
    AtomicReference<Transformer> running = new AtomicReference<>();
    ProgressHolder holder = new ProgressHolder();
    try {
      handler.post(() -> {
        try {
          Transformer transformer = new Transformer.Builder(activity)
              .setLooper(thread.getLooper())
              .setVideoMimeType(MimeTypes.VIDEO_H264)
              .setAudioMimeType(MimeTypes.AUDIO_AAC)
              .addListener(new Transformer.Listener() {
                @Override
                public void onCompleted(Composition composition, ExportResult result) {
                  done.countDown();
                }

                @Override
                public void onError(Composition composition, ExportResult result,
                    ExportException error) {
                  failure.set(error);
                  done.countDown();
                }
              })
              .build();
          running.set(transformer);
          transformer.start(composition, output.getAbsolutePath());
        } catch (Exception error) {
          failure.set(error);
          done.countDown();
        }
      });
      while (!done.await(200, TimeUnit.MILLISECONDS)) {
        progress.check();
        handler.post(() -> {
          Transformer transformer = running.get();
          if (transformer != null
              && transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
            progress.update(Math.min(99, holder.progress));
          }
        });
      }
      if (failure.get() != null) throw failure.get();
      progress.update(100);
    } finally {
      // Cancelling a finished export does nothing; an abandoned one is stopped before the thread
      // quits.
      handler.post(() -> {
        Transformer transformer = running.get();
        if (transformer != null) transformer.cancel();
      });
      thread.quitSafely();
    }
  }

  /**
   * Draws the staged glyphs over each frame as the timeline places them at that frame's time. Each
   * scenes.jsonl line is {time (ms), delta:{count, updates:[[slot, glyph, x, y]]}}: count slots are
   * on screen, an update moves slot to glyph at (x, y), the glyph's top-left corner in frame
   * pixels, and other slots keep their last place.
   */
  static final class SceneOverlay extends BitmapOverlay {
    private final File directory;
    private final List<Long> times = new ArrayList<>();
    private final List<JSONObject> deltas = new ArrayList<>();
    private final List<Bitmap> glyphs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int[] slotGlyph = new int[0];
    private float[] slotX = new float[0];
    private float[] slotY = new float[0];
    private int count;
    /** Number of deltas applied to the slots; -1 forces a redraw. */
    private int applied = -1;
    private Bitmap frame;

    SceneOverlay(File directory) throws IOException {
      this.directory = directory;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          new FileInputStream(new File(directory, "scenes.jsonl")), StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null; ) {
          if (line.isEmpty()) continue;
          JSONObject record = new JSONObject(line);
          times.add(record.getLong("time"));
          deltas.add(record.getJSONObject("delta"));
        }
      } catch (org.json.JSONException error) {
        throw new IOException("号码时间轴无效", error);
      }
    }

    @Override
    public void configure(Size videoSize) {
      super.configure(videoSize);
      frame = Bitmap.createBitmap(videoSize.getWidth(), videoSize.getHeight(),
          Bitmap.Config.ARGB_8888);
      applied = -1;
    }

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
      long timeMs = presentationTimeUs / 1000;
      int target = 0;
      while (target < times.size() && times.get(target) <= timeMs) target++;
      if (target == applied) return frame;
      // Time runs forward during an export; going back replays the timeline from the start.
      if (applied < 0 || target < applied) {
        count = 0;
        applied = 0;
      }
      for (; applied < target; applied++) apply(deltas.get(applied));
      frame.eraseColor(Color.TRANSPARENT);
      Canvas canvas = new Canvas(frame);
      for (int slot = 0; slot < count; slot++) {
        Bitmap glyph = slotGlyph[slot] < 0 ? null : glyph(slotGlyph[slot]);
        if (glyph != null) canvas.drawBitmap(glyph, slotX[slot], slotY[slot], paint);
      }
      return frame;
    }

    private void apply(JSONObject delta) {
      int next = delta.optInt("count");
      if (next > slotGlyph.length) {
        int from = slotGlyph.length;
        slotGlyph = Arrays.copyOf(slotGlyph, next);
        Arrays.fill(slotGlyph, from, next, -1);
        slotX = Arrays.copyOf(slotX, next);
        slotY = Arrays.copyOf(slotY, next);
      }
      // Slots dropped by a smaller count start empty when a later count brings them back.
      for (int slot = next; slot < count; slot++) slotGlyph[slot] = -1;
      count = next;
      JSONArray updates = delta.optJSONArray("updates");
      for (int i = 0; updates != null && i < updates.length(); i++) {
        JSONArray update = updates.optJSONArray(i);
        int slot = update.optInt(0);
        slotGlyph[slot] = update.optInt(1);
        slotX[slot] = (float) update.optDouble(2);
        slotY[slot] = (float) update.optDouble(3);
      }
    }

    private Bitmap glyph(int index) {
      while (glyphs.size() <= index) {
        glyphs.add(BitmapFactory.decodeFile(
            new File(directory, "glyph-" + glyphs.size() + ".png").getAbsolutePath()));
      }
      return glyphs.get(index);
    }

    @Override
    public void release() throws androidx.media3.common.VideoFrameProcessingException {
      super.release();
      for (Bitmap glyph : glyphs) if (glyph != null) glyph.recycle();
      if (frame != null) frame.recycle();
    }
  }
}
