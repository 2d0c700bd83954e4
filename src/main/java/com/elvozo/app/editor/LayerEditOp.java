/*
 * Records one change to a layer as two snapshots, before and after, and replays them. Undo writes
 * the before state back into the target, and redo writes the after state. Geometry is always
 * restored; text, colors and style mode are restored only when a text was recorded and the target
 * is a TextOp. The constructor changes nothing on the target, and the op draws nothing itself.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Undoable change of a layer: restores its geometry (cx, cy, rotation,
 * scale) and, for text layers, its content.
 */
final class LayerEditOp extends EditOp {

    final LayerOp target;

    private final float[] beforeGeom;
    private final float[] afterGeom;

    /** A null text means only the geometry is restored. */
    private final String beforeText, afterText;
    private final int beforeTextColor, afterTextColor;
    private final int beforeBgColor, afterBgColor;
    private final TextOp.TextStyleMode beforeMode, afterMode;

    LayerEditOp(LayerOp target, float[] before, float[] after,
                String beforeText, String afterText,
                int beforeTextColor, int afterTextColor,
                int beforeBgColor, int afterBgColor,
                TextOp.TextStyleMode beforeMode, TextOp.TextStyleMode afterMode) {
        this.target = target;
        // Cloned so that later writes to the caller's arrays cannot change the recorded states.
        this.beforeGeom = before.clone();
        this.afterGeom = after.clone();
        this.beforeText = beforeText;
        this.afterText = afterText;
        this.beforeTextColor = beforeTextColor;
        this.afterTextColor = afterTextColor;
        this.beforeBgColor = beforeBgColor;
        this.afterBgColor = afterBgColor;
        this.beforeMode = beforeMode;
        this.afterMode = afterMode;
    }

    /** Geometry-only edit, as made by a gesture. */
    static LayerEditOp forGesture(LayerOp target, float[] before, float[] after) {
        // Null texts make apply skip the content step, so the zero colors and null modes passed
        // here are never read.
        return new LayerEditOp(target, before, after, null, null, 0, 0, 0, 0, null, null);
    }

    @Override void draw(Canvas canvas, Paint shared) { /* no visual contribution of its own */ }

    private void apply(float[] geom, String text, int textColor, int bgColor,
                       TextOp.TextStyleMode mode) {
        // The array holds {cx, cy, rotationDeg, scaleValue} in the order getGeom writes them.
        target.setGeom(geom[0], geom[1], geom[2], geom[3]);
        if (text != null && target instanceof TextOp) {
            ((TextOp) target).setContent(text, textColor, bgColor, mode);
        }
    }

    @Override void onUnapplied(EditorView view) {
        apply(beforeGeom, beforeText, beforeTextColor, beforeBgColor, beforeMode);
    }

    @Override void onReapplied(EditorView view) {
        apply(afterGeom, afterText, afterTextColor, afterBgColor, afterMode);
    }
}
