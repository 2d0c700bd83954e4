/*
 * Base class for tools that turn one single-finger drag into one stroke. onTouch maps screen
 * points to base coordinates and adds smoothed quadratic segments to working. finishStroke then
 * hands the path to the subclass's createOp and pushes the result onto the EditStack. A second
 * finger during a stroke discards the stroke and sends events to canvas zoom until the gesture
 * ends. drawForeground previews working, and onDeactivated clears all stroke and zoom state.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Path;
import android.view.MotionEvent;

/**
 * 「拖动出一笔」工具的通用基类。子类仅在笔段的几何与样式（由 {@link #createOp} / {@link #drawWorking} 决定）不同：
 *
 * <ul>
 *   <li>单指按下起笔，收集拖动点形成实时预览；抬手产出一个 {@link EditOp} 压栈。</li>
 *   <li><b>双指 = 画布手势</b>：中途第二指落下则取消这一笔、改为画布缩放/移动。</li>
 * </ul>
 *
 * <p>子类提供三样：笔宽取值 {@link #strokeWidthBase()}、笔段终稿 {@link #createOp(Path)}、
 * 实时预览 {@link #drawWorking(Canvas, Path)}。本基类不绘制蒙层（{@link #drawOverlay} 沿用接口
 * 默认空实现）。
 */
abstract class StrokeController implements ToolController {
    protected final EditorView view;
    protected final EditStack stack;

    protected StrokeController(EditorView view) {
        this.view = view;
        this.stack = view.getStack();
    }

    /** 当前笔宽（base 像素），用于决定采样步长。 */
    protected abstract float strokeWidthBase();

    /** 用已采样的笔段 path 构造本工具的终稿 {@link EditOp}。 */
    protected abstract EditOp createOp(Path path);

    /** 绘制进行中笔段的实时预览。 */
    protected abstract void drawWorking(Canvas canvas, Path path);

    /**
     * working is null whenever no stroke is in progress. lastX/lastY hold the last accepted sample
     * and curX/curY the latest finger position. travelled sums the accepted segment lengths, and
     * minStep is 8dp in base units.
     */
    private Path working;
    private float lastX, lastY, travelled, minStep;
    private float curX, curY;
    private int activePointer = -1;
    private boolean strokeZooming;

    @Override
    public boolean onTouch(MotionEvent ev) {
        // Lifting one of two fingers does not end zooming; only the final UP or CANCEL does.
        if (strokeZooming) {
            view.updateCanvasZoom(ev);
            int zm = ev.getActionMasked();
            if (zm == MotionEvent.ACTION_UP || zm == MotionEvent.ACTION_CANCEL) strokeZooming = false;
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                activePointer = ev.getPointerId(0);
                float[] b = view.screenToBase(ev.getX(), ev.getY());
                working = new Path();
                working.moveTo(b[0], b[1]);
                lastX = b[0]; lastY = b[1];
                curX = b[0]; curY = b[1];
                travelled = 0f;
                minStep = view.screenDpToBase(8f);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // The finger is tracked by pointer id because its index can shift as other fingers
                // come and go.
                int idx = activePointer >= 0 ? ev.findPointerIndex(activePointer) : -1;
                if (working == null || idx < 0) return true;
                float[] b = view.screenToBase(ev.getX(idx), ev.getY(idx));
                curX = b[0]; curY = b[1];
                float d = (float) Math.hypot(b[0] - lastX, b[1] - lastY);
                // Samples closer than 0.75 of the stroke width, and never closer than 1 base
                // pixel, are skipped; a width of 12 needs a move of 9.
                if (d >= Math.max(strokeWidthBase() * 0.75f, 1f)) {
                    float mx = (b[0] + lastX) / 2f, my = (b[1] + lastY) / 2f;
                    // Each curve ends at a midpoint with the previous sample as control point,
                    // which gives smooth joins; the final quadTo in finishStroke closes the
                    // remaining gap.
                    working.quadTo(lastX, lastY, mx, my);
                    travelled += d;
                    lastX = b[0]; lastY = b[1];
                    view.invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The discarded stroke is never pushed; a second finger with no stroke in progress
                // is ignored.
                if (working != null && activePointer >= 0) {
                    working = null;
                    activePointer = -1;
                    strokeZooming = true;
                    view.beginCanvasZoom(ev);
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (ev.getPointerId(ev.getActionIndex()) != activePointer) return true;
                // 起笔的手指抬起：提交这一笔。
                finishStroke();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishStroke();
                return true;
            default:
                return true;
        }
    }

    private void finishStroke() {
        // Taps and drags whose accepted distance stays under minStep produce no operation; a null
        // from createOp is also not pushed.
        if (working != null && travelled >= minStep) {
            // Extend from the last midpoint through the last sample to the finger's final position.
            working.quadTo(lastX, lastY, curX, curY);
            EditOp op = createOp(working);
            if (op != null) stack.push(op);
        }
        working = null;
        activePointer = -1;
        view.invalidate();
    }

    @Override
    public void drawForeground(Canvas canvas) {
        if (working != null) drawWorking(canvas, working);
    }

    @Override
    public void onDeactivated() {
        working = null;
        activePointer = -1;
        strokeZooming = false;
    }
}
