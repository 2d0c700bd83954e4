/*
 * Turns touches into selection, dragging and two-finger scale/rotate of text, sticker or privacy
 * layers on the edit stack, and draws the selection brackets and a trash target for deleting by
 * drag. ACTION_DOWN hit-tests the stack, selects the layer and snapshots its geometry into
 * gestureStart. Move events change the layer's fields directly. Lifting a tracked finger then
 * pushes one LayerEditOp built from the snapshot and the final geometry, or, when a one-finger
 * drag is released over the trash, restores the snapshot and pushes a LayerDeleteOp. dragTarget,
 * gestureStart and trashActive are shared between onTouch, commitGesture, drawOverlay and
 * dragGhostLayer.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.elvozo.app.R;

/** Shared transform tool for text / sticker / privacy layers. */
final class TransformController implements ToolController {

    /**
     * Decides which LayerOp subclass hit() accepts, so each controller only picks up layers of its
     * own kind.
     */
    enum Mode { TEXT, STICKER, PRIVACY }

    /**
     * Callbacks to the owner; host may be null, so every call is guarded.
     */
    interface Host {
        void onSelectionChanged(LayerOp op);

        void onRequestEditText(TextOp op);

        void onLayerDragChanged(boolean dragging);

        boolean isTextInputActive();
    }

    private final EditorView view;
    private final EditStack stack;
    private final Mode mode;
    private final Host host;
    private final float density;

    /**
     * The highlighted layer; it outlives gestures, while dragTarget is set only between a down on
     * a layer and the end of that gesture.
     */
    private LayerOp selected;
    private LayerOp dragTarget;
    /**
     * Geometry from getGeom at touch down: four floats, used as the undo start and as the restore
     * point for a trash drop.
     */
    private float[] gestureStart;
    private boolean moved;
    private boolean downOnSelected;
    /**
     * Base-space distance the first finger has travelled in this gesture, summed per move.
     */
    private float dragTravelPx;
    /**
     * Last value reported through onLayerDragChanged, so the host hears only changes.
     */
    private boolean chromeHidden;

    /**
     * Scratch objects reused by hit() and drawForeground so per-event and per-frame work does not
     * allocate.
     */
    private final Matrix localMatrix = new Matrix();
    private final Matrix localInverse = new Matrix();
    private final RectF bounds = new RectF();
    private final float[] point = new float[2];
    private final float[] cornerPoints = new float[8];
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path selectionPath = new Path();

    private final Drawable trashIcon;
    private final String trashHintDrag;
    private final String trashHintRelease;
    private final Paint trashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trashTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics trashFontMetrics = new Paint.FontMetrics();
    private final RectF trashRect = new RectF();
    private boolean trashActive;
    /**
     * Last single-finger drag point in view pixels, not base coordinates, because the trash box is
     * laid out in view pixels.
     */
    private float trashScreenX;
    private float trashScreenY;

    /**
     * Sizes below are in dp and are multiplied by density wherever they are used.
     */
    private static final int TRASH_BG_IDLE = 0xF20D0D0D;
    private static final int TRASH_BG_HOVER = 0xB3E64340;
    private static final float TRASH_HEIGHT_DP = 69f;
    private static final float TRASH_WIDTH_DP = 186f;
    private static final float TRASH_ICON_DP = 30f;
    private static final float TRASH_ICON_HOVER_DP = 34f;
    private static final float TRASH_CAPTION_DP = 13f;
    private static final float TRASH_BOTTOM_MARGIN_DP = 64f;
    private static final float TRASH_HEIGHT_HOVER_DP = 86f;
    private static final float TRASH_HIT_INFLATE_DP = 12f;

    private int pointerA = MotionEvent.INVALID_POINTER_ID;
    private int pointerB = MotionEvent.INVALID_POINTER_ID;
    /**
     * Two-finger baseline in base coordinates: span, angle in radians and midpoint from the
     * previous event.
     */
    private float lastSpan, lastAngle, lastMidX, lastMidY;
    private float prevX, prevY;
    /**
     * Pan tracking works in view pixels, since panBy takes a screen delta.
     */
    private float panLastX, panLastY;

