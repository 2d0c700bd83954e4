/*
 * Text layer whose font size doubles as its scale value. Any change to the text, style or size
 * calls remeasure, which caches the text width and font metrics through the static MEASURE paint.
 * backgroundRect, localBounds and drawLayer read only these cached values. In BG_BOLD mode a
 * rounded background block is drawn, and the text color comes from the background's brightness
 * instead of textColor.
 */
package com.elvozo.app.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 文字图层：可选背景色块，正文颜色按文字显示模式选取，整块可缩放 / 旋转。
 *
 * <p>字号 {@link #sizePx} 即缩放值本体：缩放直接改 sizePx 并 remeasure 文字宽度，背景块随之变化。
 */
final class TextOp extends LayerOp {

    public enum TextStyleMode {
        NORMAL,
        BOLD,
        BG_BOLD
    }

    /**
     * 0x66 is 102 of 255, about 40% opacity.
     */
    static final int DEFAULT_BG_COLOR = 0x66000000; // 默认半透明黑色背景块

    private static final Paint MEASURE = new Paint(Paint.ANTI_ALIAS_FLAG); // 仅用于测量宽高

    String text;
    int textColor;
    int bgColor;
    private TextStyleMode textStyleMode;
    /** 文字字号（像素），缩放直接作用于此。 */
    float sizePx;

    /**
     * Stale unless remeasure runs after every change to text, sizePx or textStyleMode.
     */
    private float textWidth, fmTop, fmBottom; // remeasure 缓存

    TextOp(String text, int textColor, int bgColor, TextStyleMode textStyleMode, float sizePx, float cx,
            float cy) {
        this.text = text;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.textStyleMode = textStyleMode;
        this.sizePx = sizePx;
        this.cx = cx;
        this.cy = cy;
        remeasure();
    }

    /**
     * 文字内容 / 颜色 / 完整样式块：背景色、文字色和显示模式一起提交，不能漏掉任何一块状态。
     */
    void setContent(String text, int textColor, int bgColor, TextStyleMode textStyleMode) {
        this.text = text;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.textStyleMode = textStyleMode;
        remeasure();
    }

    TextStyleMode textStyleMode() {
        return textStyleMode;
    }

    private void remeasure() {
        // Uses the same bold rule as drawLayer, so the measured width matches the drawn width.
        MEASURE.setFakeBoldText(textStyleMode != TextStyleMode.NORMAL); // 文字加粗：加粗后量测宽
        MEASURE.setTextSize(sizePx);
        String t = text == null ? "" : text;
        textWidth = MEASURE.measureText(t);
        Paint.FontMetrics fm = MEASURE.getFontMetrics();
        fmTop = fm.top;
        fmBottom = fm.bottom;
    }

    @Override
    float scaleValue() {
        return sizePx;
    }

    @Override
    void setScaleValue(float s) {
        // Floor of 1px; remeasure is needed because the bounds and background derive from the
        // cached width.
        sizePx = Math.max(1f, s);
        remeasure(); // 文字宽去响应字号变化
    }

    /**
     * For example, baseInitial 100 limits the size to between 3 and 80.
     */
    @Override
    float clampScale(float proposed, float baseInitial) {
        // 相对 baseInitial：下限 0.03 倍，上限 0.8 倍。
        return Math.max(baseInitial * 0.03f, Math.min(baseInitial * 0.8f, proposed));
    }

    /** 背景块 / 文字范围（局部坐标）；BG_BOLD 时四周留白。 */
    private final RectF mBgRect = new RectF();

    /**
     * pad matches the 0.35 * sizePx baseline used in drawLayer, so the rectangle covers the drawn
     * glyphs. The method returns the reused mBgRect, so callers must copy it, as localBounds does.
     */
    private RectF backgroundRect() {
        float pad = sizePx * 0.35f;
        float half = textWidth / 2f;
        if (textStyleMode == TextStyleMode.BG_BOLD) {
            float dx = sizePx * 0.30f; // X轴：较窄
            float dy = sizePx * 0.22f; // Y轴：较低
            mBgRect.set(-half - dx, fmTop + pad - dy, half + dx, pad + fmBottom + dy);
        } else {
            mBgRect.set(-half, fmTop + pad, half, pad + fmBottom);
        }
        return mBgRect;
    }

    @Override
    void localBounds(RectF out) {
        out.set(backgroundRect());
    }

    @Override
    void drawLayer(Canvas canvas, Paint shared) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotationDeg);
        // 背景块
        shared.setShader(null);
        shared.setStyle(Paint.Style.FILL);
        int preBgColor = shared.getColor();
        // 显示背景块
        if (textStyleMode == TextStyleMode.BG_BOLD) {
            shared.setColor(bgColor);
            RectF bg = backgroundRect();
            canvas.drawRoundRect(bg, sizePx * 0.32f, sizePx * 0.32f, shared);
            shared.setColor(preBgColor);
        }
        shared.setFakeBoldText(textStyleMode != TextStyleMode.NORMAL); // 文字加粗：加粗后绘制
        // In BG_BOLD mode textColor is ignored in favor of a contrast color for bgColor.
        shared.setColor(textStyleMode == TextStyleMode.BG_BOLD ? getAutoTextColorForBg(bgColor) : textColor);
        shared.setTextSize(sizePx);
        String t = text;
        // Starting at minus half the width centers the text horizontally; the baseline at 0.35 *
        // sizePx lowers it toward the origin.
        canvas.drawText(t, 0, t.length(), -textWidth / 2f, sizePx * 0.35f, shared);
        shared.setFakeBoldText(false); // 文字加粗：恢复画笔状态，不污染共享 Paint
        canvas.restore();
    }

    /**
     * 根据背景色亮度自动选择文字颜色（亮底黑字，暗底白字）。
     * @param bgColor 背景颜色
     * @return 匹配的文字颜色
     */
    static int getAutoTextColorForBg(int bgColor) {
        // Alpha is ignored. For example, yellow 0xFFFFFF00 gives (255*0.299 + 255*0.587) / 255 ≈
        // 0.89, so black; the default background's RGB of 0 gives white.
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = bgColor & 0xFF;
        float brightness = (r * 0.299f + g * 0.587f + b * 0.114f) / 255f;
        return brightness > 0.5f ? Color.BLACK : Color.WHITE;
    }

}
