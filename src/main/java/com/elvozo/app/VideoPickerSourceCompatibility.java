/*
 * Runs background video jobs for a picker, at most three registered at a time, and serves their
 * MP4 results back in base64 chunks. The prepare path copies a source file and, on the worker
 * executor, either passes it to VideoPickerNativeComposer or decodes it with SequentialFrames and
 * re-encodes it into H.264 through EncoderOutput. The compose path first stages glyph PNGs, a
 * scene timeline and optional audio in a per-job directory, then start hands them to the native
 * composer on a second executor. Callers poll status, fetch bytes with read by offset, and must
 * call cancel to free the slot and files. Public methods synchronize on the instance, and check
 * makes workers stop once the instance closes, the job is cancelled or the account changes.
 */
package com.elvozo.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Surface;

import com.elvozo.app.chat.net.AuthStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoPickerSourceCompatibility implements AutoCloseable {
  /**
   * Counts every entry in jobs, and only cancel removes entries, so ready or failed jobs keep
   * holding a slot until the caller cancels them.
   */
  private static final int MAX_JOBS = 3;
  /**
   * Running total of delta characters (String.length, not encoded bytes) accepted by scene across
   * one job.
   */
  private static final long MAX_SCENE_BYTES = 64L * 1024 * 1024;
  /**
   * Cumulative width times height over all glyphs of one job; a full 2048x2048 glyph is 4,194,304
   * pixels, so fewer than four of them fit.
   */
  private static final long MAX_GLYPH_PIXELS = 16_000_000L;
  private static final int MAX_GLYPHS = 2048;
  private final Activity activity;
  /**
   * Captured at construction; check compares it with the current AuthStore identity every time, so
   * work begun under one account stops after a switch.
   */
  private final AuthStore.Snapshot owner;
  /**
   * Guarded by the instance monitor because every method that touches it is synchronized; worker
   * threads only read and write Job fields.
   */
  private final Map<String, Job> jobs = new HashMap<>();
  /**
   * Runs prepare jobs one at a time in submission order, separately from compositionWorker, so a
   * long re-encode does not delay a composition queued there.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService compositionWorker = Executors.newSingleThreadExecutor();
  /**
   * Volatile because worker threads read it inside check while close sets it on another thread.
   */
  private volatile boolean closed;

  VideoPickerSourceCompatibility(Activity activity, AuthStore.Snapshot owner) {
    this.activity = activity;
    this.owner = owner;
  }

  /**
   * Called on caller threads and repeatedly inside worker loops; the thrown exception unwinds the
   * running encode, and the worker's catch records its message as the job error.
   */
  private void check(Job job) {
    if (closed || job.cancelled || !AuthStore.INSTANCE.isCurrentIdentity(owner))
      throw new IllegalStateException("视频转换已取消或账号已切换");
  }

  /**
   * A positive recordingDuration selects the frame-by-frame re-encode in encode; zero or less
   * selects the native composer path. The copy runs on the calling thread with the lock held, and
   * the job starts in state working.
   */
  synchronized JSONObject prepare(File source, long recordingDuration) throws Exception {
    if (jobs.size() >= MAX_JOBS) throw new IllegalStateException("正在处理视频，请等待当前任务完成");
    Job job = new Job();
    job.recordingDuration = recordingDuration;
    // Checked before creating the temp file, so a closed instance or switched account leaves no
    // copy behind.
    check(job);
    job.input = File.createTempFile("vp-source-", ".media", activity.getCacheDir());
    try (InputStream inputStream = new FileInputStream(source); OutputStream outputStream = new FileOutputStream(job.input)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = inputStream.read(buffer)) != -1; ) outputStream.write(buffer, 0, read);
    } catch (Exception error) {
      job.input.delete();
      throw error;
    }
    // The job is registered only after the copy succeeds, so a failed copy never takes a slot.
    jobs.put(job.id, job);
    // State moves from working to ready or error. The copied input is deleted in every outcome,
    // and the output is deleted on error or when the job was cancelled meanwhile.
    worker.execute(() -> {
      try {
        encode(job);
        // A cancel that lands just as encoding finishes still throws here, so the job ends as
        // error rather than ready.
        check(job);
        job.state = "ready";
      } catch (Exception error) {
        job.error = error.getMessage();
        job.state = "error";
        if (job.output != null) job.output.delete();
      } finally {
        job.input.delete();
        if (job.cancelled && job.output != null) job.output.delete();
      }
    });
    return new JSONObject().put("ok", true).put("job", job.id);
  }

  /**
   * Starts a job in state staging whose directory holds source.media, glyph-N.png files,
   * scenes.jsonl and optionally audio.media; mkdir fails if the directory already exists, and
   * nothing runs until start.
   */
  synchronized JSONObject compose(File source) throws Exception {
    if (jobs.size() >= MAX_JOBS) throw new IOException("正在处理视频，请等待当前任务完成");
    Job job = new Job();
    check(job);
    job.state = "staging";
    job.directory = new File(activity.getCacheDir(), "vp-compose-" + job.id);
    if (!job.directory.mkdir()) throw new IOException("无法创建视频合成目录");
    job.input = new File(job.directory, "source.media");
    try {
      copy(source, job.input);
    } catch (Exception error) {
      cleanup(job);
      throw error;
    }
    jobs.put(job.id, job);
    return new JSONObject().put("ok", true).put("job", job.id);
  }

  private void copy(File source, File target) throws Exception {
    try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
    }
  }

  /**
   * Shared guard for glyph, scene, audio and start; once start switches the state to working, any
   * later staging call fails.
   */
  private Job staging(String id) {
    Job job = require(id);
    check(job);
    if (!"staging".equals(job.state))
      throw new IllegalStateException("视频合成准备阶段已结束");
    return job;
  }

  /**
   * Glyphs must arrive in order from zero: index has to equal the number already stored, so after
   * glyphs 0 and 1 only index 2 is accepted. The base64 cap of 1,400,000 characters decodes to
   * about 1,050,000 bytes.
   */
  synchronized void glyph(String id, int index, String base64) throws Exception {
    Job job = staging(id);
    if (index != job.glyphs || index >= MAX_GLYPHS || base64 == null || base64.length() > 1_400_000)
      throw new IOException("文字贴图顺序或大小无效");
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Reads only the header dimensions without allocating pixels; bytes that are not a decodable
    // image leave outWidth at -1, which the next test rejects.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    // glyphPixels is increased inside the condition, so the comparison already includes this
    // glyph's area.
    if (options.outWidth <= 0 || options.outHeight <= 0 ||
        options.outWidth > 2048 || options.outHeight > 2048 ||
        (job.glyphPixels += (long) options.outWidth * options.outHeight) > MAX_GLYPH_PIXELS)
      throw new IOException("文字贴图超过合成上限");
    try (OutputStream output = new FileOutputStream(
        new File(job.directory, "glyph-" + index + ".png"))) {
      output.write(bytes);
    }
    // Incremented only after the file is written, so a failed write leaves the same index open for
    // another attempt.
    job.glyphs++;
  }

  /**
   * Appends one timeline step: times are milliseconds in 0..180,000 and strictly increasing. The
   * delta JSON gives count, the number of on-screen slots, and updates, each [slot, glyphIndex, x,
   * y] with finite coordinates.
   */
  synchronized void scene(String id, long timeMs, String delta) throws Exception {
    Job job = staging(id);
    if (timeMs < 0 || timeMs > 180_000 || timeMs <= job.lastScene ||
        delta == null || delta.length() > 262_144 ||
        (job.sceneBytes += delta.length()) > MAX_SCENE_BYTES)
      throw new IOException("号码时间轴顺序或大小无效");
    JSONObject payload = new JSONObject(delta);
    int count = payload.getInt("count");
    JSONArray updates = payload.getJSONArray("updates");
    // updates cannot be longer than count, since each slot may appear at most once.
    if (count < 0 || count > 4096 || updates.length() > count)
      throw new IOException("同屏文字超过合成上限");
    // Marks slots already updated in this delta so a repeated slot is rejected.
    BitSet changed = new BitSet();
    for (int index = 0; index < updates.length(); index++) {
      JSONArray update = updates.getJSONArray(index);
      int glyph = update.getInt(0);
      if (update.length() != 4 || glyph < 0 || glyph >= count || changed.get(glyph) ||
          update.getInt(1) < 0 || update.getInt(1) >= job.glyphs ||
          !Double.isFinite(update.getDouble(2)) || !Double.isFinite(update.getDouble(3)))
        throw new IOException("文字定位指令无效");
      changed.set(glyph);
    }
    // Every slot added since the previous scene needs an update: if the last count was 3 and this
    // one is 5, updates must include slots 3 and 4, and may also touch 0 to 2.
    for (int glyph = job.sceneCount; glyph < count; glyph++)
      if (!changed.get(glyph)) throw new IOException("新增文字指令不完整");
    job.sceneCount = count;
    JSONObject record = new JSONObject().put("time", timeMs).put("delta", payload);
    // Opens in append mode, so each call adds one JSON line of time and delta; lastScene advances
    // only after the write succeeds.
    try (Writer output = new OutputStreamWriter(new FileOutputStream(
        new File(job.directory, "scenes.jsonl"), true), StandardCharsets.UTF_8)) {
      output.write(record.toString());
      output.write('\n');
    }
    job.lastScene = timeMs;
  }

  /**
   * Overwrites audio.media on each call; start requires this file only when audioMode is external.
   */
  synchronized void audio(String id, File source) throws Exception {
    Job job = staging(id);
    copy(source, new File(job.directory, "audio.media"));
  }

  /**
   * Validates the plan against what was staged, creates the output and queues the native
   * composition. durationMs must lie between 1,000 and 180,000 with at least one scene and one
   * glyph.
   */
  synchronized JSONObject start(String id, String metadata) throws Exception {
    Job job = staging(id);
    JSONObject plan = new JSONObject(metadata);
    long durationMs = plan.getLong("durationMs");
    if (durationMs < 1000 || durationMs > 180_000 || job.lastScene < 0 || job.glyphs == 0)
      throw new IOException("合成时长或号码时间轴不完整");
    if (plan.optBoolean("dynamic")) {
      // For a dynamic plan the last scene must fall within one interval of the end: with
      // durationMs 10,000 and the default interval 100, lastScene must be at least 9,900;
      // intervals under 50 count as 50.
      long interval = Math.max(50, plan.optLong("intervalMs", 100));
      if (job.lastScene < durationMs - interval)
        throw new IOException("号码时间轴未覆盖视频尾段");
    }
    String audioMode = plan.optString("audioMode", "original");
    if (!Arrays.asList("original", "off", "external").contains(audioMode) ||
        ("external".equals(audioMode) && !new File(job.directory, "audio.media").isFile()))
      throw new IOException("所选音轨没有准备完成");
    job.output = File.createTempFile("vp-composed-", ".mp4", activity.getCacheDir());
    job.state = "working";
    // cleanup in finally removes the staging directory, including the copied source, whether
    // composition succeeds, fails or is cancelled.
    compositionWorker.execute(() -> {
      try {
        VideoPickerNativeComposer.encode(activity, job.input, job.output,
            job.directory, plan, new VideoPickerNativeComposer.Progress() {
          @Override
          public void check() {
            VideoPickerSourceCompatibility.this.check(job);
          }

          @Override
          public void update(int percent) {
            job.progress = percent;
          }
        });
        check(job);
        job.state = "ready";
      } catch (Exception error) {
        job.error = error.getMessage();
        job.state = "error";
        job.output.delete();
      } finally {
        cleanup(job);
        if (job.cancelled) job.output.delete();
      }
    });
    return new JSONObject().put("ok", true).put("job", job.id);
  }

  /**
   * Deletes only direct children; the directory can then be removed because this code creates no
   * subdirectories in it.
   */
  private void cleanup(Job job) {
    if (job.directory == null) return;
    File[] files = job.directory.listFiles();
    if (files != null) for (File file : files) file.delete();
    job.directory.delete();
  }

  /**
   * bytes stays 0 until the state is ready, so callers never size a read from a file still being
   * written; error is the empty string until a failure sets it.
   */
  synchronized String status(String id) throws Exception {
    Job job = require(id);
    check(job);
    return new JSONObject()
        .put("ok", true)
        .put("state", job.state)
        .put("progress", job.progress)
        .put("error", job.error)
        .put("bytes", job.output == null || !"ready".equals(job.state) ? 0 : job.output.length())
        .toString();
  }

  /**
   * Returns at most 256 KiB starting at offset; callers advance offset by the decoded length until
   * it reaches bytes. A 614,400-byte file comes back as 262,144, 262,144 and 90,112 bytes.
   */
  synchronized String read(String id, long offset) throws Exception {
    Job job = require(id);
    check(job);
    // An offset equal to the length is rejected, so reading past the last chunk fails instead of
    // returning an empty string.
    if (!"ready".equals(job.state) || offset < 0 || offset >= job.output.length())
      throw new IOException("转换视频读取范围无效");
    try (RandomAccessFile file = new RandomAccessFile(job.output, "r")) {
      file.seek(offset);
      byte[] bytes = new byte[(int) Math.min(256 * 1024, job.output.length() - offset)];
      file.readFully(bytes);
      return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
  }

  private Job require(String id) {
    Job job = jobs.get(id);
    if (job == null) throw new IllegalStateException("视频转换任务已失效");
    return job;
  }

  /**
   * Removes the job at once, freeing its slot. While the state is working the worker still owns
   * the files, and its finally deletes them because cancelled is now set; otherwise they are
   * deleted here.
   */
  synchronized void cancel(String id) {
    Job job = jobs.remove(id);
    if (job != null) {
      job.cancelled = true;
      if (!"working".equals(job.state)) {
        if (job.output != null) job.output.delete();
        if (job.input != null) job.input.delete();
        cleanup(job);
      }
    }
  }

  @Override
  public synchronized void close() {
    closed = true;
    for (String id : new ArrayList<>(jobs.keySet())) cancel(id);
    worker.shutdown();
    compositionWorker.shutdown();
  }

  /**
   * Re-encodes job.input into job.output. It first establishes a duration, then either delegates
   * to the native composer or decodes, redraws and encodes every frame and copies the audio
   * samples. Every codec, extractor and bitmap is released in the finally block.
   */
  private void encode(Job job) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    MediaExtractor extractor = new MediaExtractor();
    File audio = null;
    MediaCodec encoder = null;
    MediaMuxer muxer = null;
    Bitmap still = null;
    Surface surface = null;
    SequentialFrames frames = null;
    try {
      check(job);
      retriever.setDataSource(job.input.getAbsolutePath());
      extractor.setDataSource(job.input.getAbsolutePath());
      String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      long duration = value == null ? 0 : Long.parseLong(value);
      if (duration <= 0) {
        // Without a container duration, derive it from the last video sample time.
        MediaExtractor probe = new MediaExtractor();
        try {
          probe.setDataSource(job.input.getAbsolutePath());
          for (int i = 0; i < probe.getTrackCount(); i++) {
            if (probe.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                .startsWith("video/")) {
              probe.selectTrack(i);
              long lastUs = 0;
              while (probe.getSampleTime() >= 0) {
                check(job);
                lastUs = probe.getSampleTime();
                if (lastUs > 300_000_000) throw new IOException("视频超过5分钟");
                probe.advance();
              }
              // Adds 33,333 µs, one frame at 30 fps, to the last sample start: a last sample at
              // 9,966,667 µs gives 10,000 ms. The 300,000,000 µs limit above is five minutes.
              duration = (lastUs + 33_333L) / 1000L;
              break;
            }
          }
        } finally {
          probe.release();
        }
      }
      // Five minutes is the limit, with 5 seconds of tolerance (up to 305,000 ms) only for
      // recordings, whose own duration replaces this value below.
      if (duration <= 0 || (duration > 300_000 &&
          (job.recordingDuration <= 0 || duration > 305_000)))
        throw new IOException("转换视频时长必须为1毫秒至5分钟");
      // Files without a recording duration go through the native composer;
      // recordings are re-encoded frame by frame below.
      if (job.recordingDuration <= 0) {
        // Set on the job before encoding so the worker's error and cancel paths can delete it.
        job.output = File.createTempFile("vp-compatible-", ".mp4", activity.getCacheDir());
        VideoPickerNativeComposer.encode(activity, job.input, job.output,
            activity.getCacheDir(),
            new JSONObject().put("durationMs", duration).put("backgroundOnly", true),
            new VideoPickerNativeComposer.Progress() {
              @Override
              public void check() {
                VideoPickerSourceCompatibility.this.check(job);
              }

              @Override
              public void update(int percent) {
                job.progress = percent;
              }
            });
        return;
      }
      // From here the caller's recording length drives both the frame count and the audio cutoff.
      duration = job.recordingDuration;
      still = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
      if (still == null) throw new IOException("源文件没有可解码的视频画面");
      // Rounds dimensions down to even numbers with a floor of 2, since 4:2:0 H.264 encoding needs
      // even sizes: 1081x721 becomes 1080x720.
      int width = Math.max(2, still.getWidth() / 2 * 2);
      int height = Math.max(2, still.getHeight() / 2 * 2);
      int fps = 30;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        if (job.recordingDuration <= 0 && format.getString(MediaFormat.KEY_MIME)
            .startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
          fps = Math.max(1, Math.round(CompatMediaFormat.frameRate(format)));
          break;
        }
      }
      if (fps > 60) throw new IOException("源视频超过60帧，请先使用原生视频编辑器导出不超过60帧的视频");
      // Bitrate is width times height times fps divided by 3, but at least 8 Mbps: 1920x1080 at 30
      // fps gives 20,736,000 bits per second, under the 80 Mbps cap.
      long bitrate = Math.max(8_000_000L, ((long) width * height * fps) / 3);
      if (bitrate > 80_000_000L) throw new IOException("源视频尺寸或帧率超出高画质导出范围");
      // The first video track gets a sequential decoder that honours rotation metadata; without a
      // video track frames stays null and every frame is fetched from the retriever by timestamp
      // instead.
      for (int i = 0; i < extractor.getTrackCount(); i++)
        if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            .startsWith("video/")) {
          value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
          frames = new SequentialFrames(job, i, width, height, value == null ? 0 : Integer.parseInt(value));
          break;
        }
      // Surface-input AVC with VBR, a key frame each second and no B-frames, so output buffers
      // leave in input order, which EncoderOutput relies on when it numbers frames by arrival.
      MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      format.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitrate);
      format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
      format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
      format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      surface = encoder.createInputSurface();
      encoder.start();
      job.output = File.createTempFile("vp-compatible-", ".mp4", activity.getCacheDir());
      muxer = new MediaMuxer(job.output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      int audioTrack = -1;
      int muxerAudioTrack = -1;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) { audioTrack = i; break; }
      }
      // A non-AAC audio track is transcoded into a temporary AAC file; the extractor is reopened
      // on that file, where the audio is track 0. The audio track is added before the video track,
      // which EncoderOutput adds when it starts the muxer, since MediaMuxer accepts no tracks
      // after start.
      if (audioTrack >= 0) {
        if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(
            extractor.getTrackFormat(audioTrack).getString(MediaFormat.KEY_MIME))) {
          audio = VideoPickerAudioCompatibility.toAac(
              activity, job.input, audioTrack, () -> check(job));
          extractor.release();
          extractor = new MediaExtractor();
          extractor.setDataSource(audio.getAbsolutePath());
          audioTrack = 0;
        }
        muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
      }
      EncoderOutput outputWriter = new EncoderOutput(encoder, muxer, job, fps);
      // Rounds up so a partial frame at the end still gets one: 10,050 ms at 30 fps is 301.5,
      // giving 302 frames.
      int frameCount = (int) Math.ceil(duration * fps / 1000d);
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      for (int i = 0; i < frameCount; i++) {
        check(job);
        Bitmap bitmap = frames == null
            ? (i == 0
                ? still
                : retriever.getFrameAtTime(i * 1_000_000L / fps, MediaMetadataRetriever.OPTION_CLOSEST))
            : frames.at(i * 1_000_000L / fps);
        if (bitmap == null) throw new IOException("无法读取第" + (i + 1) + "帧");
        try {
          // Draws straight onto the encoder's input surface, scaling the bitmap to width by
          // height; posting the canvas submits the frame to the encoder.
          Canvas canvas = surface.lockCanvas(null);
          try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
          } finally {
            surface.unlockCanvasAndPost(canvas);
          }
        } finally {
          // Bitmaps from SequentialFrames are its single reused buffer and the first frame is
          // still, so only per-frame retriever bitmaps are recycled here.
          if (bitmap != still && frames == null) bitmap.recycle();
        }
        // A non-blocking drain after each frame keeps encoded output moving so the encoder keeps
        // accepting input.
        outputWriter.drain(false);
        // Frames account for 0 to 95 percent; 100 is set only after the audio is copied and the
        // muxer is stopped.
        job.progress = (i + 1) * 95 / frameCount;
      }
      encoder.signalEndOfInputStream();
      outputWriter.drain(true);
      // Each written non-config buffer increments count, so a mismatch means the encoder emitted a
      // different number of frames than were drawn.
      if (outputWriter.count != frameCount)
        throw new IOException("视频转换帧数不完整：" + outputWriter.count + "/" + frameCount);
      // Audio samples are copied without re-encoding after all video is written, keeping their
      // original timestamps and sync flags.
      if (audioTrack >= 0) {
        extractor.selectTrack(audioTrack);
        ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
          check(job);
          buffer.clear();
          int size = extractor.readSampleData(buffer, 0);
          if (size < 0) break;
          // Keep the exported audio bound to the duration of the copied video.
          if (job.recordingDuration > 0 &&
              extractor.getSampleTime() >= duration * 1000) break;
          buffer.position(0);
          buffer.limit(size);
          int extractorFlags = extractor.getSampleFlags();
          if ((extractorFlags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0)
            throw new IOException("不支持导出加密音频样本");
          info.set(0, size, extractor.getSampleTime(),
              ((extractorFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                  ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0) |
              ((extractorFlags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0
                  ? MediaCodec.BUFFER_FLAG_PARTIAL_FRAME : 0));
          muxer.writeSampleData(muxerAudioTrack, buffer, info);
          extractor.advance();
        }
      }
      // Stopping the muxer finalizes the MP4; on any exception the finally block releases it
      // without stopping.
      muxer.stop();
      job.progress = 100;
    } finally {
      if (frames != null) frames.close();
      if (still != null) still.recycle();
      retriever.release();
      extractor.release();
      if (audio != null) audio.delete();
      if (surface != null) surface.release();
      if (encoder != null) {
        // stop can throw when the codec never started or is in an error state; release must still
        // run.
        try { encoder.stop(); } catch (RuntimeException ignored) {}
        encoder.release();
      }
      if (muxer != null) muxer.release();
    }
  }

  /**
   * Counters and files are touched only under the instance lock on caller threads; the volatile
   * fields are shared with worker threads. state is staging, working, ready or error.
   */
  private static final class Job {
    String id = UUID.randomUUID().toString();
    File input;
    File output;
    File directory;
    int glyphs;
    int sceneCount;
    long glyphPixels;
    long recordingDuration;
    long sceneBytes;
    /**
     * -1 means no scene yet, which start rejects.
     */
    long lastScene = -1;
    volatile int progress;
    volatile String state = "working";
    volatile String error = "";
    volatile boolean cancelled;
  }

  /**
   * Decodes one video track strictly forward and converts frames to ARGB. It never seeks, so at
   * must be called with non-decreasing times, and every call returns the same reused bitmap, which
   * is only valid until the next call.
   */
  private final class SequentialFrames implements AutoCloseable {
    final Job job;
    final MediaExtractor input = new MediaExtractor();
    final int width;
    final int height;
    final int rotation;
    final int[] pixels;
    MediaCodec decoder;
    boolean inputEnd;
    boolean outputEnd;
    Bitmap last;
    final byte[][] planes = new byte[3][];

    SequentialFrames(Job job, int track, int width, int height, int rotation)
        throws Exception {
      this.job = job;
      this.width = width;
      this.height = height;
      // Folds any rotation into 0..359, so -90 becomes 270.
      this.rotation = ((rotation % 360) + 360) % 360;
      pixels = new int[width * height];
      try {
        input.setDataSource(job.input.getAbsolutePath());
        input.selectTrack(track);
        MediaFormat format = input.getTrackFormat(track);
        // Flexible YUV makes the decoder hand out YUV_420_888 Images, the only format bitmap
        // accepts.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
      } catch (Exception error) {
        close();
        throw error;
      }
    }

    Bitmap at(long timeUs) throws Exception {
      // The 15-second deadline is renewed whenever an output buffer arrives without a usable
      // frame, so only a stalled decoder times out.
      long deadline = SystemClock.elapsedRealtime() + 15_000;
      while (!outputEnd) {
        check(job);
        if (SystemClock.elapsedRealtime() > deadline)
          throw new IOException("录制画面解码超时");
        if (!inputEnd) {
          // Feeds at most one sample per pass, with 10 ms waits, and queues end of stream once the
          // track runs out.
          int index = decoder.dequeueInputBuffer(10_000);
          if (index >= 0) {
            ByteBuffer buffer = decoder.getInputBuffer(index);
            buffer.clear();
            int size = input.readSampleData(buffer, 0);
            if (size < 0) {
              decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputEnd = true;
            } else {
              decoder.queueInputBuffer(index, 0, size, input.getSampleTime(), 0);
              input.advance();
            }
          }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = decoder.dequeueOutputBuffer(info, 10_000);
        if (index < 0) continue;
        Bitmap bitmap = null;
        try {
          outputEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          // Frames earlier than the request are released unconverted: at 30 fps the request for
          // frame 3 is 100,000 µs, so frames at 0, 33,333 and 66,667 are skipped and the frame at
          // 100,000 is converted. At end of stream the final frame is taken even if it is early.
          if (info.size > 0 && (info.presentationTimeUs >= timeUs || outputEnd)) {
            Image image = decoder.getOutputImage(index);
            if (image == null) throw new IOException("录制解码器未提供YUV画面");
            try {
              bitmap = bitmap(image);
            } finally {
              image.close();
            }
          }
        } finally {
          decoder.releaseOutputBuffer(index, false);
        }
        if (bitmap != null) {
          if (last != null && last != bitmap) last.recycle();
          last = bitmap;
          return bitmap;
        }
        deadline = SystemClock.elapsedRealtime() + 15_000;
      }
      // After the stream ends, later requests repeat the last decoded frame, padding the video to
      // the requested frame count.
      if (last == null) throw new IOException("录制文件没有视频帧");
      return last;
    }

    /**
     * Copies the three planes into reusable arrays, maps each output pixel to a source pixel
     * within the crop rectangle by nearest neighbour with rotation applied, and converts
     * limited-range BT.601 YUV to RGB in fixed point scaled by 256.
     */
    Bitmap bitmap(Image image) throws Exception {
      if (image.getFormat() != ImageFormat.YUV_420_888)
        throw new IOException("录制解码器颜色格式不受支持");
      Rect crop = image.getCropRect();
      Image.Plane[] imagePlanes = image.getPlanes();
      int[] rowStrides = new int[3];
      int[] pixelStrides = new int[3];
      for (int i = 0; i < 3; i++) {
        ByteBuffer buffer = imagePlanes[i].getBuffer();
        int size = buffer.remaining();
        if (planes[i] == null || planes[i].length < size) planes[i] = new byte[size];
        buffer.get(planes[i], 0, size);
        rowStrides[i] = imagePlanes[i].getRowStride();
        pixelStrides[i] = imagePlanes[i].getPixelStride();
      }
      byte[] yPlane = planes[0];
      byte[] uPlane = planes[1];
      byte[] vPlane = planes[2];
      boolean transposed = rotation == 90 || rotation == 270;
      // Lookup tables computed once per frame; when transposed, output columns pick source rows.
      // With rotation 180 the first output column reads crop.right - 1, and with rotation 90 it
      // reads the bottom crop row.
      int[] columns = new int[width];
      int[] rows = new int[height];
      for (int x = 0; x < width; x++) {
        columns[x] = transposed
            ? (rotation == 90 ? crop.bottom - 1 - crop.height() * x / width
                : crop.top + crop.height() * x / width)
            : (rotation == 180 ? crop.right - 1 - crop.width() * x / width
                : crop.left + crop.width() * x / width);
      }
      for (int y = 0; y < height; y++) {
        rows[y] = transposed
            ? (rotation == 270 ? crop.right - 1 - crop.width() * y / height
                : crop.left + crop.width() * y / height)
            : (rotation == 180 ? crop.bottom - 1 - crop.height() * y / height
                : crop.top + crop.height() * y / height);
      }
      for (int y = 0; y < height; y++) {
        check(job);
        for (int x = 0; x < width; x++) {
          int sourceX = transposed ? rows[y] : columns[x];
          int sourceY = transposed ? columns[x] : rows[y];
          int Y = (yPlane[sourceY * rowStrides[0] + sourceX * pixelStrides[0]] & 0xff) - 16;
          // 4:2:0 chroma covers 2x2 luma pixels; row and pixel strides make the same indexing work
          // for planar and interleaved chroma layouts.
          int chromaY = sourceY / 2;
          int chromaX = sourceX / 2;
          int U = (uPlane[chromaY * rowStrides[1] + chromaX * pixelStrides[1]] & 0xff) - 128;
          int V = (vPlane[chromaY * rowStrides[2] + chromaX * pixelStrides[2]] & 0xff) - 128;
          // Luma below 16 is clamped to 0 before scaling, and each channel is clamped to 0..255
          // afterwards.
          Y = Math.max(0, Y) * 298;
          int red = (Y + 409 * V + 128) >> 8;
          int green = (Y - 100 * U - 208 * V + 128) >> 8;
          int blue = (Y + 516 * U + 128) >> 8;
          pixels[y * width + x] = 0xff000000
              | (Math.max(0, Math.min(255, red)) << 16)
              | (Math.max(0, Math.min(255, green)) << 8)
              | Math.max(0, Math.min(255, blue));
        }
      }
      // One bitmap is created lazily and overwritten each frame, which is why callers must not
      // recycle or keep it.
      if (last == null) last = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      last.setPixels(pixels, 0, width, 0, 0, width, height);
      return last;
    }

    @Override
    public void close() {
      if (last != null) last.recycle();
      input.release();
      if (decoder != null) {
        try { decoder.stop(); } catch (RuntimeException ignored) {}
        decoder.release();
      }
    }
  }

  /**
   * Moves encoded buffers from the codec into the muxer, starting the muxer on the first format
   * change and stamping each frame at count divided by fps: at 30 fps, frame 3 lands at 100,000
   * µs.
   */
  private final class EncoderOutput {
    final MediaCodec codec;
    final MediaMuxer muxer;
    final Job job;
    final int fps;
    int track = -1;
    boolean started;
    int count;

    EncoderOutput(MediaCodec codec, MediaMuxer muxer, Job job, int fps) {
      this.codec = codec;
      this.muxer = muxer;
      this.job = job;
      this.fps = fps;
    }

    /**
     * With endOfStream false it returns as soon as no output is ready; with true it polls every 10
     * ms until the end-of-stream buffer, all within one 15-second deadline that is not renewed.
     */
    void drain(boolean endOfStream) throws Exception {
      long deadline = SystemClock.elapsedRealtime() + 15_000;
      while (true) {
        check(job);
        if (SystemClock.elapsedRealtime() > deadline)
          throw new IOException("视频编码结束超时");
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = codec.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
          if (!endOfStream) return;
          continue;
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // A second format change would need a new muxer track after start, which MediaMuxer does
          // not allow.
          if (started) throw new IOException("视频编码格式重复变化");
          track = muxer.addTrack(codec.getOutputFormat());
          muxer.start();
          started = true;
          continue;
        }
        if (index < 0) continue;
        try {
          // Codec config buffers are skipped because the muxer already received that data through
          // the output format passed to addTrack.
          if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            if (!started) throw new IOException("视频编码格式未就绪");
            ByteBuffer buffer = codec.getOutputBuffer(index);
            info.presentationTimeUs = count++ * 1_000_000L / fps;
            muxer.writeSampleData(track, buffer, info);
          }
        } finally {
          codec.releaseOutputBuffer(index, false);
        }
        // The flags stay readable in info after the buffer is released, so the end-of-stream
        // buffer is still returned to the codec first.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
      }
    }
  }
}
