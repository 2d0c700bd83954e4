/*
 * Builds themed widgets and style constants for the editor's tool panels: horizontal rows,
 * spacers, text and icon buttons, chips, color dots and rounded backgrounds, with every size given
 * in dp and converted through dp(). Colors that depend on the theme are passed to AppTheme
 * bindings as lambdas that read palette() when run, while colorDot reads the palette once at
 * creation.
 */
package com.elvozo.app.editor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvozo.app.theme.AppPalette;
import com.elvozo.app.theme.AppTheme;

import kotlin.Unit;

/** Shared style tables and panel widget factories used by the tool panels. */
final class EditorPanels {
  private EditorPanels() {}

  /**
   * Multiplies by display density and rounds to whole pixels; for example, 16 dp at density 2.75
   * gives 44 px.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static AppPalette palette() {
    return AppTheme.INSTANCE.getCurrent();
  }

  static LinearLayout horizontal(Context context) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    return row;
  }

  /**
   * Width wraps the content and height fills the parent, which suits children of a horizontal row.
   */
  static LinearLayout.LayoutParams wrapParams() {
    return new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.MATCH_PARENT);
  }

  static android.view.View spacer(Context context) {
    android.view.View view = new android.view.View(context);
    // Zero width with weight 1 makes the spacer take the row's leftover width, pushing the views
    // after it to the far end.
    view.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
    return view;
  }

  static TextView textButton(Context context, CharSequence text) {
    TextView view = new TextView(context);
    view.setText(text);
    AppTheme.bindTextColor(view, () -> palette().getText());
    view.setTextSize(16);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
    return view;
  }

  static ImageView iconButton(Context context, int drawable, CharSequence description) {
    ImageView view = new ImageView(context);
    view.setImageResource(drawable);
    // The lambda returns Unit.INSTANCE because the binding takes a Kotlin function type.
    AppTheme.INSTANCE.bind(view, "image-tint", () -> {
      view.setColorFilter(palette().getText());
      return Unit.INSTANCE;
    });
    view.setContentDescription(description);
    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // A 44 dp wide touch target whose height fills the row.
    int size = dp(context, 44);
    view.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
    return view;
  }

  static TextView chip(Context context, CharSequence text, boolean selected) {
    TextView view = new TextView(context);
    view.setText(text);
    // A selected chip gets white text on the primary color, and an unselected one gets muted text
    // on the field color.
    AppTheme.bindTextColor(view, () -> selected ? 0xffffffff : palette().getMuted());
    view.setTextSize(13);
    view.setGravity(Gravity.CENTER);
    int h = dp(context, 12);
    int v = dp(context, 6);
    view.setPadding(h, v, h, v);
    AppTheme.INSTANCE.bind(view, "background", () -> {
      view.setBackground(rounded(
          context,
          selected ? palette().getPrimary() : palette().getField(),
          15f));
      return Unit.INSTANCE;
    });
    return view;
  }

  static android.view.View colorDot(Context context, int color, boolean selected) {
    android.view.View view = new android.view.View(context);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(color);
    // Only a selected dot gets the 2 dp accent ring, and that color is read once here rather than
    // bound.
    if (selected) bg.setStroke(dp(context, 2), palette().getAccent());
    view.setBackground(bg);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(context, 26), dp(context, 26));
    p.rightMargin = dp(context, 12);
    view.setLayoutParams(p);
    return view;
  }

  static android.view.View paletteDot(Context context, int color, boolean selected) {
    android.view.View view = new android.view.View(context);
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(color);
    // Every palette dot has a white ring, and selection is shown only by size: 28 dp instead of 21
    // dp.
    bg.setStroke(dp(context, 2), 0xffffffff);
    view.setBackground(bg);
    int size = dp(context, selected ? 28 : 21);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
    p.rightMargin = dp(context, 12);
    view.setLayoutParams(p);
    return view;
  }

  static GradientDrawable rounded(Context context, int color, float radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    // The radius is converted through dp(), so it is rounded to whole pixels.
    drawable.setCornerRadius(dp(context, radiusDp));
    return drawable;
  }

  static final int COLOR_BG = 0xFF000000;

  /** Text colors. */
  static final int[] TEXT_COLORS = {
      0xFFFFFFFF, 0xFF000000, 0xFFF5330F, 0xFFFA9E3B, 0xFFFEBB48, 0xFF91D300, 0xFF04B10A,
      0xFF0FAEFF,
  };
}
