/*
 * Builds the invite-friends screen in code. reload fetches the caller's invitation summary and
 * hands the JSON to render, which clears body and stacks cards: progress hero, member reward,
 * invite code, an optional registration greeting, the link with copy, share and QR actions, and
 * recent records. Money arrives in cents and is shown in yuan through yuan. Buttons copy to the
 * clipboard, open a share flow, or open a form dialog whose save PUTs the new greeting and clears
 * its draft. Every card is rebuilt on each render, so no view state carries over between reloads.
 */
package com.elvozo.app.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView

import com.elvozo.app.nativeapp.NativePlatformShare
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

class NativeInviteFriendsActivity : NativeServicePageActivity() {
    companion object {
        /**
         * ARGB colours. Literals with a full alpha byte exceed Int range and are Long, so they
         * need toInt(); a value such as 0x33FFFFFF already fits in an Int and is used without it.
         */
        private const val INK = 0xFF22352E.toInt()
        private const val MUTED = 0xFF718078.toInt()
        private const val TEAL = 0xFF146B5B.toInt()
        private const val TEAL_DARK = 0xFF0E5548.toInt()
        private const val TEAL_LIGHT = 0xFFEAF5F0.toInt()
        private const val GOLD = 0xFFF3C969.toInt()
        private const val LINE = 0xFFE4ECE8.toInt()

        /**
         * Plain explicit intent with no extras; the screen loads all of its data itself in reload.
         */
        fun intent(context: Context): Intent = Intent(context, NativeInviteFriendsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page("邀请好友", savedInstanceState)
    }

    /**
     * Passes the fetch call and render to read as a pair, so render only ever receives the object
     * that this endpoint returns.
     */
    override fun reload() {
        read(
            { objectCall("/api/business/invitations/me") },
            ::render,
        )
    }

    fun render(data: JSONObject) {
        // Clearing first makes a second reload replace the cards instead of appending a duplicate
        // set below the old ones.
        body.removeAllViews()
        val code = data.optString("code")
        val link = data.optString("link")
        val invited = data.optLong("invitedCount")
        val qualified = data.optLong("qualifiedAmountCents")
        // The default of 50_000 cents is 500 yuan. The floor of 1 keeps the ProgressBar max
        // positive even if the server sends 0 or a negative value.
        val threshold = data.optLong("thresholdAmountCents", 50_000L).coerceAtLeast(1L)
        // A server value takes precedence. Otherwise the gap is derived, for example threshold
        // 50000 and qualified 12000 give 38000 cents, which shows as 380 yuan. A negative gap is
        // floored at 0.
        val remaining = data.optLong("remainingAmountCents", (threshold - qualified).coerceAtLeast(0L))
        val rewardDays = data.optInt("rewardDays", 30).coerceAtLeast(1)
        val rewardGranted = data.optBoolean("rewardGranted")
        val rewardBaseOwned = data.optBoolean("rewardBaseOwned")
        val rewardActive = data.optBoolean("rewardActive")
        // Turns a "yyyy-MM-ddTHH:mm:ss…" value into "yyyy-MM-dd HH:mm", which drops seconds and
        // any zone suffix. A missing field yields an empty string, and the callers replace that
        // with "-".
        val rewardExpiresAt = data.optString("rewardExpiresAt").replace('T', ' ').take(16)
        // Keeps only the name of each array element that is an object with a non-blank name. Other
        // elements are skipped, so the list can be shorter than the array.
        val rewardKeys = buildList {
            val array = data.optJSONArray("rewardKeys") ?: JSONArray()
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.optString("name")?.takeIf { it.isNotBlank() }?.let(::add)
            }
        }

        body.addView(hero(invited, qualified, threshold, remaining, rewardDays, rewardGranted, rewardBaseOwned, rewardActive, rewardExpiresAt), cardParams())
        body.addView(rewardCard(rewardDays, rewardGranted, rewardBaseOwned, rewardActive, rewardExpiresAt, remaining, rewardKeys), cardParams())
        body.addView(codeCard(code), cardParams())
        // The greeting card is added only when the field is a JSON object. Any other value hides
        // the card entirely.
        data.optJSONObject("registrationGreeting")?.let { greeting ->
            body.addView(greetingCard(greeting), cardParams())
        }
        body.addView(linkCard(link), cardParams())
        val records = data.optJSONArray("records") ?: JSONArray()
        body.addView(recordsCard(records), cardParams())
        body.addView(txt("邀请人数以服务端统计为准；奖励到期后按普通权限处理。", 11f, MUTED).apply {
            setPadding(dp(4), dp(4), dp(4), dp(18))
        })
    }

