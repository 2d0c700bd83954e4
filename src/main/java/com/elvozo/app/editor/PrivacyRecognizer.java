/*
 * Sends one bitmap to a server detection endpoint and turns the boxes it returns into normalized
 * Candidate rectangles. recognize starts a worker thread that runs recognizeBlocking. That method
 * calls encodeDataUrl to shrink the image and encode it as a base64 JPEG data URL, then posts the
 * JSON body with an optional bearer token. The reply is read by readStream and parseJson, and its
 * candidates are filtered and clipped. The result list or an error message is posted back to the
 * main looper through Callback; every member is static, so calls share no mutable state.
 */
package com.elvozo.app.editor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用隐私识别。
 *
 * <p>把当前这张图片发到站点同源的 {@code /api/business/ai/ticket-address-detect}，
 * 请求体 {@code {images:[{dataUrl}], privacyTargets:[], localOnly:false, forceDense:true}}，
 * 返回的候选框（归一化坐标，0-1）作为打码蒙版。请求带 App 的登录令牌（Bearer）。
 *
 * <p>整版只发一张图。JPEG 编码与网络请求都在后台线程，回调回主线程。
 *
 * <p>长边 &le; 4096px；JPEG 超出字节预算时自动降低质量。
 */
final class PrivacyRecognizer {

    /**
     * One recognize call posts exactly one of these two methods to the main thread: onDone on
     * success or onError on any exception.
     */
    interface Callback {
        void onDone(List<Candidate> candidates);

        void onError(String message);
    }

    /** 一个候选隐私框：归一化矩形 [0,1] + 类型 + 显示文本 + 置信度。 */
    static final class Candidate {
        /**
         * Fractions of the image size; when recognizeBlocking builds a Candidate, it trims the box
         * so that x + width and y + height stay within 1.
         */
        final float x, y, width, height;
        final String kind;
        final String text;
        final float confidence;

