/*
 * Sticker layer that draws a bitmap centered on its layer position, rotated and then scaled. scale
 * is a multiple of the bitmap's own pixel size, so localBounds grows with it. The constructor
 * derives scale from a requested display width.
 */
package com.elvozo.app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 贴图图层：一张贴图 Bitmap，以 (cx, cy) 为中心摆放，可缩放/旋转。{@link #scale} 为相对贴图原图像素的倍数。
 *
 * <p>绘制：平移到图层中心 → 旋转 → 缩放 → 居中贴 Bitmap（不使用共享 Paint）。
 */
final class StickerOp extends LayerOp {
    final Bitmap sticker;
    /** 相对贴图原图像素的缩放倍数。 */
    float scale = 1f;

    /**
     * For example, a 200px-wide sticker with initialWidth 100 starts at scale 0.5; a null or
     * zero-width bitmap keeps scale 1.
     */
    StickerOp(Bitmap sticker, float cx, float cy, float initialWidth) {
        this.sticker = sticker;
        this.cx = cx;
        this.cy = cy;
        if (sticker != null && sticker.getWidth() > 0) {
            this.scale = initialWidth / sticker.getWidth();
        }
    }

    @Override
    float scaleValue() {
        return scale;
    }

    @Override
    void setScaleValue(float s) {
        // Enforces only the 0.05 floor here; the 8x ceiling applies only to values that pass
        // through clampScale.
        scale = Math.max(0.05f, s);
    }

    @Override
    float clampScale(float proposed, float baseInitial) {
        // 固定上下限，不依赖 baseInitial。
        return Math.max(0.05f, Math.min(8f, proposed));
    }

    @Override
    void localBounds(RectF out) {
        // A null sticker reports an empty rectangle at the origin.
        if (sticker == null) {
            out.set(0f, 0f, 0f, 0f);
            return;
        }
        float w = sticker.getWidth() * scale;
        float h = sticker.getHeight() * scale;
        out.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
    }

    @Override
    void drawLayer(Canvas canvas, Paint shared) {
        if (sticker == null || sticker.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotationDeg);
        canvas.scale(scale, scale);
        // Offsetting by half the bitmap size puts its center on the translated origin; the null
        // Paint keeps shared paint state out of the drawing.
        canvas.drawBitmap(sticker, -sticker.getWidth() / 2f, -sticker.getHeight() / 2f, null);
        canvas.restore();
    }
}
