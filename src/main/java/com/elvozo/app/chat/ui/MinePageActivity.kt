/*
 * Builds the shared layout for settings-style pages in code: a header with an optional back glyph,
 * a title and a hidden top action, and above a scrolling vertical body. Subclasses must call
 * buildPage before section, row-in-section, note placement or error, because those helpers write
 * into the lateinit body it creates. Colors are passed to the theme helpers as lambdas rather than
 * fixed ints. Work launched on scope is tied to the activity and is cancelled in onDestroy.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class MinePageActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Main.immediate runs without re-dispatch when already on the main thread.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * All five view fields are assigned only by buildPage, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var root: LinearLayout
    protected lateinit var scroll: ScrollView
    protected lateinit var body: LinearLayout
    protected lateinit var heading: TextView
    protected lateinit var topAction: TextView
    /**
     * Getters read AppColors on every access instead of caching a value once.
     */
    protected val green get() = AppColors.accent
    protected val ink get() = AppColors.text
    protected val muted get() = AppColors.muted
    protected val pageColor get() = AppColors.page

    /**
     * Multiplies by screen density and truncates, e.g. 23 at density 2.75 gives 63.25, which
     * becomes 63 px.
     */
    protected fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    protected fun text(value: String, size: Int = 15, color: () -> Int = { ink }, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = value; textSize = size.toFloat(); appTextColor(this) { color() }
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    protected fun shape(color: Int = AppColors.panel, radius: Int = 16): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
        }

    /**
     * This replaces the view's existing background with the ripple.
     */
    protected fun press(view: View, action: () -> Unit) {
        view.isClickable = true; view.isFocusable = true
        // With a null mask the ripple is bounded by its content layer, the rounded panel shape.
        appBackground(view) { RippleDrawable(ColorStateList.valueOf(0x20177E67), shape(), null) }
        view.setOnClickListener { action() }
    }

    protected fun buildPage(title: String, back: Boolean = true) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor(this) { pageColor }
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            appBackgroundColor(this) { AppColors.panel }
            if (back) {
                // The 48x56 frame around a 24dp centered glyph gives a larger touch target than
                // the icon alone.
                val backView = FrameLayout(this@MinePageActivity).apply {
                    contentDescription = "返回"
                    addView(MineGlyph(this@MinePageActivity, "back") { ink }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
                }
                press(backView) { onBackPressed() }
                addView(backView, LinearLayout.LayoutParams(dp(48), dp(56)))
            }
            heading = text(title, 22, bold = true).apply {
                // Without the back button, the wider left padding keeps the title off the screen
                // edge.
                setPadding(if (back) dp(4) else dp(20), 0, 0, 0)
            }
            // Zero width with weight 1 lets the title fill the leftover space, which pushes
            // topAction to the right end.
            addView(heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // It starts empty and GONE, so it takes no header space until something makes it
            // visible.
            topAction = text("", 15, { green }, bold = true).apply {
                gravity = Gravity.CENTER; minimumWidth = dp(64); minimumHeight = dp(56); visibility = View.GONE
            }
            addView(topAction, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(20), dp(16), dp(24))
        }
        scroll = ScrollView(this).apply {
            // A ScrollView saves and restores its scroll position only when it has an id.
            id = R.id.mine_scroll
            // Stretches body to at least the viewport height.
            isFillViewport = true
            clipToPadding = false
            addView(body)
        }
        // Zero height with weight 1 gives the scroll view all the height below the header.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom uses the larger of the navigation bar and keyboard insets, e.g. nav 48 px
            // and keyboard 900 px gives 900, while a hidden keyboard (0) gives 48.
            root.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            insets
        }
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Forces a first pass through the listener above.
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * The blank-label check skips the caption entirely. build runs with the card as receiver, so
     * views it adds land inside the card before the card joins body.
     */
    protected fun section(label: String, build: LinearLayout.() -> Unit): LinearLayout {
        if (label.isNotBlank()) {
            body.addView(text(label, 12, { muted }, true).apply { setPadding(dp(6), dp(6), 0, dp(10)) })
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackground(this) { shape() }
            build()
        }
        body.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(20) })
        return card
    }

    /**
     * The row is returned without being added anywhere. The caller places it, typically inside a
     * section block. The trailing arrow is always "next", whatever the leading glyph is.
     */
    protected fun row(label: String, detail: String = "", glyph: String = "next", action: () -> Unit): View =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(60)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(MineGlyph(this@MinePageActivity, glyph) { green }, LinearLayout.LayoutParams(dp(23), dp(23)).apply { rightMargin = dp(13) })
            addView(LinearLayout(this@MinePageActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(label, 15, { ink }, true))
                if (detail.isNotBlank()) addView(text(detail, 12, { muted }).apply { setPadding(0, dp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(MineGlyph(this@MinePageActivity, "next") { muted }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { leftMargin = dp(8) })
            contentDescription = label
        }.also { press(it, action) }

    protected fun note(value: String, error: Boolean = false): TextView =
        text(value, 13, { if (error) AppColors.danger else muted }).apply {
            setPadding(dp(6), dp(8), dp(6), dp(12)); setLineSpacing(dp(3).toFloat(), 1f)
        }

    protected fun action(label: String, run: () -> Unit): Button =
        Button(this).apply {
            appControlTheme(this)
            text = label; isAllCaps = false; minimumHeight = dp(48); appTextColor(this) { green }; setOnClickListener { run() }
        }

    /**
     * Everything in body is removed, so anything the retry callback wants shown must be added
     * again.
     */
    protected fun error(message: String, retry: () -> Unit) {
        body.removeAllViews()
        body.addView(note(message, true)); body.addView(action("重新加载", retry))
    }

    override fun onResume() { super.onResume(); ChatGraph.onActivityResumed() }
    /**
     * The pause hook runs before super, mirroring onResume, where it runs after super.
     */
    override fun onPause() { ChatGraph.onActivityPaused(); super.onPause() }
    /**
     * Cancelling before super stops coroutines on scope from touching views of a destroyed
     * activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
