package com.elvozo.app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Custom-drawn editing canvas.
 *
 * <p>Draw order: base bitmap, then every visible op in the stack (each via its own drawMatrix),
 * then the active tool's foreground and overlay.
 */
public final class EditorView extends View {

  private Bitmap base;
  private final Matrix fit = new Matrix(); // composed view matrix (baseFit, then zoomMatrix): bitmap → view px
  private final Matrix fitInverse = new Matrix(); // view px → base px (touch mapping)
  // Zoom state. zoomMatrix = translate(panX,panY) · scale(zoom);
  // fit = baseFit then zoomMatrix; baseFitLeft/Top/Width/Height hold the pre-zoom image rect.
  private static final float MIN_ZOOM = 1f, MAX_ZOOM = 8f;
  private final Matrix baseFit = new Matrix(); // bitmap → fit-CENTER view rect (pre-zoom)
  private final Matrix zoomMatrix = new Matrix(); // translate·scale on top of baseFit
  private float baseFitLeft, baseFitTop, baseFitWidth, baseFitHeight; // base-fit image rect, pre-zoom
  private final float[] touchPoint = new float[2]; // reused screenToBase scratch
  private final float[] matrixValues = new float[9]; // reused matrix-decompose scratch
  private float zoom = MIN_ZOOM, panX, panY;
  private final Paint shared = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final EditStack stack = new EditStack();
  // Two-finger canvas zoom: tools forward their multi-touch events to beginCanvasZoom /
  // updateCanvasZoom.
  private final ScaleGestureDetector zoomDetector = new ScaleGestureDetector(getContext(),
      new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(ScaleGestureDetector d) {
          // The detector reports the factor since the previous event, so it multiplies onto the
          // current zoom.
          applyZoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
          return true;
        }
      });
  private ToolController tool;
  private final MosaicSource mosaicSource = new MosaicSource();
  private boolean canvasZooming;
  // Set when the canvas zoom ends on a pointer-up while one finger is still down.
  private boolean zoomLatch;
  private float zoomLastMidX, zoomLastMidY; // two-finger centroid, screen px
  private boolean zoomMidValid; // whether zoomLastMidX/Y hold a valid previous centroid
  private boolean cropDisplayActive; // onDraw uses displayMatrix instead of fit
  private int currentK90;
  private final Matrix displayRot = new Matrix();
  private final Matrix displayFit = new Matrix();
  private final Matrix displayMatrix = new Matrix();
  private final Matrix displayInverse = new Matrix();
  private LayerOp hiddenLayer; // stack layer skipped in onDraw while textPreview is set
  private TextOp textPreview; // live text drawn above a dim matte

  public EditorView(Context context) {
    super(context);
  }

  /** Text editing preview (null = none). Skips hiddenLayer in onDraw while set. */
  public void setTextPreview(TextOp draft, LayerOp hidden) {
    textPreview = draft;
    hiddenLayer = hidden;
    invalidate();
  }

  public void setBase(Bitmap bitmap) {
    base = bitmap;
    // The mosaic snapshot follows every base change.
    mosaicSource.attach(bitmap);
    zoom = MIN_ZOOM;
    panX = 0f;
    panY = 0f; // new image ⇒ fresh view
    zoomMatrix.reset();
    computeFit();
    invalidate();
  }

  public boolean hasBase() {
    return base != null && !base.isRecycled();
  }

  public Bitmap base() {
    return base;
  }

  public EditStack getStack() {
    return stack;
  }

  /** The shared mosaic base snapshot. */
  public MosaicSource mosaicSource() {
    return mosaicSource;
  }

  public void setTool(ToolController next) {
    if (tool != null) tool.onDeactivated();
    tool = next;
    if (tool != null) tool.onActivated();
    invalidate();
  }

  public ToolController tool() {
    return tool;
  }

  /** The base → view scale of the current fit matrix. */
  public float fitScale() {
    fit.getValues(matrixValues);
    return matrixValues[Matrix.MSCALE_X];
  }

  /** View-space point → base-bitmap pixel coords (returns a reused scratch array). */
  public float[] screenToBase(float x, float y) {
    touchPoint[0] = x;
    touchPoint[1] = y;
    fitInverse.mapPoints(touchPoint);
    return touchPoint;
  }

  /** A screen dp length → base px. */
  public float screenDpToBase(float dp) {
    // The 0.01 floor avoids dividing by zero; e.g. 24dp at density 3 with fitScale 0.5 gives 144
    // base px.
    return dp * getResources().getDisplayMetrics().density / Math.max(0.01f, fitScale());
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    computeFit();
    // displayFit depends on view size, so crop staging is recomputed after a resize.
    if (cropDisplayActive) computeCropDisplay(currentK90);
  }

  private void computeFit() {
    if (!hasBase()) return;
    baseFit.setRectToRect(
        new RectF(0, 0, base.getWidth(), base.getHeight()),
        new RectF(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight())),
        Matrix.ScaleToFit.CENTER);
    baseFit.getValues(matrixValues);
    baseFitLeft = matrixValues[Matrix.MTRANS_X];
    baseFitTop = matrixValues[Matrix.MTRANS_Y];
    baseFitWidth = base.getWidth() * matrixValues[Matrix.MSCALE_X];
    baseFitHeight = base.getHeight() * matrixValues[Matrix.MSCALE_Y];
    composeFit();
    invalidate();
  }

  /** fit = baseFit then zoomMatrix (pan clamped first), plus its inverse. */
  private void composeFit() {
    // Clamping first keeps the zoom matrix from ever holding an unclamped pan.
    clampPan();
    rebuildZoomMatrix();
    fit.set(baseFit);
    fit.postConcat(zoomMatrix);
    fit.invert(fitInverse);
  }

  private void rebuildZoomMatrix() {
    zoomMatrix.reset();
    // Scale then translate: a point p maps to p·zoom + pan.
    zoomMatrix.postScale(zoom, zoom);
    zoomMatrix.postTranslate(panX, panY);
  }

  /** If the (scaled) image is bigger than the view, keep its edges on screen; if smaller, center
      it. */
  private void clampPan() {
    float viewW = Math.max(1, getWidth()), viewH = Math.max(1, getHeight());
    float sW = baseFitWidth * zoom, sH = baseFitHeight * zoom;
    // At zoom 1, fit-CENTER already puts baseFitLeft at (viewW − sW)/2, so this yields panX = 0.
    if (sW <= viewW) panX = (viewW - sW) / 2f - baseFitLeft * zoom;
    else panX = Math.max(viewW - baseFitLeft * zoom - sW, Math.min(-baseFitLeft * zoom, panX));
    if (sH <= viewH) panY = (viewH - sH) / 2f - baseFitTop * zoom;
    else panY = Math.max(viewH - baseFitTop * zoom - sH, Math.min(-baseFitTop * zoom, panY));
  }

  /** Scales by {@code s} about the focus point, clamped to [MIN_ZOOM, MAX_ZOOM]. */
  private void applyZoom(float s, float focusX, float focusY) {
    float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * s));
    float factor = newZoom / zoom;
    // At a zoom limit the factor is 1 and pan is left alone, so the image does not drift under the
    // fingers.
    if (factor != 1f) { // else fully clamped: plain recompose
      // Keeps the focus point fixed on screen, e.g. focus 500, pan 0, factor 2 gives pan −500.
      panX = focusX - (focusX - panX) * factor;
      panY = focusY - (focusY - panY) * factor;
      zoom = newZoom;
    }
    composeFit();
    invalidate();
  }

  /** Pans the canvas by a screen-px delta (clamped). */
  public void panBy(float dx, float dy) {
    panX += dx;
    panY += dy;
    composeFit();
    invalidate();
  }

  public float zoomFactor() { return zoom; }

  /** True while the canvas zoom owns the touch stream. */
  public boolean canvasZooming() { return canvasZooming; }

  /** True when a canvas zoom ended on a pointer-up with a finger still down. */
  public boolean zoomLatch() { return zoomLatch; }

  /** Reset to fit/center; does nothing if already there. */
  public void resetZoom() {
    // Exact float comparison; any leftover pan or matrix forces a recompose.
    if (zoom == MIN_ZOOM && panX == 0f && panY == 0f && zoomMatrix.isIdentity()) return;
    zoom = MIN_ZOOM;
    panX = 0f;
    panY = 0f;
    zoomMatrix.reset();
    composeFit();
    invalidate();
  }

  /** Starts a canvas zoom: primes the zoom detector with this event and seeds the pan centroid
      when two or more pointers are down. */
  public void beginCanvasZoom(MotionEvent event) {
    canvasZooming = true;
    zoomLatch = false;
    // The centroid uses only pointers 0 and 1; extra fingers are ignored.
    zoomMidValid = event.getPointerCount() >= 2;
    if (zoomMidValid) { // seed the centroid so the next MOVE's delta starts from here
      zoomLastMidX = (event.getX(0) + event.getX(1)) / 2f;
      zoomLastMidY = (event.getY(0) + event.getY(1)) / 2f;
    }
    // The detector is fed the starting event too, so it sees the gesture from its first pointer.
    zoomDetector.onTouchEvent(event);
  }

  /** While a canvas zoom is active the tool delegates every event here: scale via the detector
      plus two-finger pan from the centroid delta. */
  public void updateCanvasZoom(MotionEvent event) {
    zoomDetector.onTouchEvent(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        if (event.getPointerCount() >= 2) {
          float mx = (event.getX(0) + event.getX(1)) / 2f;
          float my = (event.getY(0) + event.getY(1)) / 2f;
          // Without a seeded centroid, the first two-finger move only records the position and
          // does not pan.
          if (zoomMidValid) panBy(mx - zoomLastMidX, my - zoomLastMidY);
          zoomLastMidX = mx;
          zoomLastMidY = my;
          zoomMidValid = true;
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // ≤1 finger left after this pointer lifts ⇒ two-finger zoom is over.
        if (event.getPointerCount() - 1 <= 1) {
          canvasZooming = false;
          // Stays set until the next begin or an UP/CANCEL, so callers can tell the zoom ended
          // with a finger down.
          zoomLatch = true;
          zoomMidValid = false;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Gesture over: full reset; snap back to fit if (nearly) unzoomed.
        canvasZooming = false;
        zoomLatch = false;
        zoomMidValid = false;
        // The tolerance absorbs float drift from repeated scale factors before snapping back to
        // fit.
        if (zoom <= MIN_ZOOM + 0.001f) resetZoom();
        break;
      default:
        break;
    }
  }

  /** Enter crop display staging at the given quarter-turn rotation (display only; the raster is
      untouched). */
  public void updateCropDisplay(int k90) {
    // Normalizes any integer to 0..3, e.g. −1 → 3 and 5 → 1.
    computeCropDisplay(currentK90 = ((k90 % 4) + 4) % 4);
    cropDisplayActive = true;
    invalidate();
  }

  /** End crop display staging. */
  public void endCropDisplay() {
    cropDisplayActive = false;
    invalidate();
  }

  public boolean isCropDisplayActive() { return cropDisplayActive; }

  /** displayMatrix = displayFit ∘ displayRot, rotating about the raw bitmap center and placing
      the rotated rect (w/h swapped when k is odd) to fit-CENTER. */
  private void computeCropDisplay(int k90) {
    if (!hasBase()) return;
    int w = base.getWidth(), h = base.getHeight();
    int rotW = (k90 % 2 == 1) ? h : w;
    int rotH = (k90 % 2 == 1) ? w : h;
    displayRot.setRotate(k90 * 90f, w / 2f, h / 2f);
    // Shifts the rotated rect back to the origin, e.g. w 400, h 300, k 1: rotated span x 50..350,
    // y −50..350, shift (−50, +50) gives 0..300 × 0..400.
    displayRot.postTranslate(-(w - rotW) / 2f, -(h - rotH) / 2f);
    displayFit.setRectToRect(
        new RectF(0, 0, rotW, rotH),
        new RectF(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight())),
        Matrix.ScaleToFit.CENTER);
    displayMatrix.set(displayFit);
    // preConcat applies the rotation first, then the fit.
    displayMatrix.preConcat(displayRot);
    displayMatrix.invert(displayInverse);
  }

  /** Crop-display mapping: base px → view px. */
  public Matrix displayMatrix() { return displayMatrix; }
  /** Inverse of {@link #displayMatrix()}: view px → base px. */
  public Matrix displayInverse() { return displayInverse; }
  /** Raw bitmap px → rotated bitmap px. */
  public Matrix displayRotationMatrix() { return displayRot; }
  public int rotatedWidth() { return !hasBase() ? 0 : ((currentK90 % 2 == 1) ? base.getHeight() : base.getWidth()); }
  public int rotatedHeight() { return !hasBase() ? 0 : ((currentK90 % 2 == 1) ? base.getWidth() : base.getHeight()); }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!hasBase()) return;
    Matrix worldMatrix = cropDisplayActive ? displayMatrix : fit;
    int save = canvas.save();
    canvas.concat(worldMatrix);
    canvas.drawBitmap(base, 0, 0, shared);

    // The tool's drag ghost layer (if any) is drawn at half alpha.
    ToolController activeTool = tool;
    LayerOp ghost = activeTool != null ? activeTool.dragGhostLayer() : null;
    for (int i = 0; i < stack.size(); i++) {
      EditOp op = stack.get(i);
      if (op == hiddenLayer && textPreview != null) continue; // replaced by the live text preview
      // Alpha 128 is half opacity; an offscreen layer lets overlapping parts of the ghost blend
      // once as a whole.
      int layerSave = op == ghost ? canvas.saveLayerAlpha(null, 128) : canvas.save();
      canvas.concat(op.drawMatrix);
      op.draw(canvas, shared);
      // Restoring after each op keeps one op's drawMatrix from leaking into the next.
      canvas.restoreToCount(layerSave);
    }

    // Text editing: back to view space, dim the whole view, then draw the live text above it.
    if (textPreview != null) {
      // Drops the world transform so the matte covers the whole view, not just the image.
      canvas.restoreToCount(save);
      // Only the color is restored; the shared paint is left with no shader and FILL style.
      int saved = shared.getColor();
      shared.setShader(null);
      shared.setStyle(Paint.Style.FILL);
      shared.setColor(0x66000000);
      canvas.drawRect(0, 0, getWidth(), getHeight(), shared);
      shared.setColor(saved);
      int textSave = canvas.save();
      canvas.concat(worldMatrix);
      canvas.concat(textPreview.drawMatrix);
      textPreview.draw(canvas, shared);
      // Here the foreground is drawn inside the text op's drawMatrix, unlike the other branch,
      // which uses plain world space.
      if (tool != null) tool.drawForeground(canvas);
      canvas.restoreToCount(textSave);
    } else {
      if (tool != null) tool.drawForeground(canvas);
      canvas.restoreToCount(save);
    }
    // View-space overlay, drawn after the world transform is restored.
    if (tool != null) tool.drawOverlay(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false without a tool or base means this view gets no further events of that
    // gesture.
    if (tool == null || !hasBase()) return false;
    return tool.onTouch(event);
  }

  /** Replace the base bitmap with a cropped one. */
  void applyCropBake(Bitmap cropped) {
    // The previous base is not recycled here; restoreBase can put it back.
    base = cropped;
    mosaicSource.attach(cropped);
    computeFit();
  }

  /** Restore a previous base bitmap. */
  void restoreBase(Bitmap original) {
    base = original;
    mosaicSource.attach(original);
    computeFit();
  }

  /** Clear the stack and recycle the base on exit. */
  public void release() {
    stack.clear();
    mosaicSource.invalidate();
    // The base is recycled after the mosaic snapshot is invalidated; null makes hasBase() false.
    if (base != null && !base.isRecycled()) base.recycle();
    base = null;
    invalidate();
  }

}
