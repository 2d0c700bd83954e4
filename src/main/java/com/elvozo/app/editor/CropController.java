/*
 * Runs an interactive crop session over the editor's base image. The box lives in the rotated
 * display frame and is mapped to screen space for hit-testing and drawing, while touch points are
 * mapped back through the view's display inverse. A session opens with begin() and closes through
 * confirm() or cancel(), and every public operation does nothing outside a session. Each drag that
 * changes the box is committed straight away: the quarter-turn rotation and the crop are baked
 * into a new base bitmap and a CropOp is pushed, then the box resets to the whole new image with
 * rotation back at zero. cancel() reverts every stack entry pushed after the sequence number
 * recorded in begin(), so it also undoes crops committed mid-session.
 */
package com.elvozo.app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Crop tool working directly on the displayed image.
 *
 * The user drags corner/edge handles or the whole box over the image, may rotate the display by
 * quarter turns and may lock an aspect ratio. Each finished drag bakes rotation + crop into a
 * single CropOp on the edit stack and resets the box to the full new image.
 */
final class CropController implements ToolController {

    /**
     * Supplies the base bitmap, the edit stack, the rotated frame size and the display matrices
     * that all coordinate work here depends on.
     */
    private final EditorView view;
    private final EditStack stack;
    private final Host host;
    /**
     * Turns dp sizes (hit slop, stroke widths, handle lengths) into pixels; with a density of 2,
     * the 28 dp corner slop becomes 56 px.
     */
    private final float density;

    /**
     * Gates every public method and onTouch; it is true only between a begin() that found a base
     * and endSession().
     */
    private boolean sessionActive;
    /**
     * Highest stack sequence number at begin(); cancel() reverts everything pushed above it.
     */
    private long sessionSeqFloor;
    /**
     * Display rotation in quarter turns, kept in the range 0 to 3, and reset to 0 after each
     * commit because the turn is then part of the base.
     */
    private int quarterTurns;
    /** Aspect lock: null = free. */
    private Float aspect;

    /** Crop rect in the rotated display frame (bounded by rotatedWidth/rotatedHeight). */
    private final RectF rectRot = new RectF();
    /**
     * Picked by hitHandle on ACTION_DOWN and kept until ACTION_UP or ACTION_CANCEL, so one gesture
     * always moves the same handle.
     */
    private int dragMode;

    /**
     * Corner modes change two sides, edge modes change one, and MODE_INSIDE moves the whole box
     * without resizing it.
     */
    private static final int MODE_NONE = 0, MODE_INSIDE = 1, MODE_CORNER_TL = 2, MODE_CORNER_TR = 3,
            MODE_CORNER_BR = 4, MODE_CORNER_BL = 5, MODE_EDGE_T = 6, MODE_EDGE_B = 7, MODE_EDGE_L = 8, MODE_EDGE_R = 9;

    /**
     * Told once each time a session ends, whether by confirm or cancel.
     */
    interface Host {
        void onCropSessionEnd();
    }

    /**
     * The stack is fetched from the view once here and then used for the whole life of this
     * controller.
     */
    CropController(EditorView view, Host host) {
        this.view = view;
        this.stack = view.getStack();
        this.host = host;
        this.density = view.getResources().getDisplayMetrics().density;
    }

    boolean isActive() {
        return sessionActive;
    }

    Float aspect() {
        return aspect;
    }

    /**
     * Without a base image there is nothing to crop, so the session stays inactive.
     */
    void begin() {
        if (!view.hasBase()) {
            return;
        }
        quarterTurns = 0;
        aspect = null;
        dragMode = MODE_NONE;
        // The display is reset to zero turns before the box is sized, so the full-frame box uses
        // the dimensions of the unrotated frame.
        view.updateCropDisplay(0);
        rectRot.set(0, 0, view.rotatedWidth(), view.rotatedHeight());
        sessionActive = true;
        // Recorded after the display reset, so cancel reverts only what this session pushed.
        sessionSeqFloor = stack.highestSeq();
        view.invalidate();
    }

