/*
 * View styling that follows the theme: each function registers its block through AppTheme.bind
 * under one key per property, so it applies now and again on every theme change, and a later call
 * for the same property replaces the earlier one. They are values of extension-function type, so
 * each is callable both as view.appX { } and as appX(view) { }.
 */
package com.elvozo.app.theme

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

val appTextColor: TextView.(() -> Int) -> Unit = { color -> AppTheme.bindTextColor(this, color) }

val appBackgroundColor: View.(() -> Int) -> Unit = { color -> AppTheme.bindBackgroundColor(this, color) }

/** Shares the "background" key with appBackgroundColor: a view has one background. */
val appBackground: View.(() -> Drawable?) -> Unit = { drawable -> AppTheme.bind(this, "background") { background = drawable() } }

/** For views that read theme colours themselves, e.g. in onDraw: the block reruns on each change. */
val appRefresh: View.(() -> Unit) -> Unit = { block -> AppTheme.bind(this, "refresh", block) }

val appHintColor: TextView.(() -> Int) -> Unit = { color -> AppTheme.bind(this, "hint") { setHintTextColor(color()) } }

val appImageTint: ImageView.(() -> Int) -> Unit = { color ->
    AppTheme.bind(this, "image-tint") { imageTintList = ColorStateList.valueOf(color()) }
}

val appImageDrawable: ImageView.(() -> Drawable?) -> Unit = { drawable ->
    AppTheme.bind(this, "image") { setImageDrawable(drawable()) }
}

/** The block gives left, top, right and bottom, each drawn at its intrinsic size. */
val appCompoundDrawables: TextView.(() -> Array<Drawable?>) -> Unit = { drawables ->
    AppTheme.bind(this, "compound") {
        val (left, top, right, bottom) = drawables()
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }
}

/**
 * Buttons get a rounded field-coloured background with a border and the text colour; check boxes
 * and switches keep their look with the accent as their tint. Later appTextColor, appBackground or
 * tint bindings are registered after this one, so they run after it and win.
 */
val appControlTheme: TextView.() -> Unit = {
    AppTheme.bind(this, "control") {
        val palette = AppTheme.current
        setTextColor(palette.text)
        if (this is CompoundButton) buttonTintList = ColorStateList.valueOf(palette.accent)
        else background = GradientDrawable().apply {
            val density = resources.displayMetrics.density
            setColor(palette.field)
            setStroke(density.toInt().coerceAtLeast(1), palette.border)
            cornerRadius = 8 * density
        }
    }
}
