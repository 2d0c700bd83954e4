/*
 * Provides the shared look and data helpers for the contacts screens. It reads contact fields from
 * JSON, picks a display name, and derives an ASCII sort key and an index letter from that name. It
 * also builds themed text views, inputs and pressable buttons. Colors are read through getters and
 * passed as lambdas, so theme helpers can resolve them again when AppColors changes. Press and
 * entry animations are skipped when system animators are off.
 */
package com.elvozo.app.chat.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.TextView
import com.elvozo.app.CompatTypeface
import com.elvozo.app.chat.ui.ChatUi.dp
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor
import com.ibm.icu.text.Transliterator
import org.json.JSONObject
import java.util.Locale

object ContactsStyle {
    // Romanizes Han names so contacts can be sorted and grouped by a Latin initial.
    private val romanizer = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper")
    /**
     * These are getters rather than stored values, so every read returns the current theme color.
     */
    val teal: Int get() = AppColors.accent
    val ink: Int get() = AppColors.text
    val muted: Int get() = AppColors.muted
    val line: Int get() = AppColors.border
    val soft: Int get() = AppColors.wash
    val field: Int get() = AppColors.field

    /**
     * isNull is true for both a missing key and a JSON null, and either case yields an empty
     * string.
     */
    fun value(p: JSONObject, key: String): String = if (p.isNull(key)) "" else p.optString(key)

    /**
     * A blank remark falls through to displayName, and a blank displayName falls through to the
     * fixed label.
     */
    fun name(p: JSONObject): String = value(p, "remark").ifBlank { value(p, "displayName").ifBlank { "好友" } }
    /**
     * Han characters become Latin, accents are stripped and letters are uppercased; the extra
     * Locale.ROOT uppercase keeps the result independent of the device locale.
     */
    fun sortKey(p: JSONObject): String = romanizer.transliterate(name(p)).uppercase(Locale.ROOT)
    /**
     * For example, a key of "ZHANG" gives "Z", while a key that is empty or starts with a digit
     * gives "#".
     */
    fun letter(p: JSONObject): String = sortKey(p).firstOrNull()?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"

    /**
     * This is a case-insensitive substring test over four fields, so an empty query matches every
     * contact.
     */
    fun matches(p: JSONObject, query: String): Boolean =
        listOf("remark", "displayName", "username", "elvozoId").any { value(p, it).contains(query, true) }

    /**
     * size is in sp, and the color lambda is handed to appTextColor rather than evaluated once.
     */
    fun text(context: Context, text: String, size: Int = 16, color: () -> Int = { ink }, weight: Int = 600): TextView =
        TextView(context).apply {
            this.text = text
            textSize = size.toFloat()
            appTextColor(this) { color() }
            val base = Typeface.create("sans-serif", Typeface.NORMAL)
            typeface = CompatTypeface.create(base, weight, false)
            includeFontPadding = false
            setLineSpacing(dp(3).toFloat(), 1f)
        }

    fun input(context: Context, hint: String): EditText = EditText(context).apply {
        this.hint = hint
        textSize = 16f
        appTextColor(this) { ink }
        appHintColor(this) { muted }
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        appBackground(this) { ProfileStyle.shape(field, 13) }
    }

    /**
     * The ripple sits over a rounded shape, and fill is only called inside the background builder.
     */
    fun press(view: View, fill: () -> Int = { AppColors.panel }, radius: Int = 14) {
        appBackground(view) {
            RippleDrawable(
                ColorStateList.valueOf(0x19136B65),
                ProfileStyle.shape(fill(), radius),
                null,
            )
        }
        // When animators are off, the ripple background is still set but no scale animator is
        // installed.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.stateListAnimator = StateListAnimator().apply {
            // The first matching state wins, so the pressed 98% scale must come before the empty
            // set, which matches every state and restores full size.
            addState(intArrayOf(android.R.attr.state_pressed), pressScale(view, 0.98f))
            addState(intArrayOf(), pressScale(view, 1f))
        }
    }

    private fun pressScale(view: View, scale: Float): AnimatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(view, View.SCALE_X, scale),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, scale),
        )
        duration = 130
    }

    fun enter(view: View, fromRight: Boolean = false) {
        // Resetting to the resting state first means repeated calls, or calls with animations off,
        // always leave the view fully visible.
        view.animate().cancel()
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.alpha = 0f
        // The view starts 24dp to the right or 10dp lower, then slides back to zero while fading
        // in.
        if (fromRight) view.translationX = dp(24).toFloat() else view.translationY = dp(10).toFloat()
        view.animate()
            .alpha(1f)
            .translationX(0f)
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    fun action(
        context: Context,
        title: String,
        primary: Boolean = false,
        onClick: () -> Unit,
    ): TextView = text(context, title, 15, { if (primary) Color.WHITE else teal }).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(48)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        press(this, { if (primary) AppColors.primary else soft })
        setOnClickListener { onClick() }
    }
}