    private fun hero(
        invited: Long,
        qualified: Long,
        threshold: Long,
        remaining: Long,
        rewardDays: Int,
        granted: Boolean,
        baseOwned: Boolean,
        active: Boolean,
        expires: String,
    ): LinearLayout {
        // Branch order sets precedence. Permanent ownership beats a granted reward, an active
        // grant beats an expired one, and an unmet gap beats the "being issued" fallback. The hero
        // shows only the date part (first 10 chars) of the expiry.
        val status = when {
            baseOwned -> "已永久拥有全部会员权限"
            granted && active -> "已达成 · 至 ${expires.take(10).ifBlank { "-" }}"
            granted -> "本次奖励已到期"
            remaining > 0 -> "还差 ${yuan(remaining)} 元"
            else -> "已达成，正在发放"
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Diagonal teal gradient from top-left to bottom-right, with rounded corners.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(TEAL_DARK, 0xFF1B8A72.toInt())).apply { cornerRadius = dp(24).toFloat() }
            setPadding(dp(20), dp(20), dp(20), dp(18))
            elevation = dp(2).toFloat()
            addView(txt("邀请有礼", 12f, 0xCCFFFFFF.toInt(), true))
            addTop(this, txt("邀请好友，领会员", 27f, 0xFFFFFFFF.toInt(), true), 6)
            addTop(this, txt("好友累计实付满 ${yuan(threshold)} 元，领 ${rewardDays} 天会员权限", 14f, 0xE6FFFFFF.toInt()), 6)
            addView(LinearLayout(this@NativeInviteFriendsActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(txt(yuan(qualified), 42f, 0xFFFFFFFF.toInt(), true))
                addView(txt(" / ${yuan(threshold)} 元", 14f, 0xCCFFFFFF.toInt()).apply {
                    setPadding(dp(6), dp(16), 0, 0)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
            addView(ProgressBar(this@NativeInviteFriendsActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                // ProgressBar takes Int, so both values are capped at Int.MAX_VALUE. Progress is
                // also capped at threshold: 60000 of 50000 draws a full bar, while the large
                // number above still shows the uncapped 600.
                max = threshold.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                progress = qualified.coerceAtMost(threshold).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                progressTintList = ColorStateList.valueOf(GOLD)
                progressBackgroundTintList = ColorStateList.valueOf(0x33FFFFFF)
                minimumHeight = dp(8)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)).apply { topMargin = dp(10) })
            addTop(this, txt("已邀请 $invited 位好友 · 按好友实付金额计奖", 11f, 0x99FFFFFF.toInt()), 8)
            addView(pill(status, 0x33FFFFFF, 0xFFFFFFFF.toInt()), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        }
    }

    private fun rewardCard(
        days: Int,
        granted: Boolean,
        baseOwned: Boolean,
        active: Boolean,
        expires: String,
        remaining: Long,
        keys: List<String>,
    ): View = face().apply {
        addView(LinearLayout(this@NativeInviteFriendsActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(txt("会员奖励", 17f, INK, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(pill("$days 天", TEAL_LIGHT, TEAL))
        })
        // The expiry is already at most 16 chars from render. The take keeps the card safe if it
        // is called with a longer string.
        val expiry = expires.take(16).ifBlank { "-" }
        // Same precedence as the hero status, but the wording is longer and carries the full
        // date-and-time expiry.
        addTop(this, txt(when {
            baseOwned -> "当前账号已永久拥有，无需领取。"
            granted && active -> "已开通，有效期至 $expiry。"
            granted -> "本次奖励已于 $expiry 到期。"
            remaining > 0 -> "还差 ${yuan(remaining)} 元实付，继续邀请即可解锁。"
            else -> "已达目标，正在发放奖励。"
        }, 13f, MUTED), 8)
        if (keys.isNotEmpty()) {
            // Lays the key names out as a two-column grid. Each chip gets weight 1, so both
            // columns share the row width equally.
            keys.chunked(2).forEach { row ->
                val line = LinearLayout(this@NativeInviteFriendsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                row.forEach { key ->
                    line.addView(chip(key), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(8) })
                }
                // With an odd count the last row holds one chip. The weighted Space fills the
                // second column, so that chip stays half width. For example, three keys give rows
                // [a,b] and [c, Space].
                if (row.size == 1) line.addView(Space(this@NativeInviteFriendsActivity), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            }
            // The pay-per-use note appears only when at least one reward key is listed.
            addTop(this, txt("AI竞彩参考按次付费，不含在 $days 天会员内。", 11f, MUTED), 10)
        }
    }

    private fun greetingCard(greeting: JSONObject): View {
        val text = greeting.optString("text")
        // Falls back to 500 characters when the server omits a limit. The limit is passed on to
        // the form field.
        val maxLength = greeting.optInt("maxLength", 500)
        return face().apply {
            addView(txt("注册问候语", 17f, INK, true))
            addTop(this, txt(text, 14f, INK).apply {
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
            }, 8)
            addView(styledButton("修改问候语", primary = false) {
                // The dialog field is prefilled with the current greeting. It uses the draft key
                // "registrationGreeting", which is the same key cleared after a successful save.
                val form = form()
                val field = field(form, "registrationGreeting", "首条私聊消息", text, maxLength).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    minLines = 4
                    gravity = android.view.Gravity.TOP
                }
                form.addView(txt("清空并保存会恢复默认问候。", 13f, MUTED, false))
                // On confirm, the raw field text is sent as {"text": value}. The draft is cleared
                // only after objectCall returns, and the final string is the value the write block
                // yields.
                confirm("注册问候语", form, "保存") {
                    val value = field.text.toString()
                    write {
                        objectCall("/api/business/invitations/me/greeting", "PUT", JSONObject().put("text", value))
                        clearDraft("registrationGreeting")
                        "问候语已保存"
                    }
                }
            }, buttonParams(10))
        }
    }

    private fun codeCard(code: String): View = face().apply {
        addView(txt("我的邀请码", 17f, INK, true))
        // Shows a placeholder while the code is blank. The copy button below is omitted in that
        // state, so the placeholder can never be copied.
        addView(txt(code.ifBlank { "生成中" }, 26f, TEAL, true).apply {
            gravity = android.view.Gravity.CENTER
            letterSpacing = 0.12f
            background = rounded(TEAL_LIGHT, 16)
            setPadding(0, dp(16), 0, dp(16))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        // Primary (filled teal) button, the only one on the page.
        if (code.isNotBlank()) addView(styledButton("复制邀请码", primary = true) { copyText(code, "邀请码已复制") }, buttonParams(12))
    }

    private fun linkCard(link: String): View = face().apply {
        addView(txt("邀请链接", 17f, INK, true))
        // The link text is selectable for manual copy, and it is cut to three lines with an
        // ellipsis.
        val linkView = txt(link.ifBlank { "读取中" }, 11f, MUTED).apply {
            background = rounded(0xFFF5F8F6.toInt(), 12)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setTextIsSelectable(true)
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        }
        addTop(this, linkView, 8)
        // Copy, share and QR appear only for a non-blank link. The footer hint below is added in
        // every case.
        if (link.isNotBlank()) {
            addView(LinearLayout(this@NativeInviteFriendsActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(styledButton("复制链接", primary = false) { copyText(link, "邀请链接已复制") }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(8) })
                addView(styledButton("分享链接", primary = false) { shareText(link) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            // When QR encoding fails, qrBitmap returns null and the QR block is simply left out.
            qrBitmap(link)?.let { bitmap ->
                addView(LinearLayout(this@NativeInviteFriendsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = android.view.Gravity.CENTER
                    background = rounded(0xFFFFFFFF.toInt(), 16, LINE)
                    setPadding(dp(12), dp(12), dp(12), dp(10))
                    addView(ImageView(this@NativeInviteFriendsActivity).apply {
                        setImageBitmap(bitmap)
                        contentDescription = "邀请二维码"
                    }, LinearLayout.LayoutParams(dp(180), dp(180)))
                    addTop(this, txt("好友扫码注册", 11f, MUTED, false), 6)
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
            }
        }
        addTop(this, txt("好友通过链接注册后自动记录；只有新注册计入，补填不算。", 11f, MUTED, false), 10)
    }

    private fun recordsCard(records: JSONArray): View = face().apply {
        addView(LinearLayout(this@NativeInviteFriendsActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(txt("邀请记录", 17f, INK, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(pill("${records.length()} 人", TEAL_LIGHT, TEAL))
        })
        // With no records, the count pill reads "0 人" and the card ends early after the hint.
        if (records.length() == 0) {
            addTop(this, txt("还没有邀请记录，分享给第一位好友吧。", 13f, MUTED, false), 10)
            return@apply
        }
        // At most the first 10 entries are drawn. Entries that are not objects are skipped but
        // still count toward those 10.
        val limit = minOf(records.length(), 10)
        for (index in 0 until limit) {
            val item = records.optJSONObject(index) ?: continue
            addView(recordRow(item), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            // A 1dp divider follows every row except the one at index limit - 1.
            if (index < limit - 1) addView(View(this@NativeInviteFriendsActivity).apply { setBackgroundColor(LINE) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(10) })
        }
        // The footer appears only when the array holds more than 10 entries.
        if (records.length() > limit) addTop(this, txt("仅显示最近 $limit 条", 11f, MUTED, false), 8)
    }

    private fun recordRow(row: JSONObject): View {
        // Blank fields fall back to a default name and "-". The timestamp is trimmed the same way
        // as the reward expiry in render.
        val name = row.optString("displayName").ifBlank { "新用户" }
        val phone = row.optString("phoneMasked").ifBlank { "-" }
        val time = row.optString("invitedAt").replace('T', ' ').take(16)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // The avatar is the name's first character, centred in a 38dp teal circle.
            addView(txt(name.firstOrNull()?.toString() ?: "新", 14f, Color.WHITE, true).apply {
                gravity = android.view.Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(TEAL) }
            }, LinearLayout.LayoutParams(dp(38), dp(38)))
            addView(LinearLayout(this@NativeInviteFriendsActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), 0, dp(8), 0)
                addView(txt(name, 14f, INK, true))
                addTop(this, txt("$phone · $time", 11f, MUTED, false), 2)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(pill("已注册", TEAL_LIGHT, TEAL))
        }
    }

    /**
     * White rounded container with 1dp elevation that every card except the hero is built on.
     * Radius and padding are given in dp.
     */
    private fun face(radius: Int = 20, padding: Int = 18) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE, radius)
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
        elevation = dp(1).toFloat()
    }

    /**
     * Full-width card params whose 12dp bottom margin spaces the cards apart in body.
     */
    private fun cardParams() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) }

    /**
     * Negative cents show as 0. Whole yuan drop the decimals, so 50000 gives "500", while 12345
     * gives "123.45" and 5 gives "0.05". Locale.CHINA keeps a dot as the decimal separator.
     */
    private fun yuan(cents: Long): String {
        val value = cents.coerceAtLeast(0L)
        return if (value % 100L == 0L) (value / 100L).toString() else String.format(Locale.CHINA, "%.2f", value / 100.0)
    }

    /**
     * Base text factory for the whole screen. Font padding is removed and line spacing is set to
     * 1.12, so margins passed to addTop set the spacing between views.
     */
    private fun txt(value: String, size: Float, color: Int = INK, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setLineSpacing(0f, 1.12f)
    }

    /**
     * Single-line label on a rounded background with a 20dp radius, used for the status, the day
     * count and the record badges.
     */
    private fun pill(value: String, backgroundColor: Int, textColor: Int) = txt(value, 11f, textColor, true).apply {
        background = rounded(backgroundColor, 20)
        setPadding(dp(11), dp(5), dp(11), dp(5))
        maxLines = 1
    }

    /**
     * Fixed single-line cell that ellipsizes a long key name so it cannot widen its column.
     */
    private fun chip(value: String) = txt(value, 12f, TEAL, true).apply {
        background = rounded(TEAL_LIGHT, 10)
        setPadding(dp(8), dp(6), dp(8), dp(6))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = android.view.Gravity.CENTER
    }

    /**
     * Clearing backgroundTintList stops the theme tint from recolouring the rounded drawable set
     * below. Primary buttons are filled teal with white text; the others are white with a LINE
     * stroke and teal text.
     */
    private fun styledButton(value: String, primary: Boolean, action: () -> Unit) = button(value, action).apply {
        isAllCaps = false
        textSize = 14f
        minHeight = dp(46)
        elevation = 0f
        backgroundTintList = null
        setTextColor(if (primary) Color.WHITE else TEAL)
        background = rounded(if (primary) TEAL else Color.WHITE, 12, stroke = if (primary) null else LINE)
        setPadding(dp(14), 0, dp(14), 0)
    }

    /**
     * Adds a 1dp border only when a stroke colour is given. The radius is in dp.
     */
    private fun rounded(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * Adds a full-width child whose top margin is given in dp. A margin of 0 places it flush
     * against the previous view.
     */
    private fun addTop(layout: LinearLayout, child: View, top: Int = 0) {
        layout.addView(child, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) })
    }

    private fun buttonParams(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }

    /**
     * Places the value on the primary clip as plain text, then confirms with the given toast
     * message.
     */
    private fun copyText(value: String, message: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("邀请链接", value))
        toast(message)
    }

    /**
     * Delegates to NativePlatformShare with the activity scope, an "invite" tag, a title and the
     * link. The lambda builds a system chooser for an ACTION_SEND plain-text intent whose body
     * puts a heading line before the link.
     */
    private fun shareText(value: String) {
        NativePlatformShare.show(this, scope, "invite", "邀请好友加入彩枢汇", value) {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "彩枢汇邀请注册\n$value"),
                    "分享邀请链接",
                ),
            )
        }
    }

    /**
     * Renders the link as a 512×512 black-and-white ARGB_8888 bitmap. runCatching turns any encode
     * or allocation failure into null.
     */
    private fun qrBitmap(link: String): Bitmap? = runCatching {
        val size = 512
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // The BitMatrix is indexed [x, y], while pixels is row-major. The module at x=3,
                // y=2 lands at index 2*512+3 = 1027.
                pixels[y * size + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }.getOrNull()
}