        Candidate(float x, float y, float width, float height, String kind, String text, float confidence) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.kind = kind;
            this.text = text;
            this.confidence = confidence;
        }
    }

    /**
     * 4 * 1024 * 1024 bytes of raw JPEG; the base64 text actually sent is about a third larger.
     */
    private static final int MAX_BYTES = 4194304;
    private static final int MAX_SIDE_PX = 4096;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Allows up to three minutes to wait for data after the connection is made.
     */
    private static final int READ_TIMEOUT_MS = 180_000;
    private static final int JPEG_QUALITY = 85;

    private PrivacyRecognizer() {
    }

    /**
     * 异步识别图片里的隐私区域；结果回主线程。origin 为站点根地址；token 为登录令牌（可空）。
     */
    static void recognize(Bitmap base, String origin, String token, Callback callback) {
        // The Handler is bound to the main looper, not to the calling thread, so callbacks always
        // land on the main thread whichever thread calls recognize.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Candidate> out = recognizeBlocking(base, origin, token);
                main.post(() -> callback.onDone(out));
            } catch (Exception e) {
                // Exceptions without a message fall back to the class's simple name, so onError
                // never receives null.
                final String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                main.post(() -> callback.onError(msg));
            }
        }, "privacy-recognize").start();
    }

    private static List<Candidate> recognizeBlocking(Bitmap base, String origin, String token) throws Exception {
        String dataUrl = encodeDataUrl(base);
        JSONObject body = new JSONObject();
        JSONArray images = new JSONArray();
        JSONObject img = new JSONObject();
        img.put("dataUrl", dataUrl);
        images.put(img);
        body.put("images", images);
        body.put("privacyTargets", new JSONArray());
        body.put("localOnly", false);
        body.put("forceDense", true);
        URL url = new URL(origin + "/api/business/ai/ticket-address-detect");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        List<Candidate> candidates;
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            // A null, empty or whitespace-only token sends no Authorization header.
            if (token != null && !token.trim().isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Sets Content-Length up front and streams the body; the bytes written below must
            // match payload.length exactly.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
                out.flush();
            }
            int code = conn.getResponseCode();
            // Statuses below 400 read the normal stream and others read the error stream; a
            // missing error stream yields "", which parseJson turns into null.
            String text = readStream(conn, code < 400);
            JSONObject json = parseJson(text);
            // Prefers the "error" field, then "message", then empty; this text is only used for
            // non-2xx statuses.
            String error = json == null ? "" : json.optString("error", json.optString("message", ""));
            // 401 and 429 get fixed messages whatever the body says, because they are checked
            // before the general non-2xx branch.
            if (code == 401) {
                throw new IllegalStateException("需要登录");
            }
            if (code == 429) {
                throw new IllegalStateException("请求过于频繁");
            }
            if (code < 200 || code >= 300) {
                throw new IllegalStateException(error.isEmpty() ? "HTTP " + code : error);
            }
            // A 2xx reply with an empty or non-JSON body is an error here, not an empty result.
            if (json == null) {
                throw new IllegalStateException("响应不是有效JSON");
            }
            // 只取第 0 张图（imageIndex 缺省视为 0）、坐标有效且不过小的候选框
            candidates = new ArrayList<>();
            JSONArray arr = json.optJSONArray("candidates");
            int n = arr == null ? 0 : arr.length();
            for (int i = 0; i < n; i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c == null) {
                    continue;
                }
                // A candidate with an explicit non-zero imageIndex belongs to another image; a
                // missing index counts as 0.
                if (c.has("imageIndex") && c.optInt("imageIndex", 0) != 0) {
                    continue;
                }
                // A missing or non-numeric field becomes NaN, which clamp01 keeps so the check
                // below drops the box; all other values are clamped into [0,1].
                float x = clamp01((float) c.optDouble("x", Double.NaN));
                float y = clamp01((float) c.optDouble("y", Double.NaN));
                float w = clamp01((float) c.optDouble("width", Double.NaN));
                float h = clamp01((float) c.optDouble("height", Double.NaN));
                // Boxes narrower or shorter than 0.005 of the image are dropped; on a 1000px-wide
                // image that means under 5px.
                if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(w) || Float.isNaN(h) || w < 0.005f || h < 0.005f) {
                    continue;
                }
                // Width and height are cut at the image edge after the size check; for example
                // x=0.9 and w=0.3 store a width of 0.1.
                candidates.add(new Candidate(x, y, Math.min(w, 1f - x), Math.min(h, 1f - y),
                        c.optString("kind", "address"), c.optString("text", ""),
                        (float) c.optDouble("confidence", 0)));
            }
        } finally {
            // Runs on every path, including the status exceptions thrown above.
            conn.disconnect();
        }
        return candidates;
    }

    /** 长边缩到 4096 内，JPEG 逐步降质直到不超过 MAX_BYTES 或质量降到 40。 */
    private static String encodeDataUrl(Bitmap base) {
        Bitmap src = base;
        int w = base.getWidth();
        int h = base.getHeight();
        int longSide = Math.max(w, h);
        // For example, 6000x3000 gives scale 4096/6000 and a result of 4096x2048; Math.max keeps
        // each side at least 1px for extreme aspect ratios.
        if (longSide > MAX_SIDE_PX) {
            float scale = (float) MAX_SIDE_PX / longSide;
            w = Math.max(1, Math.round(w * scale));
            h = Math.max(1, Math.round(h * scale));
        }
        if (w != base.getWidth() || h != base.getHeight()) {
            src = Bitmap.createScaledBitmap(base, w, h, true);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int quality = JPEG_QUALITY;
        // Tries quality 85, 70, 55 and then 40, and stops at 40 even if it is still over
        // MAX_BYTES, so the output can exceed the budget.
        do {
            buffer.reset();
            compress(src, quality, buffer);
            if (buffer.size() <= MAX_BYTES || quality <= 40) {
                break;
            }
            quality -= 15;
        } while (true);
        // Only the temporary scaled copy is recycled; the caller's bitmap is left untouched.
        if (src != base) {
            src.recycle();
        }
        // NO_WRAP keeps the base64 text on one line, so the data URL contains no line breaks.
        String b64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        return "data:image/jpeg;base64," + b64;
    }

    private static void compress(Bitmap src, int quality, ByteArrayOutputStream out) {
        src.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }

    private static String readStream(HttpURLConnection conn, boolean success) throws Exception {
        InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int len;
        while ((len = in.read(tmp)) > 0) {
            buffer.write(tmp, 0, len);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Null, empty or unparseable text, including a top-level JSON array, all return null, and
     * callers handle these cases the same way.
     */
    private static JSONObject parseJson(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * NaN passes through so callers can detect a missing value; infinities clamp to 0 or 1.
     */
    private static float clamp01(float value) {
        if (Float.isNaN(value)) {
            return Float.NaN;
        }
        return Math.max(0f, Math.min(1f, value));
    }
}