    TransformController(EditorView view, Mode mode, Host host) {
        this.view = view;
        this.stack = view.getStack();
        this.mode = mode;
        this.host = host;
        density = view.getResources().getDisplayMetrics().density;
        trashIcon = view.getContext().getDrawable(R.drawable.ic_editor_trash);
        trashHintDrag = view.getContext().getString(R.string.editor_trash_drag_hint);
        trashHintRelease = view.getContext().getString(R.string.editor_trash_release_hint);
        trashTextPaint.setColor(Color.WHITE);
        trashTextPaint.setTextAlign(Paint.Align.CENTER);
        trashTextPaint.setTextSize(TRASH_CAPTION_DP * density);
    }

    /**
     * Reports a change only; repeated calls with the same value do nothing.
     */
    private void setDragChrome(boolean active) {
        if (chromeHidden == active) return;
        chromeHidden = active;
        if (host != null) host.onLayerDragChanged(active);
    }

    LayerOp selected() { return selected; }

    void select(LayerOp op) {
        selected = op;
        if (host != null) host.onSelectionChanged(op);
        view.invalidate();
    }

    /**
     * Does nothing when nothing is selected or the layer is already deleted; otherwise records the
     * deletion as a stack entry and clears the selection.
     */
    void deleteSelected() {
        if (selected == null || selected.deleted) return;
        stack.push(new LayerDeleteOp(selected));
        selected = null;
        if (host != null) host.onSelectionChanged(null);
        view.invalidate();
    }

