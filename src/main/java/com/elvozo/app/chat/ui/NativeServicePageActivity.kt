/*
 * Base Activity of the store-service pages (acquisition, group bot, invitations, referral, service
 * groups): a header over a scrolling body, reads that render into body, writes that toast their
 * message and reload, dialogs built by confirm(), and text fields whose drafts are kept by key
 * across a re-created activity until clearDraft() drops them. Written from what its subclasses call.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses call page() once before card(), field() or read(), because those use body. After
 * that, reload() runs from page() itself, from the header's refresh button and after every
 * successful write().
 */
abstract class NativeServicePageActivity : Activity() {
    protected lateinit var body: LinearLayout
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate lets
     * coroutine code touch views directly. The scope is cancelled in onDestroy.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** False once the page is finishing or destroyed, so late results are not shown. */
    protected val active get() = !isFinishing && !isDestroyed
    /**
     * Draft text by key. It is filled from saved state in page() and by each field's watcher, and
     * written out in onSaveInstanceState. Reloads keep it; only clearDraft() removes entries.
     */
    private val drafts = HashMap<String, String>()
    /**
     * Every dialog shown by confirm(). They are dismissed together after a successful write or on
     * destroy.
     */
    private val dialogs = mutableListOf<android.app.AlertDialog>()
    /**
     * The running read. Starting a new read cancels it, so an older result cannot render over a
     * newer one.
     */
    private var readJob: Job? = null
    /**
     * True while a write runs. read(), write(), the header buttons, button() actions and confirm()
     * actions are ignored meanwhile.
     */
    private var busy = false

