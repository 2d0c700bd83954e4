package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Base class for layers placed by a center, a rotation and a scale value.
 * Each subclass draws its own content.
 */
abstract class LayerOp extends EditOp {

    float cx, cy, rotationDeg;

    /** Set by LayerDeleteOp: the layer stays in the stack but is not drawn. */
    boolean deleted;

    /** Bounds in layer-local coordinates, centered on the origin. */
    abstract void localBounds(RectF out);

    /** The size value that gestures scale. */
    abstract float scaleValue();
    /**
     * Implementations may clamp or rescale; PrivacyOp keeps the width at least 2 and scales the
     * height with it.
     */
    abstract void setScaleValue(float v);

    /** Writes {cx, cy, rotationDeg, scaleValue} into out[4]. */
    void getGeom(float[] out) {
        out[0] = cx;
        out[1] = cy;
        out[2] = rotationDeg;
        out[3] = scaleValue();
    }

    void setGeom(float nx, float ny, float nrot, float nscale) {
        cx = nx;
        cy = ny;
        rotationDeg = nrot;
        // Scale goes through setScaleValue, so the value read back by getGeom may differ from
        // nscale.
        setScaleValue(nscale);
    }

    /** Limits a scale value relative to a reference size. */
    abstract float clampScale(float s, float fitScale);

    /** Skips deleted layers, otherwise calls {@link #drawLayer}. */
    @Override public final void draw(Canvas canvas, Paint shared) {
        // Deleted layers stay in the stack so delete and edit ops that reference them can still
        // toggle them.
        if (deleted) return;
        drawLayer(canvas, shared);
    }

    /** {@link EditOp#drawMatrix} followed by the layer's translation and rotation. */
    void localMatrix(Matrix out) {
        out.set(drawMatrix);
        out.preTranslate(cx, cy);
        out.preRotate(rotationDeg);
    }

    /** Draws the layer; only called through {@link #draw}. */
    abstract void drawLayer(Canvas canvas, Paint shared);
}
