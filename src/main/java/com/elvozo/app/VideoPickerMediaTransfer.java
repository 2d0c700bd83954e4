/*
 * Receives media from a WebView page in base64 chunks, writes it to a cache file, then either
 * hands it to VideoPickerSourceCompatibility for preparation or composition, or delivers it to the
 * gallery, a share sheet or the clipboard. A page calls begin, then append repeatedly, then finish
 * or cancel, all keyed by the id begin returns. Only one transfer is active at a time, and the
 * synchronized methods share the transfer fields. Composition calls are forwarded to
 * sourceCompatibility. Nearly every bridge method first re-checks that the signed-in identity
 * captured at construction is still current.
 */
package com.elvozo.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.elvozo.app.chat.net.AuthStore;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class VideoPickerMediaTransfer implements AutoCloseable {
    private final Activity activity;
    /**
     * Identity captured when the bridge was created; checkOwner compares it against the current
     * AuthStore identity so a page opened under one account cannot act after a switch.
     */
    private final AuthStore.Snapshot owner;
    private java.io.File file;
    private java.io.FileOutputStream output;
    /**
     * Non-null exactly while a transfer is open; requireId compares against it, and clear resets
     * it to null.
     */
    private String id;
    private String mime;
    private String name;
    private String action;
    /**
     * Prepared id set by setCompositionAudio and passed to sourceCompatibility.audio when a
     * compose-audio transfer finishes; begin resets it to null.
     */
    private String compositionTarget;
    private long expected;
    private long received;
    /**
     * Volatile so unsynchronized bridge calls see close immediately through checkOwner.
     */
    private volatile boolean closed;
    private long recordingDuration;
    /**
     * Running SHA-256 of the appended bytes, created only for save, copy and share, whose output
     * is read back and compared in verifyDestination.
     */
    private MessageDigest incomingDigest;
    private final VideoPickerSourceCompatibility sourceCompatibility;
    public VideoPickerMediaTransfer(Activity activity, AuthStore.Snapshot owner) {
        this.activity = activity;
        this.owner = owner;
        sourceCompatibility = new VideoPickerSourceCompatibility(activity, owner);
    }
    @JavascriptInterface
    public long identityRevision() { return AuthStore.INSTANCE.identityRevision(); }
    @JavascriptInterface
    public String compositionGlyph(String id, int codePoint, String pngBase64) {
        // Failures, including a stale identity, come back as a JSON object with ok false rather
        // than as an exception.
        try { checkOwner(); sourceCompatibility.glyph(id, codePoint, pngBase64); return "{\"ok\":true}"; }
        catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public String compositionScene(String id, long timestampUs, String sceneJson) {
        try { checkOwner(); sourceCompatibility.scene(id, timestampUs, sceneJson); return "{\"ok\":true}"; }
        catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public String compositionScenes(String id, String scenesJson) {
        try {
            checkOwner();
            // The raw JSON text is capped at 1 << 20 = 1,048,576 characters before parsing.
            if (scenesJson == null || scenesJson.length() > 1 << 20) throw new IllegalArgumentException("号码批量数据过大");
            org.json.JSONArray scenes = new org.json.JSONArray(scenesJson);
            // Each entry is a two-element array of timestamp and scene object. Entries are
            // forwarded one by one, so if a later entry fails, the earlier ones have already been
            // applied.
            if (scenes.length() < 1 || scenes.length() > 20) throw new IllegalArgumentException("号码批量数量无效");
            for (int index = 0; index < scenes.length(); index += 1) {
                org.json.JSONArray item = scenes.getJSONArray(index);
                sourceCompatibility.scene(id, item.getLong(0), item.getJSONObject(1).toString());
            }
            return "{\"ok\":true}";
        } catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public String startComposition(String id, String optionsJson) {
        try { checkOwner(); return sourceCompatibility.start(id, optionsJson).toString(); }
        catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public synchronized String setCompositionAudio(String id, String preparedId) {
        // Accepted only for the open transfer's id and only while that transfer was begun as
        // compose-audio.
        try { checkOwner(); requireId(id); if (!"compose-audio".equals(action)) throw new IllegalArgumentException("音轨传输模式无效"); compositionTarget = preparedId; return "{\"ok\":true}"; }
        catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public String sourceStatus(String id) {
        try { checkOwner(); return sourceCompatibility.status(id); }
        catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public String readSource(String id, long offset) {
        // The identity check sits outside the try, and read failures are rethrown, so unlike the
        // other bridge methods this one reports errors as exceptions, not JSON.
        checkOwner();
        try { return sourceCompatibility.read(id, offset); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    @JavascriptInterface
    public void releaseSource(String id) { sourceCompatibility.cancel(id); }

    private void checkOwner() {
        // Fails after close, for a snapshot without a positive user id, or once AuthStore no
        // longer considers the snapshot current.
        if (closed || owner.getUserId() <= 0 || !AuthStore.INSTANCE.isCurrentIdentity(owner)) {
            throw new IllegalStateException("账号已切换，请重新打开视频选号");
        }
    }

    private String error(Exception error) {
        // With org.json, a null exception message removes the mapping, so such errors carry only
        // ok false.
        try { return new JSONObject().put("ok", false).put("error", error.getMessage()).toString(); }
        catch (Exception jsonError) { throw new IllegalStateException(jsonError); }
    }

    @JavascriptInterface
    public synchronized String begin(String requestedAction, String requestedMime, String requestedName, long size) {
        try {
            checkOwner();
            // Rejects a second begin while a transfer is open; the page must finish or cancel
            // first.
            if (id != null) return error(new IllegalStateException("已有媒体操作进行中，请稍候"));
            // Still useful with id null: it closes and deletes any stream or file left from a
            // failed earlier begin.
            clear();
            recordingDuration = 0;
            compositionTarget = null;
            if (!"save".equals(requestedAction) && !"share".equals(requestedAction)
                    && !"copy".equals(requestedAction) && !"prepare".equals(requestedAction)
                    && !"compose".equals(requestedAction) && !"compose-audio".equals(requestedAction)) {
                throw new IllegalArgumentException("无效媒体操作");
            }
            String extension;
            switch (requestedMime) {
                case "video/mp4": extension = ".mp4"; break;
                case "video/webm":
                case "audio/webm": extension = ".webm"; break;
                case "video/quicktime": extension = ".mov"; break;
                case "audio/wav": extension = ".wav"; break;
                case "audio/mpeg": extension = ".mp3"; break;
                case "audio/mp4": extension = ".m4a"; break;
                case "audio/aac": extension = ".aac"; break;
                case "image/png": extension = ".png"; break;
                case "image/jpeg": extension = ".jpg"; break;
                case "image/gif": extension = ".gif"; break;
                default: throw new IllegalArgumentException("不支持的媒体类型");
            }
            // Deliveries allow 768 MB (805,306,368 bytes); prepare and compose allow 256 MB. The
            // error text prints the limit in MB.
            final long maximum = "save".equals(requestedAction) || "copy".equals(requestedAction)
                    || "share".equals(requestedAction) ? 768L * 1024 * 1024 : 256L * 1024 * 1024;
            if (size <= 0 || size > maximum) throw new IllegalArgumentException("媒体文件为空或超过" + (maximum / 1024 / 1024) + "MB");
            // Audio MIME types are accepted only for compose-audio, and MOV only for prepare or
            // compose.
            if (requestedMime.startsWith("audio/") && !"compose-audio".equals(requestedAction)) throw new IllegalArgumentException("音频仅可用于视频合成");
            if ("video/quicktime".equals(requestedMime) && !"prepare".equals(requestedAction) && !"compose".equals(requestedAction)) throw new IllegalArgumentException("MOV仅可用于视频画面转换");
            // Characters that are illegal in file names become dashes, for example "a/b:c.webm"
            // becomes "a-b-c.webm".
            String safeName = (requestedName == null ? "" : requestedName).replaceAll("[\\\\/:*?\"<>|]", "-").trim();
            if (safeName.isEmpty()) safeName = "星帆视频-" + System.currentTimeMillis() + extension;
            // The extension check ignores case, so "clip.MOV" stays as is, while "a-b.webm" sent
            // as video/mp4 loses its last extension and becomes "a-b.mp4".
            if (!safeName.toLowerCase(java.util.Locale.ROOT).endsWith(extension)) {
                safeName = safeName.replaceAll("\\.[A-Za-z0-9]+$", "") + extension;
            }
            java.io.File directory = new java.io.File(activity.getCacheDir(), "video-picker-transfers");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("无法创建媒体临时目录");
            // The cache file is named from a random UUID, so the supplied name never becomes part
            // of the cache path.
            id = UUID.randomUUID().toString();
            file = new java.io.File(directory, id + extension);
            output = new java.io.FileOutputStream(file);
            mime = requestedMime;
            name = safeName;
            action = requestedAction;
            expected = size;
            received = 0;
            incomingDigest = "save".equals(requestedAction) || "copy".equals(requestedAction)
                    || "share".equals(requestedAction)
                    ? MessageDigest.getInstance("SHA-256") : null;
            return new JSONObject().put("ok", true).put("id", id).toString();
        } catch (Exception error) { clear(); return error(error); }
    }

    @JavascriptInterface
    public synchronized String append(String requestedId, long offset, String base64) {
        try {
            checkOwner();
            requireId(requestedId);
            // Chunks must arrive strictly in order: the offset must equal the bytes received so
            // far. The 360,000-character cap bounds one chunk to at most 270,000 decoded bytes.
            if (offset != received || base64 == null || base64.length() > 360000) throw new IllegalArgumentException("媒体分块顺序或大小无效");
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // Rejects an empty chunk or one that would overshoot the declared size, for example
            // 600 received plus 500 against 1,000 expected.
            if (data.length == 0 || received + data.length > expected) throw new IllegalArgumentException("媒体分块长度无效");
            output.write(data);
            received += data.length;
            if (incomingDigest != null) incomingDigest.update(data);
            return new JSONObject().put("ok", true).put("bytes", received).toString();
        } catch (Exception error) { cancel(requestedId); return error(error); }
    }

    @JavascriptInterface
    public synchronized String finish(String requestedId) {
        // Declared outside the try so the catch can delete a gallery row that was inserted but not
        // completed.
        Uri uri = null;
        try {
            checkOwner();
            requireId(requestedId);
            // The stream is closed before the length check so all written bytes are counted by
            // file.length().
            output.close();
            output = null;
            // Both the running counter and the on-disk length must equal the size declared in
            // begin.
            if (received != expected || file.length() != expected) {
                throw new IllegalStateException("媒体文件未完整传输");
            }
            JSONObject result = new JSONObject().put("ok", true).put("bytes", received).put("mimeType", mime);
            // Preparation and composition return the delegate's result directly and never use the
            // digest.
            if ("prepare".equals(action)) return sourceCompatibility.prepare(file, recordingDuration).toString();
            if ("compose".equals(action)) return sourceCompatibility.compose(file).toString();
            if ("compose-audio".equals(action)) { sourceCompatibility.audio(compositionTarget, file); return result.toString(); }
            // The digest is taken once here and reused for whichever destination is then verified.
            byte[] digest = incomingDigest.digest();
            if ("save".equals(action)) {
                // Videos go under Movies and images under Pictures, each in the same subfolder.
                String relativePath = (mime.startsWith("video/") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                        + "/星帆";
                ContentValues values = galleryValues(relativePath);
                uri = activity.getContentResolver().insert(
                        mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
                if (uri == null) throw new IllegalStateException("无法创建相册文件");
                try (java.io.InputStream input = new java.io.FileInputStream(file)) {
                    try (java.io.OutputStream destination = activity.getContentResolver().openOutputStream(uri, "w")) {
                        if (destination == null) throw new IllegalStateException("无法写入相册");
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = input.read(buffer)) != -1; ) destination.write(buffer, 0, read);
                    }
                }
                // The gallery copy is read back before publication, so a bad write fails and the
                // catch deletes the row.
                verifyDestination(uri, digest);
                // Re-checked after the long copy so an account switch during I/O stops
                // publication.
                checkOwner();
                // Publish the entry only after the written bytes were verified.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    if (activity.getContentResolver().update(uri, values, null, null) != 1) {
                        throw new IllegalStateException("相册发布失败");
                    }
                }
                result.put("uri", uri.toString()).put("relativePath", relativePath);
                return result.toString();
            }
            // Prefixing the transfer id keeps concurrent or repeated shares of the same name
            // apart.
            Uri shareUri = ShareFileProvider.copyShareFile(activity, file, id + "-" + name);
            verifyDestination(shareUri, digest);
            checkOwner();
            if ("copy".equals(action)) {
                // Copy puts the verified URI on the clipboard, then tries to open a fixed share
                // activity. The result records whether that activity was launched.
                runDelivery(() -> {
                    ImageClipboard.copyVerified(activity, java.util.Collections.singletonList(shareUri), "星帆视频");
                    result.put("clipboardSaved", true);
                    result.put("wechatOpened", openWechat(sendIntent(shareUri)));
                    return null;
                });
                checkOwner();
            } else {
                runDelivery(() -> {
                    activity.startActivity(Intent.createChooser(sendIntent(shareUri), "分享视频选号作品"));
                    return null;
                });
            }
            return result.put("uri", shareUri.toString()).toString();
        } catch (Exception error) {
            // Only the save path sets uri, so this cleans up a pending gallery entry. A cleanup
            // failure is logged so the original error is still returned.
            try { if (uri != null) activity.getContentResolver().delete(uri, null, null); }
            catch (RuntimeException cleanup) { Log.e("VideoPickerTransfer", "failed to remove incomplete gallery file", cleanup); }
            return error(error);
        } finally { cancel(requestedId); }
    }

    /**
     * On Android 10 and later the row is inserted with IS_PENDING 1 and is hidden until finish
     * clears the flag after verification.
     */
    private ContentValues galleryValues(String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            return values;
        }
        // Before Android 10 the gallery entry needs an explicit file path and storage permission.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission prompt is posted to the UI thread while this save fails at once; the
            // user has to tap save again after granting.
            activity.runOnUiThread(() -> activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 237));
            throw new IllegalStateException("请允许写入相册后再次点击保存视频");
        }
        java.io.File directory = new java.io.File(Environment.getExternalStorageDirectory(), relativePath);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建相册目录");
        }
        // The id prefix keeps the legacy file path unique when names repeat.
        values.put("_data", new java.io.File(directory, id + "-" + name).getAbsolutePath());
        return values;
    }

    // Reads the destination back and compares length and SHA-256 with the received data.
    private void verifyDestination(Uri target, byte[] expectedSha256) throws Exception {
        MessageDigest destination = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (java.io.InputStream source = activity.getContentResolver().openInputStream(target)) {
            if (source == null) throw new IllegalStateException("无法回读媒体文件");
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = source.read(buffer)) != -1; ) {
                destination.update(buffer, 0, read);
                copied += read;
            }
        }
        // Compares against expected, the size declared in begin, which finish has already matched
        // against the received byte count.
        if (copied != expected || !MessageDigest.isEqual(destination.digest(), expectedSha256)) {
            throw new IllegalStateException("媒体文件回读校验失败");
        }
    }

    private Intent sendIntent(Uri target) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, target)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData carries the URI as well as EXTRA_STREAM so the read-permission grant covers it
        // when the intent is forwarded, for example through a chooser.
        intent.setClipData(android.content.ClipData.newUri(activity.getContentResolver(), "星帆视频", target));
        return intent;
    }

    /**
     * Mutates the passed intent by pinning a package, then launches only an activity whose class
     * name matches the hard-coded one. It returns false if none resolves or launching throws.
     */
    private boolean openWechat(Intent shareIntent) {
        shareIntent.setPackage("com.tencent.mm");
        try {
            for (ResolveInfo candidate : activity.getPackageManager().queryIntentActivities(shareIntent, 0)) {
                if ("com.tencent.mm.ui.tools.ShareImgUI".equals(candidate.activityInfo.name)) {
                    shareIntent.setComponent(new ComponentName(candidate.activityInfo.packageName, candidate.activityInfo.name));
                    activity.startActivity(shareIntent);
                    return true;
                }
            }
        } catch (RuntimeException error) {
            Log.w("VideoPickerTransfer", "微信视频交接未启动", error);
        }
        return false;
    }

    private void runDelivery(Callable<Void> work) throws Exception {
        // The identity and activity-state checks run again on the UI thread, immediately before
        // the work, since either may have changed while the task was queued.
        FutureTask<Void> delivery = new FutureTask<>(() -> {
            checkOwner();
            if (activity.isFinishing() || activity.isDestroyed()) throw new IllegalStateException("视频选号页面已关闭");
            return work.call();
        });
        activity.runOnUiThread(delivery);
        // Blocks the calling thread for up to 10 seconds; finish holds the object lock meanwhile,
        // so other synchronized bridge calls wait too.
        try { delivery.get(10, TimeUnit.SECONDS); }
        catch (TimeoutException error) {
            // Passing false does not interrupt a running task; it only prevents a task that has
            // not started from running.
            delivery.cancel(false);
            throw new IllegalStateException("媒体交付超时，请保持页面可见", error);
        }
        catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Unwraps the task's own exception so its message, not a wrapper's, reaches the page.
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        }
    }

    @JavascriptInterface
    public synchronized String setRecordingDuration(String requestedId, long elapsedMilliseconds) {
        try {
            checkOwner();
            requireId(requestedId);
            // Only for prepare transfers, between 1,000 and 300,000 ms, which is one second to
            // five minutes; finish passes the value to prepare.
            if (!"prepare".equals(action) || elapsedMilliseconds < 1000 || elapsedMilliseconds > 300000) {
                throw new IllegalArgumentException("录制时长无效");
            }
            recordingDuration = elapsedMilliseconds;
            return new JSONObject().put("ok", true).toString();
        } catch (Exception error) { return error(error); }
    }

    @JavascriptInterface
    public synchronized void cancel(String requestedId) {
        // A stale or wrong id is ignored silently, so the call is idempotent.
        if (id != null && id.equals(requestedId)) clear();
    }

    private void requireId(String value) {
        if (id == null || !id.equals(value)) throw new IllegalArgumentException("媒体传输已失效");
    }

    /**
     * Only the stream, file, id and digest are reset; the other transfer fields keep old values
     * until the next begin overwrites them.
     */
    private void clear() {
        if (output != null) {
            try { output.close(); } catch (IOException error) {
                Log.w("VideoPickerTransfer", "close temporary media", error);
            }
        }
        output = null;
        if (file != null && file.exists() && !file.delete()) {
            Log.w("VideoPickerTransfer", "temporary media cleanup failed");
        }
        file = null;
        id = null;
        incomingDigest = null;
    }

    @Override
    public void close() {
        // Set before clearing, so any later bridge call fails in checkOwner.
        closed = true;
        new Thread(() -> {
            synchronized (this) {
                clear();
                sourceCompatibility.close();
            }
        }, "VideoPickerTransferClose").start();
    }

    /**
     * Fixed capability flags the page can query; each always returns true.
     */
    @JavascriptInterface public boolean supportsCopy() { return true; }
    @JavascriptInterface public boolean supportsNativeComposition() { return true; }
    @JavascriptInterface public boolean supportsSourcePreparation() { return true; }
}
