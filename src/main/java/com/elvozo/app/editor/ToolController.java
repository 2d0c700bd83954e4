/*
 * Contract for editor tools: EditorView forwards touches to the active controller and calls its
 * draw hooks and switch callbacks. Only onTouch and drawForeground must be implemented.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** 编辑工具控制器：EditorView 把触摸委托给当前激活的控制器。 */
interface ToolController {
    /**
     * 处理一次画布触摸事件，返回是否消费。
     */
    boolean onTouch(MotionEvent ev);

    /**
     * 绘制示意蒙层；默认不绘制。
     */
    default void drawOverlay(Canvas canvas) {
    }

    /**
     * 绘制落在画布上的前景（如进行中笔段的预览）。
     */
    void drawForeground(Canvas canvas);

    /** 切离本工具时回调；默认无操作。 */
    default void onDeactivated() {
    }

    /** 工具激活时回调；默认无操作。 */
    default void onActivated() {
    }

    /**
     * 当前正在拖动的图层，无则 null。默认 null。
     */
    default LayerOp dragGhostLayer() {
        return null;
    }
}