    /**
     * Walks the stack from the newest entry down and returns the first live layer of this mode
     * whose local bounds, widened by a slop, contain the base point. The point is mapped into
     * layer space with the inverted local matrix, so rotation and scale are honoured. Slop is 12
     * screen dp in base units but never under 8, so bounds 0..100 become at least -8..108.
     */
    private LayerOp hit(float bx, float by) {
        float slop = Math.max(8f, view.screenDpToBase(12f));
        Class<? extends LayerOp> type = mode == Mode.TEXT ? TextOp.class
                : mode == Mode.STICKER ? StickerOp.class : PrivacyOp.class;
        for (int i = stack.size() - 1; i >= 0; i--) {
            EditOp op = stack.get(i);
            if (!(op instanceof LayerOp) || ((LayerOp) op).deleted) continue;
            if (!type.isInstance(op)) continue;
            LayerOp lop = (LayerOp) op;
            lop.localMatrix(localMatrix);
            // A matrix that cannot be inverted has no local space to test against, so that layer
            // is skipped.
            if (!localMatrix.invert(localInverse)) continue;
            point[0] = bx;
            point[1] = by;
            localInverse.mapPoints(point);
            lop.localBounds(bounds);
            bounds.inset(-slop, -slop);
            if (bounds.contains(point[0], point[1])) return lop;
        }
        return null;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // While the canvas zoom is running or latched, every event goes to the view and no layer
        // is touched.
        if (view.canvasZooming() || view.zoomLatch()) {
            view.updateCanvasZoom(event);
            return true;
        }
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                pointerA = event.getPointerId(0);
                pointerB = MotionEvent.INVALID_POINTER_ID;
                dragTravelPx = 0f;
                panLastX = event.getX();
                panLastY = event.getY();
                float[] b = view.screenToBase(event.getX(), event.getY());
                prevX = b[0];
                prevY = b[1];
                LayerOp hitOp = hit(b[0], b[1]);
                // Recorded before select() changes selected, so a later tap can tell a second tap
                // on the same layer from a first one.
                downOnSelected = hitOp != null && hitOp == selected;
                if (hitOp != null) {
                    if (hitOp != selected) select(hitOp);
                    dragTarget = hitOp;
                    gestureStart = new float[4];
                    hitOp.getGeom(gestureStart);
                    moved = false;
                } else {
                    dragTarget = null;
                    gestureStart = null;
                    // Touching empty space clears the selection.
                    if (selected != null) select(null);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger on a dragged layer turns the drag into a pinch. The trash is
                // turned off and chrome restored, and the baseline is taken now so the first pinch
                // move has nothing to jump from.
                if (pointerB == MotionEvent.INVALID_POINTER_ID && dragTarget != null
                        && event.getPointerCount() >= 2) {
                    pointerB = event.getPointerId(event.getActionIndex());
                    trashActive = false;
                    setDragChrome(false);
                    updateTwoFingerBaseline(event);
                } else if (pointerB == MotionEvent.INVALID_POINTER_ID && dragTarget == null
                        && event.getPointerCount() >= 2) {
                    // A second finger with no layer under the first starts a canvas zoom instead.
                    view.beginCanvasZoom(event);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragTarget == null) {
                    // Empty-space drags pan only when the canvas is zoomed in.
                    if (view.zoomFactor() > 1f && pointerA != MotionEvent.INVALID_POINTER_ID) {
                        int idx = event.findPointerIndex(pointerA);
                        if (idx >= 0) {
                            view.panBy(event.getX(idx) - panLastX, event.getY(idx) - panLastY);
                            panLastX = event.getX(idx);
                            panLastY = event.getY(idx);
                            moved = true;
                        }
                    }
                    break;
                }
                if (pointerB != MotionEvent.INVALID_POINTER_ID) {
                    trashActive = false;
                    int ia = event.findPointerIndex(pointerA);
                    int ib = event.findPointerIndex(pointerB);
                    if (ia < 0 || ib < 0) break;
                    float[] pa = view.screenToBase(event.getX(ia), event.getY(ia));
                    float[] pb = view.screenToBase(event.getX(ib), event.getY(ib));
                    float span = (float) Math.hypot(pb[0] - pa[0], pb[1] - pa[1]);
                    float angle = (float) Math.atan2(pb[1] - pa[1], pb[0] - pa[0]);
                    float midX = (pa[0] + pb[0]) / 2f;
                    float midY = (pa[1] + pb[1]) / 2f;
                    // A span of 1 or less would make the ratio blow up, so that event only
                    // refreshes the baseline.
                    if (lastSpan > 1f) {
                        // Per-event scale change is held to 0.5–2; a span going from 100 to 300
                        // applies 2, not 3, before clampScale bounds the result against the
                        // shorter base side.
                        float scaleStep = Math.max(0.5f, Math.min(2f, span / lastSpan));
                        float baseShort = Math.min(view.base().getWidth(), view.base().getHeight());
                        dragTarget.setScaleValue(dragTarget.clampScale(
                                dragTarget.scaleValue() * scaleStep, baseShort));
                        float dAngle = (float) Math.toDegrees(angle - lastAngle);
                        // atan2 jumps at ±180°, so a move from 179° to -179° gives -358 and is
                        // wrapped to +2.
                        if (dAngle > 180f) dAngle -= 360f;
                        if (dAngle < -180f) dAngle += 360f;
                        dragTarget.rotationDeg += dAngle;
                        // Moving the midpoint of the two fingers moves the layer by the same
                        // amount.
                        dragTarget.cx += midX - lastMidX;
                        dragTarget.cy += midY - lastMidY;
                        moved = true;
                        view.invalidate();
                    }
                    lastSpan = span;
                    lastAngle = angle;
                    lastMidX = midX;
                    lastMidY = midY;
                    break;
                }
                int idx = event.findPointerIndex(pointerA);
                if (idx < 0) break;
                float[] p = view.screenToBase(event.getX(idx), event.getY(idx));
                float dx = p[0] - prevX;
                float dy = p[1] - prevY;
                // Movement is applied as a delta from the previous point, so the layer keeps its
                // offset from the finger.
                dragTravelPx += (float) Math.hypot(dx, dy);
                dragTarget.cx += dx;
                dragTarget.cy += dy;
                prevX = p[0];
                prevY = p[1];
                moved = true;
                // Chrome hides only after more than 8 screen dp of travel, so small jitter on a
                // tap does not flash the UI.
                setDragChrome(dragTravelPx > view.screenDpToBase(8f));
                trashScreenX = event.getX(idx);
                trashScreenY = event.getY(idx);
                trashActive = true;
                // No trash target while text input is active.
                if (host != null && host.isTextInputActive()) {
                    trashActive = false;
                }
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int up = event.getPointerId(event.getActionIndex());
                // Lifting either tracked finger ends the whole gesture; the remaining finger no
                // longer drives the layer because dragTarget is cleared.
                if (up == pointerA || up == pointerB) {
                    commitGesture();
                    pointerA = MotionEvent.INVALID_POINTER_ID;
                    pointerB = MotionEvent.INVALID_POINTER_ID;
                    dragTarget = null;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap with no movement on an already selected text layer asks the host to edit
                // it; ACTION_CANCEL takes this path too.
                if (!moved && downOnSelected && dragTarget instanceof TextOp && host != null) {
                    host.onRequestEditText((TextOp) dragTarget);
                }
                int idx = event.findPointerIndex(pointerA);
                // On a drop over the trash, the geometry is reset to the snapshot and gestureStart
                // cleared before deleting, so the layer keeps its pre-drag geometry and no move
                // entry is pushed.
                if (trashActive && idx >= 0 && overTrash(event.getX(idx), event.getY(idx))
                        && dragTarget != null && gestureStart != null) {
                    dragTarget.setGeom(gestureStart[0], gestureStart[1],
                            gestureStart[2], gestureStart[3]);
                    gestureStart = null;
                    deleteSelected();
                } else {
                    commitGesture();
                }
                trashActive = false;
                pointerA = MotionEvent.INVALID_POINTER_ID;
                pointerB = MotionEvent.INVALID_POINTER_ID;
                dragTarget = null;
                setDragChrome(false);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Same measurements as the pinch branch of ACTION_MOVE, stored as the baseline that the next
     * move is compared with.
     */
    private void updateTwoFingerBaseline(MotionEvent event) {
        int ia = event.findPointerIndex(pointerA);
        int ib = event.findPointerIndex(pointerB);
        if (ia < 0 || ib < 0) return;
        float[] pa = view.screenToBase(event.getX(ia), event.getY(ia));
        float[] pb = view.screenToBase(event.getX(ib), event.getY(ib));
        lastSpan = (float) Math.hypot(pb[0] - pa[0], pb[1] - pa[1]);
        lastAngle = (float) Math.atan2(pb[1] - pa[1], pb[0] - pa[0]);
        lastMidX = (pa[0] + pb[0]) / 2f;
        lastMidY = (pa[1] + pb[1]) / 2f;
    }

    /**
     * Pushes an entry only if something moved, then clears gestureStart so a second call, such as
     * ACTION_UP after ACTION_POINTER_UP, does nothing.
     */
    private void commitGesture() {
        if (dragTarget == null || gestureStart == null) return;
        if (moved) {
            float[] end = new float[4];
            dragTarget.getGeom(end);
            stack.push(LayerEditOp.forGesture(dragTarget, gestureStart, end));
        }
        gestureStart = null;
    }

    @Override
    public void drawForeground(Canvas canvas) {
        // Draws L-shaped brackets at the four corners of the selected layer.
        if (selected == null || selected.deleted) return;
        selected.localMatrix(localMatrix);
        selected.localBounds(bounds);
        // Corners go in the order top-left, top-right, bottom-right, bottom-left and are mapped
        // through the layer matrix into base space.
        cornerPoints[0] = bounds.left;
        cornerPoints[1] = bounds.top;
        cornerPoints[2] = bounds.right;
        cornerPoints[3] = bounds.top;
        cornerPoints[4] = bounds.right;
        cornerPoints[5] = bounds.bottom;
        cornerPoints[6] = bounds.left;
        cornerPoints[7] = bounds.bottom;
        localMatrix.mapPoints(cornerPoints);
        // Extent is measured from the mapped corners' x and y distances, at least 1 each. The arm
        // is the smaller of 18 screen dp and 35% of that, so a layer 40 units across gets 14-unit
        // arms and small layers keep brackets that don't meet.
        float span = Math.min(
                Math.max(1f, Math.abs(cornerPoints[2] - cornerPoints[0])),
                Math.max(1f, Math.abs(cornerPoints[5] - cornerPoints[1])));
        float arm = Math.min(view.screenDpToBase(18f), span * 0.35f);
        selectionPath.reset();
        // Arms run along the canvas axes from each mapped corner, not along the rotated edges.
        selectionPath.moveTo(cornerPoints[0], cornerPoints[1]);
        selectionPath.lineTo(cornerPoints[0] + arm, cornerPoints[1]);
        selectionPath.moveTo(cornerPoints[0], cornerPoints[1]);
        selectionPath.lineTo(cornerPoints[0], cornerPoints[1] + arm);
        selectionPath.moveTo(cornerPoints[2], cornerPoints[3]);
        selectionPath.lineTo(cornerPoints[2] - arm, cornerPoints[3]);
        selectionPath.moveTo(cornerPoints[2], cornerPoints[3]);
        selectionPath.lineTo(cornerPoints[2], cornerPoints[3] + arm);
        selectionPath.moveTo(cornerPoints[4], cornerPoints[5]);
        selectionPath.lineTo(cornerPoints[4] - arm, cornerPoints[5]);
        selectionPath.moveTo(cornerPoints[4], cornerPoints[5]);
        selectionPath.lineTo(cornerPoints[4], cornerPoints[5] - arm);
        selectionPath.moveTo(cornerPoints[6], cornerPoints[7]);
        selectionPath.lineTo(cornerPoints[6] + arm, cornerPoints[7]);
        selectionPath.moveTo(cornerPoints[6], cornerPoints[7]);
        selectionPath.lineTo(cornerPoints[6], cornerPoints[7] - arm);
        // A wider translucent dark stroke drawn first, then a thinner white one, keeps the
        // brackets visible on both light and dark content.
        selectionPaint.setShader(null);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeJoin(Paint.Join.ROUND);
        selectionPaint.setStrokeCap(Paint.Cap.ROUND);
        selectionPaint.setStrokeWidth(view.screenDpToBase(3f));
        selectionPaint.setColor(0x66000000);
        canvas.drawPath(selectionPath, selectionPaint);
        selectionPaint.setStrokeWidth(view.screenDpToBase(1.8f));
        selectionPaint.setColor(0xFFFFFFFF);
        canvas.drawPath(selectionPath, selectionPaint);
    }

    @Override
    public void onDeactivated() {
        // Drops any gesture in progress without pushing an edit and gives the chrome back to the
        // host.
        pointerA = MotionEvent.INVALID_POINTER_ID;
        pointerB = MotionEvent.INVALID_POINTER_ID;
        dragTarget = null;
        gestureStart = null;
        trashActive = false;
        setDragChrome(false);
    }

    @Override
    public LayerOp dragGhostLayer() {
        if (!trashActive || dragTarget == null) return null;
        return overTrash(trashScreenX, trashScreenY) ? dragTarget : null;
    }

    private float trashCenterX() { return view.getWidth() / 2f; }

    /**
     * The trash is centred horizontally, with its centre 64 dp above the view's bottom edge.
     */
    private float trashCenterY() { return view.getHeight() - TRASH_BOTTOM_MARGIN_DP * density; }

    /**
     * Hit-tests against the idle-sized box widened by 12 dp on each side; at density 2 the 372×138
     * px box becomes 420×186.
     */
    private boolean overTrash(float sx, float sy) {
        float halfW = TRASH_WIDTH_DP * density / 2f;
        float bottom = trashCenterY() + TRASH_HEIGHT_DP * density / 2f;
        trashRect.set(
                trashCenterX() - halfW,
                bottom - TRASH_HEIGHT_DP * density,
                trashCenterX() + halfW,
                bottom);
        float slop = TRASH_HIT_INFLATE_DP * density;
        trashRect.inset(-slop, -slop);
        return trashRect.contains(sx, sy);
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        if (!trashActive || dragTarget == null) return;
        boolean hovering = overTrash(trashScreenX, trashScreenY);
        // When hovering, the box grows upward only: the bottom stays put and the top rises by 17
        // dp.
        float heightDp = hovering ? TRASH_HEIGHT_HOVER_DP : TRASH_HEIGHT_DP;
        float halfW = TRASH_WIDTH_DP * density / 2f;
        float bottom = trashCenterY() + TRASH_HEIGHT_DP * density / 2f;
        float top = bottom - heightDp * density;
        trashRect.set(trashCenterX() - halfW, top, trashCenterX() + halfW, bottom);

        trashPaint.setShader(null);
        trashPaint.setStyle(Paint.Style.FILL);
        trashPaint.setColor(hovering ? TRASH_BG_HOVER : TRASH_BG_IDLE);
        // A radius of half the height gives rounded ends.
        float radius = heightDp * density / 2f;
        canvas.drawRoundRect(trashRect, radius, radius, trashPaint);

        float cx = trashRect.centerX();
        float iconDp = hovering ? TRASH_ICON_HOVER_DP : TRASH_ICON_DP;
        // The icon is centred 30% down the box; the caption sits at 72%, with half of ascent plus
        // descent subtracted so the text is vertically centred there.
        float iconY = top + heightDp * density * 0.3f;
        trashIcon.setBounds(
                Math.round(cx - iconDp * density / 2f),
                Math.round(iconY - iconDp * density / 2f),
                Math.round(cx + iconDp * density / 2f),
                Math.round(iconY + iconDp * density / 2f));
        trashIcon.draw(canvas);

        trashTextPaint.getFontMetrics(trashFontMetrics);
        float labelY = top + heightDp * density * 0.72f
                - (trashFontMetrics.ascent + trashFontMetrics.descent) / 2f;
        String hint = hovering ? trashHintRelease : trashHintDrag;
        canvas.drawText(hint, cx, labelY, trashTextPaint);
    }

}
