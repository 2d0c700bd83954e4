package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Freehand mosaic: the brush width is set in dp and converted to base-image
 * units by dividing by the view's fit scale.
 */
final class MosaicController extends StrokeController {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float widthDp = 24f;
    MosaicController(EditorView view) {
        super(view);
        density = view.getResources().getDisplayMetrics().density;
    }
    void setWidthDp(float widthDp) { this.widthDp = widthDp; }

    private float widthBase() {
        // For example, 24 dp at density 3 is 72 px; at fit scale 0.5 that is 144 base units. The
        // floors guard a zero fit scale and widths under one unit.
        return Math.max(1f, (widthDp * density) / Math.max(0.01f, view.fitScale()));
    }

    @Override protected float strokeWidthBase() { return widthBase(); }

    @Override protected EditOp createOp(Path worldPath) {
        // The width is fixed when the stroke is committed, so later zooming doesn't change it.
        MosaicOp op = new MosaicOp(view.mosaicSource(), widthBase());
        op.path.set(worldPath);
        return op;
    }

    /** Draws the stroke in progress with the mosaic shader. */
    @Override protected void drawWorking(Canvas canvas, Path worldPath) {
        Shader shader = view.mosaicSource().shaderForCurrent();
        if (shader == null) return;  // no usable base image
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(widthBase());
        paint.setShader(shader);
        canvas.drawPath(worldPath, paint);
        // Cleared so the paint does not keep the mosaic shader between draws.
        paint.setShader(null);
    }
}
