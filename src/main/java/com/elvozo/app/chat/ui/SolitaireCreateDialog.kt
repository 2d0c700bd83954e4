/*
 * Builds and shows a modal dialog with two text fields for a solitaire's title and format, then
 * hands the trimmed values to the caller's callback. Both fields take their colors and background
 * through the app theme helpers. Validation happens only in the positive button's click handler: a
 * blank title shows a toast and skips the callback, while the format may be empty.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor

object SolitaireCreateDialog {
    fun show(activity: Activity, onCreate: (title: String, format: String) -> Unit) {
        // Local helper so that padding and margins use ChatUi's density conversion.
        fun dp(value: Int): Int = ChatUi.dp(value)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(8))
        }
        val titleInput = EditText(activity).apply {
            hint = activity.getString(R.string.chat_solitaire_title_hint)
            maxLines = 1
            textSize = 15f
            appTextColor { AppColors.text }
            appHintColor { AppColors.muted }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            appBackground { activity.getDrawable(R.drawable.chat_input_bg) }
        }
        val formatInput = EditText(activity).apply {
            hint = activity.getString(R.string.chat_solitaire_format_hint)
            maxLines = 2
            textSize = 14f
            appTextColor { AppColors.text }
            appHintColor { AppColors.muted }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            appBackground { activity.getDrawable(R.drawable.chat_input_bg) }
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each field spans the width and sizes to
        // its text; the format field sits 10dp below the title.
        content.addView(titleInput, LinearLayout.LayoutParams(-1, -2))
        content.addView(formatInput, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        AlertDialog.Builder(activity)
            .setTitle(R.string.chat_solitaire_create_title)
            .setView(content)
            .setNegativeButton(R.string.chat_solitaire_cancel, null)
            .setPositiveButton(R.string.chat_solitaire_start) { _, _ ->
                val title = titleInput.text.toString().trim()
                if (title.isEmpty()) {
                    Toast.makeText(activity, R.string.chat_solitaire_title_hint, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Format is passed on even when blank, and surrounding spaces are dropped, so
                // input "  5x5 " arrives as "5x5".
                onCreate(title, formatInput.text.toString().trim())
            }
            .show()
    }
}