    /**
     * Truncates toward zero: at density 2.75, dp(12) = 33, and at density 1.5, dp(1) = 1.
     */
    protected fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    protected fun page(title: String, state: Bundle?) {
        ChatGraph.ensure(this)
        // Restored before any field() is built, so a saved draft replaces the value passed in.
        // Only non-null string values are copied.
        state?.getBundle(DRAFTS)?.let { saved -> saved.keySet().forEach { key -> saved.getString(key)?.let { drafts[key] = it } } }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.WHITE)
            addView(headerButton(R.drawable.ic_chat_back, "返回") { finish() }, LinearLayout.LayoutParams(dp(56), dp(56)))
            addView(label(title, 18f), LinearLayout.LayoutParams(0, dp(56), 1f))
            addView(headerButton(android.R.drawable.ic_popup_sync, "刷新") { reload() }, LinearLayout.LayoutParams(dp(56), dp(56)))
        }
        // A padded column inside the ScrollView; cards and the loading or error labels go here.
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(12)) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xfff3f6f4.toInt())
            addView(header)
            // -1 is MATCH_PARENT; height 0 with weight 1 makes the scroll area fill the space
            // under the header.
            addView(ScrollView(this@NativeServicePageActivity).apply { addView(body); isFillViewport = true }, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        // Runs only after body exists, since reads clear and fill it.
        reload()
    }

    private fun headerButton(icon: Int, description: String, action: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon); setColorFilter(0xff146b5b.toInt()); setPadding(dp(16), dp(16), dp(16), dp(16))
        setBackgroundResource(android.R.drawable.list_selector_background); contentDescription = description
        setOnClickListener { if (!busy) action() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back by page() when the activity is re-created.
        outState.putBundle(DRAFTS, Bundle().apply { drafts.forEach { (key, value) -> putString(key, value) } })
    }

    /**
     * Dismisses open dialogs so their windows do not outlive the activity, and cancels the scope
     * so no pending read or write touches views afterwards.
     */
    override fun onDestroy() { dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); scope.cancel(); super.onDestroy() }

    protected abstract fun reload()

    protected fun label(value: String, size: Float = 16f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(0xff253b34.toInt()); setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    protected fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value; textSize = 16f; isAllCaps = false; minHeight = dp(48); stateListAnimator = null
        setPadding(dp(12), dp(5), dp(12), dp(5)); setTextColor(0xff075d40.toInt())
        background = GradientDrawable().apply { setStroke(dp(1), 0xffdce6df.toInt()); cornerRadius = dp(7).toFloat(); setColor(Color.WHITE) }
        // Catches exceptions thrown directly by action, such as require() checks. Errors inside a
        // write's coroutine are toasted by write() instead.
        setOnClickListener { if (!busy) try { action() } catch (error: Exception) { toast(error.message ?: "请核对内容") } }
    }

    /** Adds itself to body, so it can only be built after page(). */
    protected fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(dp(4), dp(6), dp(4), dp(8))
        // -1 by -2 is full width, wrap-content height.
        body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    /**
     * Not attached to body; pass it to field() and then to confirm().
     */
    protected fun form() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(6), dp(16), dp(8)) }

    /** A saved draft under draftKey wins over value; every edit is kept as the new draft. */
    protected fun field(parent: LinearLayout, draftKey: String, title: String, value: String = "", maxLength: Int = 2000) =
        EditText(this).apply {
            parent.addView(label(title)); setText(drafts[draftKey] ?: value); textSize = 16f
            contentDescription = title; hint = title; minHeight = dp(48)
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // A null Editable is stored as an empty string.
                override fun afterTextChanged(s: Editable?) { drafts[draftKey] = s?.toString().orEmpty() }
            })
            parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

    /**
     * Call this after a successful submit so a later field shows its given value rather than the
     * old text. Unknown keys are ignored.
     */
    protected fun clearDraft(vararg keys: String) { keys.forEach(drafts::remove) }

    /** The dialog stays open while the action throws (its message is toasted) and until a write succeeds. */
    protected fun confirm(title: String, form: LinearLayout, actionText: String = "确定", action: () -> Unit) {
        // The positive button gets a null listener and is rebound after show(), because the
        // default listener would close the dialog on every tap; getButton() only works once the
        // dialog is shown.
        val dialog = android.app.AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("取消", null).setPositiveButton(actionText, null).create()
        // Registered so a successful write() or onDestroy dismisses it.
        dialogs.add(dialog); dialog.show()
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // isShowing drops taps that arrive after the dialog has closed.
            if (dialog.isShowing && !busy) try { action() } catch (error: Exception) { toast(error.message ?: "请核对内容") }
        }
    }

    protected fun <T> read(work: suspend () -> T, render: (T) -> Unit) {
        // Skipped during a write, since the write reloads when it succeeds.
        if (busy) return
        readJob?.cancel(); body.removeAllViews(); body.addView(label("正在读取…"))
        readJob = scope.launch {
            // The result is dropped if the page is finishing by the time work returns.
            try { val result = work(); if (active) { body.removeAllViews(); render(result) } }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: Exception) { if (active) { body.removeAllViews(); body.addView(label(error.message ?: "读取未完成，请稍后重试")) } }
        }
    }

    /** On success the message is toasted, dialogs close, onSuccess runs and the page reloads; a failure keeps the dialogs. */
    protected fun write(work: suspend () -> String) = write(work) {}

    /**
     * Order on success: toast, dismiss dialogs, onSuccess(), then reload().
     */
    protected fun write(work: suspend () -> String, onSuccess: () -> Unit) {
        if (busy) return
        // Set before launch, so a second tap in the same frame is ignored.
        busy = true
        scope.launch {
            // Set only once work has returned a message; on failure or cancellation it stays
            // false.
            var done = false
            try { val message = work(); done = true; if (active) toast(message) }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: Exception) { if (active) toast(error.message ?: "操作未完成") }
            finally { busy = false }
            // busy is already cleared here, so the reload's read() is not skipped. active is
            // checked again because onSuccess may finish the page.
            if (done && active) { dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); onSuccess(); if (active) reload() }
        }
    }

    /**
     * Any other response shape, such as an array or null, throws. read() shows that message in
     * body and write() toasts it.
     */
    suspend fun objectCall(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        ChatGraph.api.call(path, method, body) as? JSONObject ?: throw IllegalStateException("服务器响应格式错误")

    /**
     * Always a GET with no body.
     */
    suspend fun arrayCall(path: String): JSONArray =
        ChatGraph.api.call(path) as? JSONArray ?: throw IllegalStateException("服务器响应格式错误")

    protected fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()

    private companion object { const val DRAFTS = "service_page_drafts" }
}
