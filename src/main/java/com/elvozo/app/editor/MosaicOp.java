package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Mosaic stroke: stores only the vector path and width; the pixelated look
 * comes from the shader of the shared {@link MosaicSource}. The shared paint's
 * shader is reset after drawing.
 */
final class MosaicOp extends EditOp {

    final Path path = new Path();
    private final MosaicSource source;
    /**
     * Fixed at creation, independent of the zoom level at draw time.
     */
    final float widthPx;  // stroke width in base-image coordinates

    MosaicOp(MosaicSource source, float widthPx) {
        this.source = source;
        this.widthPx = widthPx;
    }

    @Override void draw(Canvas canvas, Paint shared) {
        // Fetched on every draw, so the stroke always shows pixels of the source's current base.
        Shader shader = source.shaderForCurrent();
        if (shader == null) return;  // no usable base image
        shared.setStyle(Paint.Style.STROKE);
        shared.setStrokeJoin(Paint.Join.ROUND);
        shared.setStrokeCap(Paint.Cap.ROUND);
        shared.setStrokeWidth(widthPx);
        shared.setShader(shader);
        canvas.drawPath(path, shared);
        // Reset so later ops sharing this paint draw without the mosaic shader.
        shared.setShader(null);
    }
}
