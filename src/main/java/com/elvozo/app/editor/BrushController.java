/*
 * Provides a solid, round-capped brush for StrokeController, which is the superclass. The current
 * color and dp width set the stroke width. Both are used to draw the in-progress path and to build
 * a StrokeOp from a path.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class BrushController extends StrokeController{
    static final int[] COLORS = {
        0xFFFFFFFF,
        0xFF1A1A1A,
        0xFFE64340,
        0xFFF7B500,
        0xFF07C160,
        0xFF1485EE
    };
    private final Paint paint = new Paint(
        Paint.ANTI_ALIAS_FLAG
    );
    private final float density;
    private int color = COLORS[2];
    private float widthDp = 8f;

    BrushController(EditorView view){
        super(view);
        density = view.getResources()
            .getDisplayMetrics()
            .density;
    }

    void setColor(int color){this.color = color;}
    void setWidthDp(float v){widthDp = v;}

    private float widthBase(){
        // Converts dp to pixels and divides by fitScale(), which is clamped to at least 0.01 to
        // avoid dividing by zero, with a 1-pixel floor. For example, 8 dp at density 2 with
        // fitScale 0.5 gives 32.
        return Math.max(
            1f,
            widthDp * density /
                Math.max(0.01f,view.fitScale())
        );
    }

    @Override
    protected float strokeWidthBase(){
        return widthBase();
    }

    @Override
    protected EditOp createOp(Path path){
        StrokeOp op = new StrokeOp(
            color,
            widthBase()
        );
        // Copies the path's contents, so later edits to the working path leave the op unchanged.
        op.path.set(path);
        return op;
    }

    @Override
    protected void drawWorking(
        Canvas canvas,
        Path path
    ){
        // Every property it uses is set again, so nothing carries over between draws.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(widthBase());
        canvas.drawPath(path,paint);
    }
}
