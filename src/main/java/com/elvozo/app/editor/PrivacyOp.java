/*
 * Draws an opaque rounded block with a border and a fixed, centered one-line label over a region.
 * Its size is kept as half extents around the layer center, and the gesture scale value is the
 * full width, so scaling keeps the aspect ratio. samplePaperColor derives a fill color from the
 * pixels under a region, and the second constructor accepts such a color. Drawing borrows the
 * shared paint and restores the text-related fields it changes.
 */
package com.elvozo.app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Privacy block: a rounded rectangle with a border and a one-line label,
 * drawn over part of the image.
 */
final class PrivacyOp extends LayerOp {

    static final String PROTECT_PHRASE = "地址店号已保护";

    static final int COLOR_BG = 0xFFD8D4C8, COLOR_BORDER = 0xFF9DA09B, COLOR_TEXT = 0xFF59605B;

    float halfWidth, halfHeight;
    private final android.graphics.RectF mRect = new android.graphics.RectF();

    /** Defaults to {@link #COLOR_BG}; the second constructor sets another color. */
    int bgColor = COLOR_BG;

    PrivacyOp(float cx, float cy, float width, float height) {
        this.cx = cx;
        this.cy = cy;
        // Halving with a floor of 1 turns a zero or negative size into a 2 by 2 block rather than
        // an empty or inverted one.
        this.halfWidth = Math.max(1f, width / 2f);
        this.halfHeight = Math.max(1f, height / 2f);
    }

    PrivacyOp(float cx, float cy, float width, float height, int bgColor) {
        this(cx, cy, width, height);
        this.bgColor = bgColor;
    }

    /**
     * Average color of the region of the base image, preferring the brighter
     * pixels so dark text doesn't pull the average down. Falls back to
     * {@link #COLOR_BG}.
     */
    static int samplePaperColor(Bitmap baseline, android.graphics.RectF r) {
        if (baseline == null || baseline.getWidth() <= 0 || baseline.getHeight() <= 0) {
            return COLOR_BG;
        }
        // The region is clipped to the bitmap. If it is under 2 pixels wide or tall after
        // clipping, the default color is returned.
        int x0 = Math.max(0, (int) r.left), y0 = Math.max(0, (int) r.top);
        int x1 = Math.min(baseline.getWidth() - 1, (int) r.right);
        int y1 = Math.min(baseline.getHeight() - 1, (int) r.bottom);
        if (x1 - x0 < 2 || y1 - y0 < 2) return COLOR_BG;
        // Sample on a grid of about 64 steps along the shorter side.
        int step = Math.max(1, Math.min(x1 - x0, y1 - y0) / 64);
        // The sums are long so that large regions cannot overflow. For example, a 640 by 300
        // region gives a step of 300/64 = 4, or about 161 by 76 samples.
        long rs = 0, gs = 0, bs = 0, n = 0, br = 0, bg = 0, bb = 0, bn = 0;
        for (int y = y0; y <= y1; y += step) {
            for (int x = x0; x <= x1; x += step) {
                int c = baseline.getPixel(x, y);
                int r2 = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                rs += r2; gs += g; bs += b; n++;
                float lum = 0.299f * r2 + 0.587f * g + 0.114f * b;
                // Uses Rec. 601 luma weights. Samples at 120 or above also feed separate
                // bright-pixel sums.
                if (lum >= 120f) { br += r2; bg += g; bb += b; bn++; }
            }
        }
        if (n == 0) return COLOR_BG;
        // If any bright sample exists, only the bright samples are averaged; otherwise all samples
        // are. Pixel alpha is ignored, and the result is opaque.
        long rr = bn > 0 ? br : rs, gg = bn > 0 ? bg : gs, bbv = bn > 0 ? bb : bs;
        long nn = bn > 0 ? bn : n;
        return 0xFF000000 | ((int) (rr / nn) << 16) | ((int) (gg / nn) << 8) | (int) (bbv / nn);
    }

    @Override float scaleValue() { return halfWidth * 2f; }

    @Override void setScaleValue(float v) {
        v = Math.max(2f, v);
        // After v is floored at 2, both halves scale by the same ratio. For example, halfWidth 50,
        // halfHeight 20 and v 150 give a ratio of 1.5, so the halves become 75 and 30.
        float ratio = v / (halfWidth * 2f);
        halfWidth *= ratio;
        halfHeight *= ratio;
    }

    @Override float clampScale(float s, float fit) {
        // Keeps the width between 2% and 150% of the reference size. With fit 1000, the allowed
        // range is 20 to 1500.
        return Math.max(0.02f * fit, Math.min(fit * 1.5f, s));
    }

    @Override void localBounds(RectF out) {
        out.set(-halfWidth, -halfHeight, halfWidth, halfHeight);
    }

    @Override void drawLayer(Canvas canvas, Paint shared) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotationDeg);
        shared.setShader(null);

        int savedColor = shared.getColor();
        Typeface savedTf = shared.getTypeface();
        float savedSize = shared.getTextSize();
        Paint.Align savedAlign = shared.getTextAlign();
        boolean savedBold = shared.isFakeBoldText();

        mRect.set(-halfWidth, -halfHeight, halfWidth, halfHeight);
        float rx = Math.min(halfWidth, halfHeight) * 0.6f;
        shared.setStyle(Paint.Style.FILL);
        shared.setColor(bgColor);
        canvas.drawRoundRect(mRect, rx, rx, shared);
        shared.setStyle(Paint.Style.STROKE);
        shared.setStrokeWidth(Math.max(1f, halfHeight * 0.04f));
        shared.setColor(COLOR_BORDER);
        canvas.drawRoundRect(mRect, rx, rx, shared);

        shared.setStyle(Paint.Style.FILL);
        shared.setColor(COLOR_TEXT);
        shared.setFakeBoldText(false);
        shared.setTextAlign(Paint.Align.CENTER);
        // Fit the phrase on one line within 95% of the block width.
        float maxLineW = halfWidth * 1.9f;
        // Takes the smaller of 70% of the half height and the line width divided by the phrase's
        // character count. With halfHeight 30, the size is capped at 21.
        float ts = Math.min(halfHeight * 0.7f, maxLineW / PROTECT_PHRASE.length());
        shared.setTextSize(Math.max(4f, ts));
        Paint.FontMetrics fm = shared.getFontMetrics();
        // Placing the baseline at minus half of (ascent + descent) centers the glyph box on the
        // origin. For example, ascent -20 and descent 5 put it at 7.5.
        canvas.drawText(PROTECT_PHRASE, 0f, -(fm.ascent + fm.descent) / 2f, shared);

        shared.setColor(savedColor);
        shared.setTypeface(savedTf);
        shared.setTextSize(savedSize);
        shared.setTextAlign(savedAlign);
        shared.setFakeBoldText(savedBold);
        canvas.restore();
    }
}