    /** Cancel: revert everything pushed to the stack since the session began, then end the session. */
    void cancel() {
        if (!sessionActive) {
            return;
        }
        // This also undoes crops that drag commits pushed during the session, not only pending
        // state.
        stack.revertSince(sessionSeqFloor, view);
        endSession();
    }

    /**
     * The session flag is cleared first, so a host callback that queries isActive() already sees
     * the session as ended.
     */
    private void endSession() {
        sessionActive = false;
        view.endCropDisplay();
        view.invalidate();
        if (host != null) {
            host.onCropSessionEnd();
        }
    }

    /** When undo/redo changes the stack mid-session, re-apply the display rotation and reset the rect. */
    void resyncAfterStackChange() {
        if (!sessionActive) {
            return;
        }
        // Unlike a commit, this keeps the current quarter turn and reapplies it to the image that
        // undo or redo produced.
        view.updateCropDisplay(quarterTurns);
        rectRot.set(0, 0, view.rotatedWidth(), view.rotatedHeight());
        view.invalidate();
    }

    /**
     * Rotate the display by a further quarter turn and carry the crop rect over as the bounding box
     * of its corners in the new rotated frame.
     */
    void rotate90() {
        if (!sessionActive) {
            return;
        }
        // Old rotated frame -> base, then base -> new rotated frame.
        oldRotationInverse.set(view.displayRotationMatrix());
        // Inverted in place; if the matrix is singular, the rotation and box stay as they were.
        if (!oldRotationInverse.invert(oldRotationInverse)) {
            return;
        }
        // Wraps after four turns; 3 becomes 0.
        quarterTurns = (quarterTurns + 1) % 4;
        view.updateCropDisplay(quarterTurns);

        // bbox of the rect's 4 corners after rotation.
        combinedRotation.set(view.displayRotationMatrix());
        // preConcat makes the matrix newRotation × oldInverse, so a point is first taken from the
        // old frame back to the base and then into the new frame.
        combinedRotation.preConcat(oldRotationInverse);
        // The four corners go in clockwise order as x,y pairs so that mapPoints can transform them
        // all at once.
        cornerPoints[0] = rectRot.left;
        cornerPoints[1] = rectRot.top;
        cornerPoints[2] = rectRot.right;
        cornerPoints[3] = rectRot.top;
        cornerPoints[4] = rectRot.right;
        cornerPoints[5] = rectRot.bottom;
        cornerPoints[6] = rectRot.left;
        cornerPoints[7] = rectRot.bottom;
        combinedRotation.mapPoints(cornerPoints);
        // Starts the bounds at extreme values so the first corner always replaces them.
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            l = Math.min(l, cornerPoints[i]);
            r = Math.max(r, cornerPoints[i]);
            t = Math.min(t, cornerPoints[i + 1]);
            b = Math.max(b, cornerPoints[i + 1]);
        }
        rectRot.set(l, t, r, b);
        // The new frame can have swapped width and height, so the carried box is trimmed to fit
        // it.
        clampToRotatedBounds();
        view.invalidate();
    }

    /**
     * The ratio is stored even outside a session, so it applies to later drags; passing null only
     * unlocks and leaves the box as it is.
     */
    void setAspect(Float ratio) {
        aspect = ratio;
        if (ratio == null || !sessionActive) {
            return;
        }
        float cx = rectRot.centerX();
        float cy = rectRot.centerY();
        float w = rectRot.width();
        float h = rectRot.height();
        float maxW = view.rotatedWidth();
        float maxH = view.rotatedHeight();
        // Math.max(1, h) keeps a zero-height box from dividing by zero.
        float curA = w / Math.max(1, h);
        // A box wider than the target keeps its width and grows its height, otherwise the reverse.
        // With a 400×300 box, ratio 1 and a frame 350 tall, h becomes 400, is capped to 350, and w
        // becomes 350.
        if (curA > ratio) {
            h = w / ratio;
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        } else {
            w = h * ratio;
            if (w > maxW) {
                w = maxW;
                h = w / ratio;
            }
        }
        // The resized box keeps its old centre, and clamping then trims any part that falls
        // outside the frame.
        rectRot.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        clampToRotatedBounds();
        view.invalidate();
    }

    /** Commit the crop (if any) and end the session. */
    void confirm() {
        if (!sessionActive) {
            return;
        }
        // Commits first while the session is still active, because commitIfNeeded does nothing
        // once the flag is cleared.
        commitIfNeeded();
        endSession();
    }

    /** Write the crop into the stack, then reset display rotation and rect to the full new image. */
    private void commitAndContinue() {
        // After a drag the session continues. The new base is shown unrotated because the turn has
        // just been baked into it.
        commitIfNeeded();
        if (!sessionActive) {
            return;
        }
        quarterTurns = 0;
        view.updateCropDisplay(0);
        rectRot.set(0, 0, view.rotatedWidth(), view.rotatedHeight());
        view.invalidate();
    }

    /** Bake rotation + crop into the base and push a CropOp, unless the result would be unchanged or empty. */
    private void commitIfNeeded() {
        if (!sessionActive) {
            return;
        }
        // Edges are rounded to whole pixels and clamped to the frame, so a left edge of 10.6
        // becomes 11 and a right edge past the width becomes the width.
        float left = clamp(Math.round(rectRot.left), 0, view.rotatedWidth());
        float top = clamp(Math.round(rectRot.top), 0, view.rotatedHeight());
        float right = clamp(Math.round(rectRot.right), 0, view.rotatedWidth());
        float bottom = clamp(Math.round(rectRot.bottom), 0, view.rotatedHeight());
        // No rotation and full-frame rect: nothing to commit.
        if (quarterTurns % 4 == 0 && left <= 0 && top <= 0 && right >= view.rotatedWidth()
                && bottom >= view.rotatedHeight()) {
            return;
        }
        float w = right - left;
        float h = bottom - top;
        // A box under one pixel in either direction is never baked, so the output bitmap always
        // has a positive size.
        if (w < 1 || h < 1) {
            return;
        }
        // base -> rotated frame -> crop-local coordinates.
        Matrix transform = new Matrix(view.displayRotationMatrix());
        transform.postTranslate(-left, -top);
        Matrix inverse = new Matrix();
        // A singular transform returns before anything is baked, so the view and stack stay
        // unchanged.
        if (!transform.invert(inverse)) {
            return;
        }
        // Read before applyCropBake replaces it; both the baked bitmap and the CropOp are built
        // from this old base.
        Bitmap base = view.base();
        // The edges were already rounded, so these casts drop no fraction.
        int outW = (int) w;
        int outH = (int) h;
        Bitmap baked = CropOp.bake(base, transform, outW, outH);
        CropOp op = new CropOp(base, transform, inverse, outW, outH);
        view.applyCropBake(baked);
        // The cohort is given the new op's sequence number and the same transform before the op
        // itself is pushed.
        stack.transformCohort(op.seq, transform);
        stack.push(op);
        view.invalidate();
    }

    /** True if the rect moved by more than half a pixel on any side since ACTION_DOWN. */
    private boolean rectChangedSinceGesture() {
        // Sub-pixel jitter from a tap does not count as a change, so it never triggers a commit
        // and reset.
        float eps = 0.5f;
        return Math.abs(rectRot.left - gestureStartRect.left) > eps
                || Math.abs(rectRot.top - gestureStartRect.top) > eps
                || Math.abs(rectRot.right - gestureStartRect.right) > eps
                || Math.abs(rectRot.bottom - gestureStartRect.bottom) > eps;
    }

    /**
     * Snapshot taken on ACTION_DOWN; rectChangedSinceGesture compares the box against it.
     */
    private final RectF gestureStartRect = new RectF();

    @Override
    public boolean onTouch(MotionEvent e) {
        if (!sessionActive) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The previous point is stored in the rotated frame, so drag deltas are in image
                // units whatever the zoom or rotation.
                prevRotX = screenToRotatedX(e.getX(), e.getY());
                prevRotY = screenToRotatedY(e.getX(), e.getY());
                // Hit-testing is done in screen pixels, so handle slop stays the same physical
                // size at any zoom.
                dragMode = hitHandle(e.getX(), e.getY());
                gestureStartRect.set(rectRot);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A gesture that started off every handle is still consumed but does not move the
                // box.
                if (dragMode == MODE_NONE) {
                    return true;
                }
                float rx = screenToRotatedX(e.getX(), e.getY());
                float ry = screenToRotatedY(e.getX(), e.getY());
                // Deltas are measured from the previous event, not from ACTION_DOWN.
                float dx = rx - prevRotX;
                float dy = ry - prevRotY;
                deltaVector[0] = dx;
                deltaVector[1] = dy;
                applyDrag(dx, dy);
                prevRotX = rx;
                prevRotY = ry;
                view.invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL is handled like a release, so a cancelled gesture that moved the
                // box still commits.
                dragMode = MODE_NONE;
                // Drag ends: bake the crop and reset the box to the full new image.
                // Taps that leave the rect unchanged don't commit.
                if (rectChangedSinceGesture()) {
                    commitAndContinue();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Corrections run in a fixed order: aspect first, then frame bounds, then minimum size, so the
     * last step can grow a box that bounds clamping made too small.
     */
    private void applyDrag(float dx, float dy) {
        switch (dragMode) {
            case MODE_INSIDE:
                rectRot.offset(dx, dy);
                break;
            case MODE_CORNER_TL:
                rectRot.left += dx;
                rectRot.top += dy;
                break;
            case MODE_CORNER_TR:
                rectRot.right += dx;
                rectRot.top += dy;
                break;
            case MODE_CORNER_BR:
                rectRot.right += dx;
                rectRot.bottom += dy;
                break;
            case MODE_CORNER_BL:
                rectRot.left += dx;
                rectRot.bottom += dy;
                break;
            case MODE_EDGE_T:
                rectRot.top += dy;
                break;
            case MODE_EDGE_B:
                rectRot.bottom += dy;
                break;
            case MODE_EDGE_L:
                rectRot.left += dx;
                break;
            case MODE_EDGE_R:
                rectRot.right += dx;
                break;
            default:
                return;
        }
        // Moving the whole box does not change its shape, so the ratio only needs enforcing when a
        // side moves.
        if (aspect != null && dragMode != MODE_INSIDE) {
            enforceAspect();
        }
        clampToRotatedBounds();
        enforceMinSize();
    }

    /**
     * For corners, the width the drag produced decides the height, and the corner opposite the
     * drag stays anchored.
     */
    private void enforceAspect() {
        float ratio = aspect;
        switch (dragMode) {
            // With width 300 and ratio 1.5, height becomes 200 and top = bottom − 200. If that
            // pushes top below 0, top becomes 0 and the width is recomputed from bottom, which is
            // then the whole height.
            case MODE_CORNER_TL: {
                float w = rectRot.right - rectRot.left;
                float h = w / ratio;
                rectRot.top = rectRot.bottom - h;
                if (rectRot.top < 0) {
                    rectRot.top = 0;
                    w = rectRot.bottom * ratio;
                    rectRot.left = rectRot.right - w;
                }
                break;
            }
            case MODE_CORNER_TR: {
                float w = rectRot.right - rectRot.left;
                float h = w / ratio;
                rectRot.top = rectRot.bottom - h;
                if (rectRot.top < 0) {
                    rectRot.top = 0;
                    w = rectRot.bottom * ratio;
                    rectRot.right = rectRot.left + w;
                }
                break;
            }
            // The bottom corners anchor the top edge, so only overflow past the frame height needs
            // a cap here.
            case MODE_CORNER_BR: {
                float w = rectRot.right - rectRot.left;
                float h = w / ratio;
                rectRot.bottom = rectRot.top + h;
                if (rectRot.bottom > view.rotatedHeight()) {
                    rectRot.bottom = view.rotatedHeight();
                    w = (rectRot.bottom - rectRot.top) * ratio;
                    rectRot.right = rectRot.left + w;
                }
                break;
            }
            case MODE_CORNER_BL: {
                float w = rectRot.right - rectRot.left;
                float h = w / ratio;
                rectRot.bottom = rectRot.top + h;
                if (rectRot.bottom > view.rotatedHeight()) {
                    rectRot.bottom = view.rotatedHeight();
                    w = (rectRot.bottom - rectRot.top) * ratio;
                    rectRot.left = rectRot.right - w;
                }
                break;
            }
            // For top and bottom edges, the height decides the width, centred on the box's current
            // centre. If that width exceeds the frame, it is capped and the dragged edge is moved
            // to match.
            case MODE_EDGE_T:
            case MODE_EDGE_B: {
                float h = rectRot.height();
                float w = h * ratio;
                if (w > view.rotatedWidth()) {
                    w = view.rotatedWidth();
                    h = w / ratio;
                    if (dragMode == MODE_EDGE_T) {
                        rectRot.top = rectRot.bottom - h;
                    } else {
                        rectRot.bottom = rectRot.top + h;
                    }
                }
                float cx = rectRot.centerX();
                rectRot.left = cx - w / 2f;
                rectRot.right = cx + w / 2f;
                break;
            }
            // For left and right edges, the width decides the height, centred vertically; overflow
            // is capped the same way.
            case MODE_EDGE_L:
            case MODE_EDGE_R: {
                float w = rectRot.width();
                float h = w / ratio;
                if (h > view.rotatedHeight()) {
                    h = view.rotatedHeight();
                    w = h * ratio;
                    if (dragMode == MODE_EDGE_L) {
                        rectRot.left = rectRot.right - w;
                    } else {
                        rectRot.right = rectRot.left + w;
                    }
                }
                float cy = rectRot.centerY();
                rectRot.top = cy - h / 2f;
                rectRot.bottom = cy + h / 2f;
                break;
            }
            default:
                break;
        }
    }

    /**
     * After clamping, an inverted box collapses to zero size at its left or top edge and never
     * keeps a negative size.
     */
    private void clampToRotatedBounds() {
        rectRot.left = clamp(rectRot.left, 0, view.rotatedWidth());
        rectRot.right = clamp(rectRot.right, 0, view.rotatedWidth());
        rectRot.top = clamp(rectRot.top, 0, view.rotatedHeight());
        rectRot.bottom = clamp(rectRot.bottom, 0, view.rotatedHeight());
        if (rectRot.right < rectRot.left) {
            rectRot.right = rectRot.left;
        }
        if (rectRot.bottom < rectRot.top) {
            rectRot.bottom = rectRot.top;
        }
    }

    /**
     * The minimum is 8% of the shorter frame side; in a 1000×800 frame that is 64.
     */
    private void enforceMinSize() {
        float minSize = Math.min(view.rotatedWidth(), view.rotatedHeight()) * 0.08f;
        if (rectRot.width() < minSize) {
            // The side being dragged is the one pushed back, so the opposite side stays put. A
            // drag with no left-side handle extends to the right instead.
            if (dragMode == MODE_CORNER_TL || dragMode == MODE_CORNER_BL || dragMode == MODE_EDGE_L) {
                rectRot.left = Math.max(0, rectRot.right - minSize);
            } else {
                rectRot.right = Math.min(view.rotatedWidth(), rectRot.left + minSize);
            }
        }
        if (rectRot.height() < minSize) {
            if (dragMode == MODE_CORNER_TL || dragMode == MODE_CORNER_TR || dragMode == MODE_EDGE_T) {
                rectRot.top = Math.max(0, rectRot.bottom - minSize);
            } else {
                rectRot.bottom = Math.min(view.rotatedHeight(), rectRot.top + minSize);
            }
        }
    }

    /**
     * Bounds v to the range lo to hi inclusive; it assumes lo is not above hi.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // --- coordinate conversion ---
    // Screen points map back into the rotated frame through the view's display inverse.
    private float prevRotX, prevRotY;

    /**
     * Scratch shared by rotate90 and computeScreenRect; its contents are valid only within one of
     * those calls.
     */
    private final float[] cornerPoints = new float[8];
    private final float[] deltaVector = new float[2];

    /**
     * Maps the whole point through the display inverse and keeps only x, because rotation can make
     * x depend on both screen coordinates.
     */
    private float screenToRotatedX(float sx, float sy) {
        float[] p = new float[]{sx, sy};
        view.displayInverse().mapPoints(p);
        return p[0];
    }

    private float screenToRotatedY(float sx, float sy) {
        float[] p = new float[]{sx, sy};
        view.displayInverse().mapPoints(p);
        return p[1];
    }

    // --- overlay drawing ---
    private final RectF screenRect = new RectF();

    /**
     * Takes the box from the rotated frame to screen pixels through displayMatrix(). The result
     * feeds both hit-testing and drawing.
     */
    private void computeScreenRect() {
        cornerPoints[0] = rectRot.left;
        cornerPoints[1] = rectRot.top;
        cornerPoints[2] = rectRot.right;
        cornerPoints[3] = rectRot.top;
        cornerPoints[4] = rectRot.right;
        cornerPoints[5] = rectRot.bottom;
        cornerPoints[6] = rectRot.left;
        cornerPoints[7] = rectRot.bottom;
        // Map the four corners to screen and take their bounding box.
        view.displayMatrix().mapPoints(cornerPoints);
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            l = Math.min(l, cornerPoints[i]);
            r = Math.max(r, cornerPoints[i]);
            t = Math.min(t, cornerPoints[i + 1]);
            b = Math.max(b, cornerPoints[i + 1]);
        }
        screenRect.set(l, t, r, b);
    }

    private int hitHandle(float x, float y) {
        computeScreenRect();
        // Corner zones are larger than edge zones, so a touch near a corner picks the corner.
        float cornerSize = 28 * density;
        float edgeSize = 16 * density;
        // Corners are tested before edges and edges before the interior, so the first match in
        // this order decides overlapping zones.
        if (Math.abs(x - screenRect.left) < cornerSize && Math.abs(y - screenRect.top) < cornerSize) {
            return MODE_CORNER_TL;
        }
        if (Math.abs(x - screenRect.right) < cornerSize && Math.abs(y - screenRect.top) < cornerSize) {
            return MODE_CORNER_TR;
        }
        if (Math.abs(x - screenRect.right) < cornerSize && Math.abs(y - screenRect.bottom) < cornerSize) {
            return MODE_CORNER_BR;
        }
        if (Math.abs(x - screenRect.left) < cornerSize && Math.abs(y - screenRect.bottom) < cornerSize) {
            return MODE_CORNER_BL;
        }
        // Edge hits need the touch to lie strictly between the box's other two sides; a touch
        // outside that span but near the line falls through.
        if (Math.abs(x - screenRect.left) < edgeSize && y > screenRect.top && y < screenRect.bottom) {
            return MODE_EDGE_L;
        }
        if (Math.abs(x - screenRect.right) < edgeSize && y > screenRect.top && y < screenRect.bottom) {
            return MODE_EDGE_R;
        }
        if (Math.abs(y - screenRect.top) < edgeSize && x > screenRect.left && x < screenRect.right) {
            return MODE_EDGE_T;
        }
        if (Math.abs(y - screenRect.bottom) < edgeSize && x > screenRect.left && x < screenRect.right) {
            return MODE_EDGE_B;
        }
        // Reached only when no handle matched, so the touch moves the whole box.
        if (screenRect.contains(x, y)) {
            return MODE_INSIDE;
        }
        return MODE_NONE;
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        if (!sessionActive || !view.hasBase()) {
            return;
        }
        computeScreenRect();
        int w = view.getWidth();
        int h = view.getHeight();
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        // Dims the image outside the box with four bands; the side bands span only the box's
        // height, so no area is darkened twice.
        p.setColor(0x99000000);
        canvas.drawRect(0, 0, w, screenRect.top, p);       // above
        canvas.drawRect(0, screenRect.bottom, w, h, p);    // below
        canvas.drawRect(0, screenRect.top, screenRect.left, screenRect.bottom, p);  // left
        canvas.drawRect(screenRect.right, screenRect.top, w, screenRect.bottom, p); // right
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(1.5f * density);
        canvas.drawRect(screenRect, p);
        p.setColor(0x80FFFFFF);
        p.setStrokeWidth(Math.max(1f, density));
        // Taking i as 1 and 2 draws lines at one third and two thirds of each side.
        for (int i = 1; i <= 2; i++) {
            float x = screenRect.left + screenRect.width() * i / 3f;
            float y = screenRect.top + screenRect.height() * i / 3f;
            canvas.drawLine(x, screenRect.top, x, screenRect.bottom, p);
            canvas.drawLine(screenRect.left, y, screenRect.right, y, p);
        }
        // Corner marks are L-shaped strokes of this length, drawn inward from each corner.
        float arm = 22 * density;
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(3.5f * density);
        p.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(screenRect.left, screenRect.top, screenRect.left + arm, screenRect.top, p);
        canvas.drawLine(screenRect.left, screenRect.top, screenRect.left, screenRect.top + arm, p);
        canvas.drawLine(screenRect.right - arm, screenRect.top, screenRect.right, screenRect.top, p);
        canvas.drawLine(screenRect.right, screenRect.top, screenRect.right, screenRect.top + arm, p);
        canvas.drawLine(screenRect.right - arm, screenRect.bottom, screenRect.right, screenRect.bottom, p);
        canvas.drawLine(screenRect.right, screenRect.bottom - arm, screenRect.right, screenRect.bottom, p);
        canvas.drawLine(screenRect.left, screenRect.bottom, screenRect.left + arm, screenRect.bottom, p);
        canvas.drawLine(screenRect.left, screenRect.bottom - arm, screenRect.left, screenRect.bottom, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xCCFFFFFF);
        // Edge grips are rounded bars, 2 × edgeLen long, centred on the midpoint of each side and
        // straddling the border.
        float edgeLen = 20 * density;
        float edgeW = 3.5f * density;
        canvas.drawRoundRect(screenRect.centerX() - edgeLen, screenRect.top - edgeW, screenRect.centerX() + edgeLen,
                screenRect.top + edgeW, edgeW, edgeW, p);
        canvas.drawRoundRect(screenRect.centerX() - edgeLen, screenRect.bottom - edgeW, screenRect.centerX() + edgeLen,
                screenRect.bottom + edgeW, edgeW, edgeW, p);
        canvas.drawRoundRect(screenRect.left - edgeW, screenRect.centerY() - edgeLen, screenRect.left + edgeW,
                screenRect.centerY() + edgeLen, edgeW, edgeW, p);
        canvas.drawRoundRect(screenRect.right - edgeW, screenRect.centerY() - edgeLen, screenRect.right + edgeW,
                screenRect.centerY() + edgeLen, edgeW, edgeW, p);
    }

    @Override
    public void drawForeground(Canvas canvas) {
    }

    // Drawing objects are reused to avoid allocating during onDraw.
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Scratch matrices for rotate90.
    private final Matrix oldRotationInverse = new Matrix();
    private final Matrix combinedRotation = new Matrix();
}
