package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Undoable deletion: only flips {@link LayerOp#deleted} and does not remove
 * the layer from the stack, so undo just flips the flag back.
 */
final class LayerDeleteOp extends EditOp {

    final LayerOp target;

    LayerDeleteOp(LayerOp target) {
        this.target = target;
        // Construction already hides the layer; no separate apply step is needed.
        target.deleted = true;
    }

    @Override void draw(Canvas canvas, Paint shared) { /* contributes nothing to the image */ }

    @Override void onUnapplied(EditorView view) { target.deleted = false; }
    @Override void onReapplied(EditorView view) { target.deleted = true; }
}
