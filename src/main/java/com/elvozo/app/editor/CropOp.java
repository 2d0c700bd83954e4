/*
 * Bakes a crop into the base bitmap as an edit-history step that changes pixel data, not drawing.
 * It keeps the pre-crop base and a forward matrix with its inverse. Undo restores the old base and
 * maps this op's cohort back with the inverse. Redo rebakes from the kept base and maps the cohort
 * forward again.
 */
package com.elvozo.app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 裁剪操作 —— 把裁剪烘焙进图片本身，是「改数据」的操作（不是绘制时变换）。
 * 持有裁剪前的旧基底与 旧→裁剪后 坐标变换及其逆；撤销（onUnapplied）把基底换回旧的
 * 并用逆矩阵变换相关 op，重做（onReapplied）再烘焙一次。
 */
final class CropOp extends EditOp {
    final Bitmap oldBase;
    final Matrix forward;     // 旧基底 → 裁剪后视口
    final Matrix inverse;     // forward 的逆：裁剪帧 → 旧基底
    final int bakedWidth;
    final int bakedHeight;

    CropOp(Bitmap oldBase, Matrix forward, Matrix inverse, int bakedWidth, int bakedHeight) {
        this.oldBase = oldBase;
        this.forward = forward;
        this.inverse = inverse;
        this.bakedWidth = bakedWidth;
        this.bakedHeight = bakedHeight;
    }

    /** 把 src 按 toNew 烘焙进 newW×newH 视口（首次烘焙与重做共用，保证像素一致）。 */
    static Bitmap bake(Bitmap src, Matrix toNew, int newW, int newH) {
        // A bitmap can report a null config, so ARGB_8888 is used then.
        Bitmap.Config cfg = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap out = Bitmap.createBitmap(newW, newH, cfg);
        Canvas cv = new Canvas(out);
        // The matrix is applied before drawing, so source pixels land in newW×newH coordinates and
        // anything outside is clipped.
        cv.concat(toNew);
        cv.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Override void draw(Canvas canvas, Paint p) { /* 裁剪不在绘制层留轨迹（基底已变） */ }

    @Override
    void onUnapplied(EditorView view) {
        // 基底退回裁剪前；相关 op 从裁剪帧反变换回旧坐标。
        view.restoreBase(oldBase);
        view.getStack().transformCohort(seq, inverse);
    }

    @Override
    void onReapplied(EditorView view) {
        // 基底重新烘焙为裁剪后；相关 op 变换到新坐标。
        view.applyCropBake(bake(oldBase, forward, bakedWidth, bakedHeight));
        view.getStack().transformCohort(seq, forward);
    }

    @Override
    void recycle() {
        // 回收持有的旧基底。
        if (oldBase != null && !oldBase.isRecycled()) {
            // The isRecycled check skips a bitmap that has already been freed.
            oldBase.recycle();
        }
    }
}
