/*
 * Shows a panel of promotion-agent tiers and lets the user sign an agent contract and then contact
 * support. It loads the tier rules and the user's applications from one route. Each tier row opens
 * a contract draft in a signing dialog. A valid signature is posted back with the draft's document
 * hash, and then a support conversation is opened. Every network step runs through runAction,
 * which shares the data, busy and error fields with render, so the whole view is rebuilt before
 * and after each call.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Native promotion-agent tiers and signing reuse the shared membership contract API. */
class NativeAgentApplication(
    private val owner: Activity,
    private val api: NativeApiClient,
    private val scope: CoroutineScope,
) : LinearLayout(owner) {
    private companion object {
        /**
         * Base path for every call here; the contract, contact and admin subpaths are appended to
         * it.
         */
        const val ROUTE = "/api/business/promotion/agent-application"
    }

    /**
     * Latest tier and application payload. It stays null until the first load succeeds, and submit
     * patches it in place after a signing.
     */
    private var data: JSONObject? = null
    /**
     * True while a runAction coroutine is running. It rejects further actions and disables every
     * button that render builds in the meantime.
     */
    private var busy = false
    /**
     * Message from the last failed action. It is cleared when the next action starts and shown at
     * the top of the next render.
     */
    private var error: String? = null

    init {
        orientation = VERTICAL
        setPadding(dp(10), dp(4), dp(10), dp(8))
        appBackgroundColor { AppColors.panel }
        // Starts the first load. runAction renders at once, so the loading text appears before any
        // response arrives.
        refresh()
    }

    /**
     * data is assigned only when the call succeeds, so a failed reload keeps the previous payload
     * on screen.
     */
    private fun refresh() = runAction { data = membershipPayload(api.request(ROUTE)) }

    private fun render() {
        // The view tree is rebuilt from scratch each time, so buttons pick up the current busy
        // state when they are created.
        removeAllViews()
        error?.let { addView(label(it, 14f)) }
        val current = data
        if (current == null) {
            if (busy) {
                addView(label("正在读取代理档次…", 14f))
            } else {
                addView(action("重新读取") { refresh() })
            }
        } else {
            addView(label("预存货款与月度门槛 · V7 价目提成试算", 14f))
            val tiers = current.getJSONObject("rules").getJSONArray("tiers")
            // Only the first application is checked. If the array is empty, optJSONObject yields
            // null and no signed section is shown.
            val application = current.getJSONArray("applications").optJSONObject(0)
            for (index in 0 until tiers.length()) {
                val tier = tiers.getJSONObject(index)
                addView(tierRow(tier))
            }
            application?.takeIf { it.optString("status") == "SIGNED" }?.let {
                addView(label("已签署 · 待客服对接", 14f, true))
                addView(action("查看已签合同") { openSigned(it.getString("contract_no")) })
            }
            if (current.optBoolean("canReview")) {
                addView(action("查看代理申请") { review() })
            }
        }
        // The contact button is added in every state, even when loading has failed and data is
        // null.
        addView(action("联系客服") { runAction { openContact() } })
    }

    private fun tierRow(tier: JSONObject): LinearLayout {
        val row = LinearLayout(owner).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(4))
        }
        val name = tier.getString("name")
        val text = LinearLayout(owner).apply {
            orientation = VERTICAL
            // Basis points go through money, so 1500 becomes "15%" and 1250 becomes "12.5%".
            addView(label("$name  ${percent(tier.getLong("minimumBps"))}–${percent(tier.getLong("maximumBps"))}", 15f, true))
            addView(label("预存 ¥${money(tier.getLong("depositCents"))} · 月度 ¥${money(tier.getLong("monthlyCents"))}", 13f))
        }
        row.addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val button = action("选此档") { openDraft(tier.getString("id")) }
        button.contentDescription = "申请$name"
        row.addView(button)
        return row
    }

    private fun openDraft(tier: String) = runAction {
        val draft = membershipPayload(api.request("$ROUTE/contract?tier=$tier"))
        showSigningDialog(tier, draft)
    }

    private fun showSigningDialog(tier: String, draft: JSONObject) {
        val content = contractBody(draft.getString("html"))
        val signer = EditText(owner).apply {
            appBackgroundColor { AppColors.panel }
            appTextColor { AppColors.text }
            appHintColor { AppColors.muted }
            hint = "填写签名"
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(50))
        }
        content.addView(signer)
        val agreed = CheckBox(owner).apply {
            text = "我已阅读并同意上述代理合作协议"
            appTextColor { AppColors.text }
        }
        content.addView(agreed)
        // Declared lateinit so the show listener below can refer to the dialog it belongs to.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(owner)
            .setTitle(draft.getString("title"))
            .setView(scrolling(content))
            .setNegativeButton("返回", null)
            .setPositiveButton("签署并申请", null)
            .create()
        // The positive button gets its real listener only after the dialog is shown. This replaces
        // the default handler that dismisses on any click, so a failed check leaves the dialog
        // open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = signer.text.toString().trim()
                // The trimmed signature must be at least 2 characters; the input filter caps it at
                // 50.
                if (name.length < 2) {
                    signer.error = "请填写签名"
                    return@setOnClickListener
                }
                if (!agreed.isChecked) {
                    agreed.error = "请阅读并确认协议"
                    return@setOnClickListener
                }
                // The dialog is dismissed before submitting. A failed submission is reported
                // through error in the panel, not in the dialog.
                dialog.dismiss()
                // Sends back the draft's documentHash so the signature refers to the text that was
                // shown.
                submit(tier, draft.getString("documentHash"), name)
            }
        }
        dialog.show()
    }

    private fun submit(tier: String, hash: String, name: String) {
        val body = JSONObject().put("tier", tier).put("documentHash", hash).put("name", name).put("agreed", true)
        runAction {
            val response = membershipPayload(api.request(ROUTE, "POST", body))
            // Records the new contract as a SIGNED application in the local data. The next render
            // then shows the signed block without a reload; if data is null this step is skipped.
            data?.put("applications", JSONArray().put(JSONObject().put("contract_no", response.getString("contractNo")).put("status", "SIGNED")))
            // A contact failure here still reports that the application went through. Cancellation
            // is rethrown so the coroutine can stop normally.
            try {
                openContact()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "申请已提交。${e.message ?: "客服会话打开失败"}"
            }
        }
    }

    private suspend fun openContact() {
        val response = membershipPayload(api.request("$ROUTE/contact", "POST"))
        val conversationId = response.getLong("conversationId")
        // A non-positive id throws IllegalArgumentException, and runAction shows its message as
        // the error.
        require(conversationId > 0) { "平台客服会话暂不可用" }
        owner.startActivity(ChatActivity.intent(owner, conversationId))
    }

    private fun review() = runAction {
        // Reads the raw json without membershipPayload and expects a data array. A missing body or
        // array throws, and runAction reports that as an error.
        val body = api.request("$ROUTE/admin").json as? JSONObject
        val rows = body?.optJSONArray("data") ?: throw IllegalStateException("代理申请读取失败")
        // Maps tier ids to display names from the loaded rules. If data is null or an id is
        // unknown, the raw tier id is shown.
        val tiers = data?.getJSONObject("rules")?.getJSONArray("tiers")
        val names = mutableMapOf<String, String>()
        if (tiers != null) {
            for (index in 0 until tiers.length()) {
                val item = tiers.getJSONObject(index)
                names[item.getString("id")] = item.getString("name")
            }
        }
        val text = (0 until rows.length()).joinToString("\n\n") { index ->
            val item = rows.getJSONObject(index)
            val contract = item.getString("contract_no")
            val tier = item.getString("agent_tier")
            // Any status other than SIGNED is shown as voided.
            val signed = if (item.getString("status") == "SIGNED") "已签署" else "已作废"
            "${item.getString("display_name")} · ${names[tier] ?: tier} · $signed\n$contract"
        }
        val content = LinearLayout(owner).apply {
            setPadding(dp(20), dp(8), dp(20), dp(8))
            // joinToString gives an empty string when there are no rows, so ifBlank shows the
            // placeholder.
            addView(label(text.ifBlank { "暂无代理申请" }, 14f))
        }
        AlertDialog.Builder(owner).setTitle("代理申请记录").setView(scrolling(content)).setPositiveButton("关闭", null).show()
    }

    private fun openSigned(number: String) = runAction {
        val snapshot = membershipPayload(api.request("/api/business/membership/contracts/$number"))
        AlertDialog.Builder(owner)
            .setTitle("已签代理合作协议")
            .setView(scrolling(contractBody(snapshot.getString("snapshotHtml"))))
            .setPositiveButton("关闭", null)
            .show()
    }

    private fun contractBody(html: String) = LinearLayout(owner).apply {
        orientation = VERTICAL
        setPadding(dp(20), dp(6), dp(20), dp(5))
        // The label starts empty, and its text is then replaced with the HTML parsed in compact
        // mode.
        addView(label("", 15f).apply { text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT) })
    }

    private fun scrolling(content: LinearLayout) = ScrollView(owner).apply { addView(content) }

    private fun runAction(block: suspend () -> Unit) {
        // Silently drops any action started while another is running. The render that follows
        // shows the buttons disabled.
        if (busy) return
        busy = true
        error = null
        render()
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "操作失败，请重试"
            } finally {
                busy = false
                // busy is always reset, but the view is only redrawn while the activity is still
                // alive.
                if (!owner.isFinishing && !owner.isDestroyed) render()
            }
        }
    }

    private fun action(value: String, click: () -> Unit) = Button(owner).apply {
        appControlTheme()
        text = value
        textSize = 14f
        isAllCaps = false
        minimumHeight = dp(44)
        isEnabled = !busy
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        setOnClickListener { click() }
    }

    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(owner).apply {
        text = value
        textSize = size
        appTextColor { AppColors.text }
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun percent(bps: Long) = "${money(bps)}%"
    /**
     * Treats the value as hundredths. For example, 12345 becomes "123.45". For 10000,
     * stripTrailingZeros leaves 1E+2, and toPlainString turns that into "100".
     */
    private fun money(cents: Long) = BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString()
    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, which becomes 28.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
