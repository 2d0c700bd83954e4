/*
 * Styles chat message bubbles and edits a conversation's bubble colors. bind walks a view tree and
 * colors every view tagged "bubble=..." and every tagged TextView inside such a view, using the
 * user's saved colors or falling back to the theme palette. show loads the conversation detail,
 * builds a dialog with two hex inputs and live previews, and saves by patching the server and
 * reading the value back to confirm it. Every asynchronous step is checked by isCurrent against
 * the activity and login identity captured when show started.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApi
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

@Suppress("DEPRECATION")
object NativeChatBubbleAppearance {
    /**
     * Entry point for a tree's root; the root itself has no bubble ancestor, so withinBubble
     * starts false.
     */
    fun bind(root: View, mine: Boolean, colors: NativeBubbleColors) = bind(root, mine, colors, false)

    private fun bind(root: View, mine: Boolean, colors: NativeBubbleColors, withinBubble: Boolean) {
        // Views opt in through tags such as "bubble=mine,text=ownText".
        val tag = root.tag as? String ?: ""
        // For "bubble=mine,text=ownText" this yields "mine"; with no "bubble=" in the tag the
        // missing-delimiter default gives "", so the view gets no background.
        val target = tag.substringAfter("bubble=", "").substringBefore(',')
        val userColor = if (mine) colors.mine else colors.incoming
        // Once a bubble view is found, the flag is passed down the recursion, so text tags are
        // honoured only on views inside a bubble.
        val bubbleTree = withinBubble || target.isNotEmpty()

        if (target.isNotEmpty()) {
            AppTheme.bind(root, "background") {
                val palette = AppTheme.colors(root.context)
                // Unknown non-empty targets fall back to the panel color.
                val base = when (target) {
                    "mine" -> palette.primary
                    "mineText" -> if (palette.mode.isDark) 0xFFA7D4C0.toInt() else 0xFFD9EFE4.toInt()
                    else -> palette.panel
                }
                GradientDrawable().apply {
                    // A saved user color always takes priority over the palette base.
                    setColor(userColor?.let(Color::parseColor) ?: base)
                    cornerRadius = ChatUi.dp(12).toFloat()
                    // Only incoming bubbles get the 1dp border line.
                    if (!mine) setStroke(ChatUi.dp(1), palette.border)
                }.also(root::setBackground)
            }
        }

        // Matched with contains, so a TextView tagged with any of these three text roles is
        // recolored wherever the role sits in the tag.
        if (bubbleTree && root is TextView && (tag.contains("text=text") || tag.contains("text=ownText") || tag.contains("text=onPrimary"))) {
            appTextColor(root) {
                when {
                    // With a user color, the text ink is derived from that color rather than from
                    // the tag's role.
                    userColor != null -> NativeBubbleColors.ink(userColor)
                    tag.contains("text=ownText") -> AppTheme.light.text
                    tag.contains("text=onPrimary") -> AppColors.onPrimary
                    else -> AppColors.text
                }
            }
        }
        // Depth-first over all children, so nested layouts inside a bubble are reached too.
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            bind(root.getChildAt(i), mine, colors, bubbleTree)
        }
    }

    fun show(
        activity: Activity,
        scope: CoroutineScope,
        api: ChatApi,
        conversationId: Long,
        saved: () -> Unit = {}
    ) {
        // The revision and identity are captured now and compared by isCurrent after each
        // suspension. A reply that arrives after logout, an identity switch or the activity
        // closing is then dropped.
        val identityRevision = AuthStore.identityRevision()
        val identityId = OperatingChatSessions.forActivity(activity).identityId
        scope.launch {
            try {
                val detail = api.getConversationDetail(conversationId)
                if (!isCurrent(activity, identityRevision, identityId)) return@launch
                val current = NativeBubbleColors.fromDetail(detail)
                val layout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ChatUi.dp(20), ChatUi.dp(8), ChatUi.dp(20), ChatUi.dp(8))
                }
                fun createField(label: String, value: String): EditText {
                    TextView(activity).apply { text = label; textSize = 16f; appTextColor(this) { AppColors.text } }.also(layout::addView)
                    return EditText(activity).apply {
                        setSingleLine()
                        setText(value)
                        hint = "#RRGGBB，例如 #95EC69"
                        appTextColor(this) { AppColors.text }
                        layout.addView(this)
                    }
                }
                // When no color is saved, the field is prefilled from the theme with alpha masked
                // off; for example 0xFF123456 and 0xFFFFFF gives "#123456".
                val mineInput = createField("我的消息气泡", current.mine ?: "#%06X".format(AppColors.primary and 0xFFFFFF))
                val incomingInput = createField("对方消息气泡", current.incoming ?: "#%06X".format(AppColors.panel and 0xFFFFFF))
                val minePreview = TextView(activity).apply { text = "我的消息预览"; setPadding(20, 16, 20, 16) }
                val incomingPreview = TextView(activity).apply { text = "对方消息预览"; setPadding(20, 16, 20, 16) }
                layout.addView(minePreview)
                layout.addView(incomingPreview)
                // Only valid input repaints a preview, so while a value is half typed the last
                // valid color stays shown.
                fun preview() = listOf(mineInput to minePreview, incomingInput to incomingPreview).forEach { (input, view) ->
                    val value = input.text.toString().trim()
                    if (NativeBubbleColors.valid(value)) {
                        view.setBackgroundColor(Color.parseColor(value))
                        view.setTextColor(NativeBubbleColors.ink(value))
                    }
                }
                listOf(mineInput, incomingInput).forEach { it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) = Unit
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = preview()
                }) }
                preview()

                // The buttons get null listeners here and real ones in the show listener. Handlers
                // set on the buttons themselves replace the dialog's auto-dismiss, so a failed
                // validation or save keeps the dialog open.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("聊天气泡颜色")
                    .setView(layout)
                    .setNegativeButton("取消", null)
                    .setNeutralButton("恢复默认", null)
                    .setPositiveButton("保存", null)
                    .create()
                // Reset skips validation because it removes both keys and ignores the typed
                // values.
                fun save(reset: Boolean) {
                    val newMine = mineInput.text.toString().trim()
                    val newIncoming = incomingInput.text.toString().trim()
                    if (!reset) {
                        if (!NativeBubbleColors.valid(newMine)) mineInput.error = "请输入六位十六进制颜色"
                        if (!NativeBubbleColors.valid(newIncoming)) incomingInput.error = "请输入六位十六进制颜色"
                        if (!NativeBubbleColors.valid(newMine) || !NativeBubbleColors.valid(newIncoming)) return
                    }
                    if (!isCurrent(activity, identityRevision, identityId)) {
                        dialog.dismiss()
                        return
                    }
                    // Disabled while the request runs so repeated taps cannot start parallel
                    // saves; finally re-enables them.
                    listOf(
                        AlertDialog.BUTTON_POSITIVE,
                        AlertDialog.BUTTON_NEUTRAL
                    ).forEach { dialog.getButton(it).isEnabled = false }
                    scope.launch {
                        try {
                            // The detail is fetched again just before patching, so other keys in
                            // appearance_colors saved elsewhere are carried over and only mine and
                            // incoming change.
                            val latest = api.getConversationDetail(conversationId)
                            if (!isCurrent(activity, identityRevision, identityId)) return@launch
                            // Round-tripping through toString gives an independent copy to edit; a
                            // missing object starts empty.
                            val colors = JSONObject((latest.optJSONObject("appearance_colors") ?: JSONObject()).toString())
                            if (reset) {
                                colors.remove("mine")
                                colors.remove("incoming")
                            } else {
                                colors.put("mine", newMine)
                                colors.put("incoming", newIncoming)
                            }
                            api.call("/api/business/conversations/$conversationId/me", "PATCH", JSONObject().put("appearance_colors", colors))
                            // Reads the server state back; check throws when it differs, and the
                            // catch below shows its message as a toast.
                            val verified = NativeBubbleColors.fromDetail(api.getConversationDetail(conversationId))
                            if (!isCurrent(activity, identityRevision, identityId)) return@launch
                            check(verified == if (reset) NativeBubbleColors() else NativeBubbleColors(newMine, newIncoming)) { "气泡设置读回不一致，请重试" }
                            dialog.dismiss()
                            saved()
                            Toast.makeText(activity, "气泡颜色已保存", Toast.LENGTH_SHORT).show()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            if (isCurrent(activity, identityRevision, identityId)) {
                                Toast.makeText(activity, e.message ?: "保存失败", Toast.LENGTH_LONG).show()
                            }
                        } finally {
                            // Skipped when the dialog was already dismissed by success or by an
                            // identity change.
                            if (dialog.isShowing) listOf(
                                AlertDialog.BUTTON_POSITIVE,
                                AlertDialog.BUTTON_NEUTRAL
                            ).forEach { button -> dialog.getButton(button).isEnabled = true }
                        }
                    }
                }
                // getButton only returns the buttons once the dialog exists, so the handlers are
                // attached when it is shown.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { save(false) }
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { save(true) }
                }
                dialog.show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isCurrent(activity, identityRevision, identityId)) {
                    Toast.makeText(activity, e.message ?: "气泡设置读取失败", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * True only while the activity is alive and both the auth revision and the session's identity
     * still match the captured values.
     */
    private fun isCurrent(activity: Activity, identityRevision: Long, identityId: Long) =
        !activity.isFinishing && !activity.isDestroyed &&
            AuthStore.identityRevision() == identityRevision &&
            OperatingChatSessions.forActivity(activity).identityId == identityId
}
