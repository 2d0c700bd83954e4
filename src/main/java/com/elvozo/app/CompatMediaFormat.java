/*
 * Reads a MediaFormat's frame rate as a float, whether it was stored as an integer or as a float.
 */
package com.elvozo.app;

import android.media.MediaFormat;

final class CompatMediaFormat {
    static float frameRate(MediaFormat format) {
        try { return format.getInteger(MediaFormat.KEY_FRAME_RATE); } catch (ClassCastException ignored) { return format.getFloat(MediaFormat.KEY_FRAME_RATE); }
    }
}
