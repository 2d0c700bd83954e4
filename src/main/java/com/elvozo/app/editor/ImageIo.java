package com.elvozo.app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.elvozo.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Decoding the base image, naming the scratch files, and flattening the
 * edit stack into a JPEG/PNG.
 */
public final class ImageIo {

    /** Longest side allowed for the decoded base image. */
    public static final int MAX_EDIT_SIDE = 2048;

    /** Pixel cap for the decoded base image. */
    public static final long MAX_EDIT_PIXELS = 4200000L;

    /** The bundled stickers; the array index is the sticker index. */
    public static final int[] STICKER_RES = {
            R.drawable.sticker_caishen,
            R.drawable.sticker_fortune_cat,
            R.drawable.sticker_money_dog,
            R.drawable.sticker_koi,
            R.drawable.sticker_lucky_bag,
            R.drawable.sticker_red_horse,
            R.drawable.sticker_panda,
            R.drawable.sticker_millionaire
    };

    /**
     * Shared sticker bitmaps keyed by resource id; every access locks on this map.
     */
    private static final HashMap<Integer, Bitmap> STICKER_CACHE = new HashMap<>();

    private ImageIo() {}

    /**
     * Decodes with the smallest power-of-two sample size that keeps both sides
     * within {@code maxSide} and the pixel count within {@code maxPixels}.
     * Returns null if the file can't be read or decoded.
     */
    public static Bitmap decodeSampled(String srcPath, int maxSide, long maxPixels) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, bounds);
            // A bounds-only decode returns no bitmap. A size of zero or less means the file is
            // missing or is not a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            // Integer division, doubling each pass. For example, 4000x3000 with 2048 and 4200000:
            // sample 1 fails on width, and sample 2 gives 2000x1500 = 3000000, which fits.
            while (bounds.outWidth / sample > maxSide
                    || bounds.outHeight / sample > maxSide
                    || (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > maxPixels) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // Four bytes per pixel, so the pixel cap also bounds memory at about 4 x maxPixels
            // bytes.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(srcPath, opts);
        } catch (Exception e) {
            return null;
        }
    }

    /** Infers the file extension from the magic bytes, defaulting to jpg. */
    public static String sniffExtension(byte[] h) {
        // Inputs that are null or shorter than 8 bytes fall back to jpg.
        if (h == null || h.length < 8) return "jpg";
        int b0 = h[0] & 0xFF, b1 = h[1] & 0xFF;
        if (b0 == 0xFF && b1 == 0xD8) return "jpg";
        if (b0 == 0x89 && b1 == 0x50) return "png";
        if (b0 == 0x47 && b1 == 0x49) return "gif";
        // Bytes 4..7 spell the ISO base media "ftyp" box. The brand in bytes 8..11 decides the
        // result, and all four prefixes map to the same extension.
        if (h.length >= 12 && h[4] == 0x66 && h[5] == 0x74 && h[6] == 0x79 && h[7] == 0x70) {
            String brand = new String(h, 8, 4, StandardCharsets.US_ASCII).toLowerCase();
            if (brand.startsWith("hei") || brand.startsWith("mif")
                    || brand.startsWith("msf") || brand.startsWith("avi")) {
                return "heic";
            }
        }
        // A RIFF container whose form type begins "WE" at bytes 8..9. This is checked after the
        // ftyp test.
        if (b0 == 0x52 && b1 == 0x49 && (h[2] & 0xFF) == 0x46 && (h[3] & 0xFF) == 0x46
                && h.length >= 12 && h[8] == 0x57 && h[9] == 0x45) {
            return "webp";
        }
        if ((b0 == 0x49 && b1 == 0x49) || (b0 == 0x4D && b1 == 0x4D)) return "tiff";
        return "jpg";
    }

    /**
     * All session files live here. sweepEditDir empties the whole directory, so nothing else
     * should be kept in it.
     */
    public static File editDir(Context c) { return new File(c.getCacheDir(), "image-edit"); }

    /**
     * The dot after the id in deleteSessionFiles' prefix keeps session 12 from matching
     * "in-123.jpg".
     */
    public static File newInputFile(Context c, long sessionId, String ext) {
        return new File(editDir(c), "in-" + sessionId + "." + ext);
    }

    public static File newOutputFile(Context c, long sessionId, String ext) {
        return new File(editDir(c), "out-" + sessionId + "." + ext);
    }

    /** Deletes the input/output files of one editing session. */
    public static void deleteSessionFiles(Context c, long sessionId) {
        File dir = editDir(c);
        File[] files = dir.listFiles();
        // A missing directory lists as null. Ids of zero or less never delete anything.
        if (files == null || sessionId <= 0) return;
        String inPrefix = "in-" + sessionId + ".";
        String outPrefix = "out-" + sessionId + ".";
        for (File f : files) {
            String n = f.getName();
            if (!n.startsWith(inPrefix) && !n.startsWith(outPrefix)) continue;
            // A failed delete is skipped silently, and the loop continues with the next file.
            try { f.delete(); } catch (Exception ignored) { }
        }
    }

    /** Deletes every file in the edit directory. */
    public static void sweepEditDir(Context c) {
        File[] files = editDir(c).listFiles();
        if (files == null) return;
        for (File f : files) {
            try { f.delete(); } catch (Exception ignored) { }
        }
    }

    /**
     * Decodes a sticker resource without density scaling and caches it. The
     * returned bitmap is shared by the cache and must not be recycled by
     * callers.
     */
    public static Bitmap loadSticker(Context c, int resId) {
        // Lookup, decode and put are done under one lock, so two threads never decode the same
        // sticker twice.
        synchronized (STICKER_CACHE) {
            Bitmap b = STICKER_CACHE.get(resId);
            // A cached bitmap that has been recycled is decoded again and replaces the entry.
            if (b != null && !b.isRecycled()) return b;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;  // keep the resource's own pixel size
            b = BitmapFactory.decodeResource(c.getResources(), resId, opts);
            // A failed decode is not cached, so the next call tries again.
            if (b != null) STICKER_CACHE.put(resId, b);
            return b;
        }
    }

    /** Recycles and drops all cached stickers. */
    public static void releaseStickers() {
        synchronized (STICKER_CACHE) {
            // Bitmaps handed out earlier become unusable after this call.
            for (Bitmap b : STICKER_CACHE.values()) {
                if (!b.isRecycled()) b.recycle();
            }
            STICKER_CACHE.clear();
        }
    }

    /**
     * Draws the base and every op of the stack into a new bitmap and writes it
     * to dest: PNG if the base has alpha, otherwise JPEG, at quality 90.
     */
    public static void composeAndWrite(File dest, Bitmap baseline, EditStack stack) throws IOException {
        Bitmap out = Bitmap.createBitmap(baseline.getWidth(), baseline.getHeight(),
                Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(out);
            canvas.drawBitmap(baseline, 0, 0, null);
            // One paint is shared by every op. Ops that set a shader on it clear it again before
            // returning.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int i = 0; i < stack.size(); i++) {
                EditOp op = stack.get(i);
                // Save and restore per op, so each op's drawMatrix applies to that op only and
                // does not accumulate.
                int sc = canvas.save();
                canvas.concat(op.drawMatrix);
                op.draw(canvas, p);
                canvas.restoreToCount(sc);
            }
            // JPEG has no alpha channel, so a base with alpha is written as PNG. PNG is lossless
            // and ignores the quality value.
            Bitmap.CompressFormat fmt = baseline.hasAlpha()
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (FileOutputStream fos = new FileOutputStream(dest)) {
                out.compress(fmt, 90, fos);
                fos.flush();
            }
        } finally {
            // The temporary bitmap is recycled even if writing throws. The baseline stays with the
            // caller.
            out.recycle();
        }
    }
}
