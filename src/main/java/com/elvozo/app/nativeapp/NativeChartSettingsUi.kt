/*
 * The building blocks of the chart settings sheets: a dialog with a title, an optional subtitle and
 * optional tabs, each tab one vertical box that the caller fills with labels, options, toggles and
 * tool buttons. Every colour comes from the given NativeChartPalette through theme bindings, so an
 * open sheet follows a theme change.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.PathShape
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appSwitchTheme
import com.elvozo.app.theme.appTextColor

object NativeChartSettingsUi {
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 3 dp at density 2.625 is 7.875, plus
     * .5 is 8.375, which gives 8.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + .5f).toInt()

    /**
     * The radius is in pixels, so callers pass a dp(...) result.
     */
    fun surface(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    /** Pressable background; an active item is filled with the wash colour. */
    fun ripple(palette: NativeChartPalette, radius: Int, active: Boolean = false): Drawable = RippleDrawable(
        ColorStateList.valueOf(palette.border),
        if (active) surface(palette.wash, radius) else null,
        surface(Color.WHITE, radius),
    )

    /** Colour of a selected or current value. */
    fun controlAccent(activity: Activity, palette: NativeChartPalette): Int = palette.accent

    /** A plain solid shape: a downward triangle for "down", a dot for any other name. */
    fun icon(context: Context, name: String, color: Int, size: Int): Drawable {
        val px = dp(context, size)
        // PathShape uses a 1×1 unit box that is scaled to the drawable bounds; the triangle's tip
        // sits at 0.7 of the height, so the lowest 30% stays empty.
        val shape = if (name == "down") PathShape(Path().apply {
            moveTo(0f, 0f); lineTo(1f, 0f); lineTo(.5f, .7f); close()
        }, 1f, 1f) else OvalShape()
        // The intrinsic size makes the drawable px square wherever it is given no bounds of its
        // own.
        return ShapeDrawable(shape).apply {
            paint.color = color
            intrinsicWidth = px
            intrinsicHeight = px
        }
    }

    /** A 48 dp navigation button; it shows its description as its word. */
    fun iconButton(activity: Activity, palette: NativeChartPalette, name: String, description: String, action: () -> Unit): View =
        TextView(activity).apply {
            // The description is both the visible word and the accessibility label; name is not
            // used here.
            text = description
            contentDescription = description
            textSize = 11f
            maxLines = 1
            gravity = Gravity.CENTER
            isFocusable = true
            appTextColor { palette.text }
            appBackground { ripple(palette, dp(activity, 8)) }
            setOnClickListener { action() }
        }

    /**
     * Appends a smaller line in the secondary colour with 6 dp of padding above and below; show()
     * also uses it for the subtitle.
     */
    fun label(layout: ViewGroup, palette: NativeChartPalette, text: String) {
        layout.addView(TextView(layout.context).apply {
            this.text = text
            textSize = 13f
            setPadding(0, dp(context, 6), 0, dp(context, 6))
            appTextColor { palette.secondary }
        })
    }

    /**
     * Shared by option and tool: active switches the text to the accent colour and fills the
     * ripple with the wash colour.
     */
    private fun button(context: Context, palette: NativeChartPalette, text: String, active: Boolean, action: () -> Unit) =
        Button(context, null, android.R.attr.borderlessButtonStyle).apply {
            this.text = text
            contentDescription = text
            isAllCaps = false
            textSize = 15f
            // A 48 dp minimum height keeps every row an adequate touch target.
            minHeight = dp(context, 48)
            appTextColor { if (active) palette.accent else palette.text }
            appBackground { ripple(palette, dp(context, 10), active) }
            setOnClickListener { action() }
        }

    /** One full-width row; its content description is its text. */
    fun option(box: LinearLayout, palette: NativeChartPalette, text: String, action: () -> Unit) {
        // Options are never active, so they always use the plain text colour; the text is aligned
        // to the start and fills the full width.
        box.addView(
            button(box.context, palette, text, false, action).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
    }

    fun toggle(box: LinearLayout, palette: NativeChartPalette, text: String, checked: Boolean, change: (Boolean) -> Unit) {
        box.addView(Switch(box.context).apply {
            this.text = text
            contentDescription = text
            // The checked state is set before the listener is attached at 184, so the initial
            // value does not call change.
            isChecked = checked
            minHeight = dp(context, 48)
            appSwitchTheme()
            appTextColor { palette.text }
            setOnCheckedChangeListener { _, value -> change(value) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * The type is stored as the view's tag. The view is returned without being added to any
     * layout, so the caller places it.
     */
    fun tool(activity: Activity, palette: NativeChartPalette, type: String, name: String, active: Boolean, action: () -> Unit): View =
        button(activity, palette, name, active, action).apply { tag = type }

    /**
     * Opens the sheet. Without tabs the body gets one box; with tabs one box per tab, of which only
     * the chosen one shows.
     */
    fun show(
        activity: Activity,
        palette: NativeChartPalette,
        title: String,
        subtitle: String = "",
        tabs: List<String> = emptyList(),
        build: (List<LinearLayout>, Dialog) -> Unit,
    ): Dialog {
        // Android requires the no-title feature to be requested before setContentView at 241.
        val dialog = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        // There is at least one box: no tabs gives one box, and three tabs give three, indexed
        // like tabs.
        val boxes = List(maxOf(1, tabs.size)) { LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL } }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
            // The panel has 16 dp rounded corners; the window background is made transparent at
            // 242 so the corners stay visible.
            appBackground { surface(palette.panel, dp(activity, 16)) }
            addView(TextView(activity).apply {
                text = title
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
                appTextColor { palette.text }
            })
            if (subtitle.isNotEmpty()) label(this, palette, subtitle)
        }
        if (tabs.isNotEmpty()) {
            // The tab row sits below the title and subtitle and above the scroll area; it holds
            // only tab buttons, so child i is tab i.
            val row = LinearLayout(activity).also(root::addView)
            // Shows only box index and colours tab index in the accent colour while every other
            // tab gets the secondary colour.
            fun select(index: Int) {
                boxes.forEachIndexed { i, box -> box.visibility = if (i == index) View.VISIBLE else View.GONE }
                for (i in 0 until row.childCount) {
                    (row.getChildAt(i) as TextView).appTextColor { if (i == index) controlAccent(activity, palette) else palette.secondary }
                }
            }
            tabs.forEachIndexed { index, name ->
                row.addView(Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
                    text = name
                    isAllCaps = false
                    setOnClickListener { select(index) }
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
            // Until this call every box is visible, so the first tab is selected at once.
            select(0)
        }
        // A ScrollView takes one direct child, so the boxes are wrapped in a single vertical
        // layout.
        root.addView(ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                boxes.forEach(::addView)
            })
        })
        // build fills the boxes before the content is set and shown, and it receives the dialog so
        // its actions can close it.
        build(boxes, dialog)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // This runs after show() and makes the window full width and as tall as its content.
        dialog.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        return dialog
    }
}
