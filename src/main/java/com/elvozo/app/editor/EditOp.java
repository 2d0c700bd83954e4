package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 编辑操作的基类：事件历史（{@link EditStack}）中的一项。
 * 每个 op 有一个单调递增的序号，并可在撤销 / 重做时收到通知。
 */
abstract class EditOp {
    /** 单调递增序号，记录操作顺序。 */
    final long seq;

    /** 本 op 的绘制矩阵。 */
    final Matrix drawMatrix = new Matrix();

    /**
     * One counter shared by every op type; AtomicLong keeps the values unique and increasing.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    EditOp() {
        // seq is fixed at construction, not at push, so callers can use it before the op enters
        // the stack.
        seq = SEQ.incrementAndGet();
    }

    /** 把本 op 画到画布上。 */
    abstract void draw(Canvas cv, Paint px);

    /** 触点是否落在本 op 上。 */
    boolean hitTest(float x, float y) {
        return false;
    }

    /** 释放 op 持有的资源。默认无操作。 */
    void recycle() {
    }

    /**
     * op 被撤销时的通知。默认无操作。
     */
    void onUnapplied(EditorView view) { /* 多数 op 不改 view.base */ }

    /**
     * op 被重做时的通知。默认无操作。
     */
    void onReapplied(EditorView view) {
    }
}
