package com.elvozo.app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

/**
 * Builds and caches a pixelated copy of the base image as a shader for
 * mosaic strokes; rebuilt lazily after the base changes.
 */
public final class MosaicSource {

    private Bitmap baseRef;
    private Bitmap tile;
    private BitmapShader shader;

    /** Switches to a new base image and drops the cached shader. */
    public synchronized void attach(Bitmap base) {
        // Compared by identity. Pixels changed in place need an explicit invalidate().
        if (baseRef == base) return;
        baseRef = base;
        invalidate();
    }

    public synchronized void invalidate() {
        if (tile != null) {
            // The tile is owned here. Shaders returned before this call stop being usable.
            tile.recycle();
            tile = null;
        }
        shader = null;
    }

    public Shader shaderForCurrent() {
        synchronized (this) {
            if (baseRef == null || baseRef.isRecycled()) return null;
            if (baseRef.getWidth() <= 0 || baseRef.getHeight() <= 0) return null;
            if (shader != null && tile != null && !tile.isRecycled()) return shader;
            invalidate();
            // Shrink to a tenth, then scale back up without filtering to get blocks.
            int w = baseRef.getWidth();
            int h = baseRef.getHeight();
            Bitmap small = Bitmap.createScaledBitmap(baseRef,
                    Math.max(1, w / 10), Math.max(1, h / 10), true);
            tile = Bitmap.createScaledBitmap(small, w, h, false);
            // createScaledBitmap can return its input when the size is unchanged. This check
            // avoids recycling the new tile.
            if (small != tile) small.recycle();
            // The tile matches the base size, so the shader maps 1:1 onto base-image coordinates.
            shader = new BitmapShader(tile, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            return shader;
        }
    }
}
