/*
 * Freehand stroke operation whose path is filled by its creator after construction. draw strokes
 * it with round joins and caps, setting the shader, style, color and width on the shared Paint
 * each time.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** 一笔笔画：自由路径 + 颜色 + 笔宽。 */
final class StrokeOp extends EditOp {
    final Path path = new Path();
    final int color;
    final float widthPx;

    StrokeOp(int color, float widthPx) {
        this.color = color;
        this.widthPx = widthPx;
    }

    @Override
    void draw(Canvas canvas, Paint shared) {
        shared.setShader(null);
        shared.setStyle(Paint.Style.STROKE);
        shared.setStrokeJoin(Paint.Join.ROUND);
        shared.setStrokeCap(Paint.Cap.ROUND);
        shared.setColor(color);
        shared.setStrokeWidth(widthPx);
        canvas.drawPath(path, shared);
    }
}
