/*
 * Provides a base Activity for panels that show private data: it builds a header over a scrolling
 * body and ties every tap, read and write to the identity captured when the page was built. That
 * identity (user id, credential, revision) is snapshotted in page(), rechecked in onResume and
 * watched by a 250 ms loop; any change dismisses dialogs, empties the body, clears private data
 * and finishes the activity. Subclasses implement reload(), usually by calling read() to fetch and
 * render into body, and call write() for changes. write() sets busy, which blocks other actions
 * until it ends. The guard is resumed in onResume and paused in onPause, and results are only
 * applied when the guard accepts the request token taken before the work began.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

abstract class NativePrivatePanelActivity : Activity() {
    protected lateinit var body: LinearLayout
    /**
     * Main.immediate keeps all launched work on the UI thread, so busy, body and dialogs are only
     * touched there; SupervisorJob stops one failing job from cancelling its siblings, and
     * onDestroy cancels the whole scope.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val guard = NativePrivatePanelGuard()
    /**
     * owner, credential and ownerIdentityRevision form the snapshot taken in page() or
     * rebindPanelIdentity(); an owner of 0 or less makes onResume finish the activity.
     */
    private var owner = 0L
    private var credential: String? = null
    private var ownerIdentityRevision = 0L
    private var identityJob: Job? = null
    /**
     * Every dialog opened by confirm() is kept here so that pause, identity changes, reads and
     * writes can dismiss them all together.
     */
    private val dialogs = mutableListOf<android.app.AlertDialog>()
    protected open val businessPanel = true
    protected open val preserveConflictDraft = false
    protected open val needsPermissionPolling = false
    private var permissionJob: Job? = null
    private var readJob: Job? = null
    /**
     * True while a write() coroutine runs; header buttons, buttons, toggles, dialog actions, reads
     * and new writes are ignored until its finally block resets it.
     */
    private var busy = false

    /**
     * Converts dp to pixels and truncates, e.g. 12 dp at density 2.75 gives 33 px.
     */
    protected fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Must run before the first onResume, because until it does owner stays 0 and onResume
     * finishes the activity.
     */
    protected fun page(title: String, privateLabel: String = "私密") {
        if (businessPanel) ChatGraph.ensure(this)
        owner = panelUserId()
        credential = panelCredential()
        ownerIdentityRevision = panelIdentityRevision()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xfff3f6f4.toInt())
        }
        // The header grows from 56 to 64 dp when the font scale is above 1.3, so that enlarged
        // title text fits.
        val headerHeightDp = if (resources.configuration.fontScale > 1.3f) 64 else 56
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xffffffff.toInt())
            addView(headerButton(R.drawable.ic_chat_back, "返回") { finish() }, LinearLayout.LayoutParams(dp(56), dp(headerHeightDp)))
            addView(LinearLayout(this@NativePrivatePanelActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(label(title, 18f), LinearLayout.LayoutParams(0, dp(headerHeightDp), 1f))
                if (privateLabel.isNotBlank()) addView(TextView(this@NativePrivatePanelActivity).apply {
                    text = privateLabel; textSize = 12f; setTextColor(0xff536d60.toInt()); setPadding(dp(6), 0, dp(6), 0)
                    background = GradientDrawable().apply { setColor(0xffeaf4ee.toInt()); cornerRadius = dp(5).toFloat() }
                })
            }, LinearLayout.LayoutParams(0, dp(headerHeightDp), 1f))
            addView(headerButton(android.R.drawable.ic_popup_sync, "刷新") { reload() }, LinearLayout.LayoutParams(dp(56), dp(headerHeightDp)))
        }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(12)) }
        root.addView(header)
        // Height 0 with weight 1 gives the scroll view all the space under the header, and
        // isFillViewport stretches body to at least that height.
        root.addView(ScrollView(this).apply { addView(body); isFillViewport = true }, LinearLayout.LayoutParams(-1, 0, 1f))
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            header.setPadding(bars.left, bars.top, bars.right, 0)
            // The header takes the top inset, and the root takes the larger of the bottom bar and
            // keyboard insets, so body stays above whichever is taller.
            root.setPadding(0, 0, 0, maxOf(bars.bottom, keyboard.bottom))
            insets
        }
        setContentView(root)
    }

    private fun headerButton(icon: Int, description: String, action: () -> Unit) =
        ImageButton(this).apply {
            setImageResource(icon); setColorFilter(0xff146b5b.toInt()); setPadding(dp(16), dp(16), dp(16), dp(16))
            setBackgroundResource(android.R.drawable.list_selector_background)
            contentDescription = description
            setOnClickListener { if (!busy) action() }
        }

    override fun onResume() {
        super.onResume()
        if (businessPanel) ChatGraph.onActivityResumed()
        // Returning under a different user, credential or revision closes the panel instead of
        // redisplaying data loaded for the old identity.
        if (owner <= 0L || owner != panelUserId() || credential != panelCredential() || ownerIdentityRevision != panelIdentityRevision()) { finish(); return }
        guard.resume(owner, credential, ownerIdentityRevision)
        // While a write is still pending, no reload starts here; the write's finally block reloads
        // instead.
        if (!busy) reload()
        // Close the panel as soon as the signed-in identity changes underneath it.
        if (ownerIdentityRevision > 0L) identityJob = scope.launch {
            while (isActive) {
                // Polled every 250 ms. The loop only starts when the snapshot revision is
                // positive, so panels that keep the default revision of 0 rely on the onResume
                // check alone.
                delay(250)
                if (ownerIdentityRevision != panelIdentityRevision() || owner != panelUserId() || credential != panelCredential()) {
                    // The guard is paused first, so an in-flight read or write fails its current()
                    // check; then views, dialogs and private data are cleared before the activity
                    // finishes.
                    guard.pause(); readJob?.cancel(); dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); clearPrivateData(); body.removeAllViews(); finish(); return@launch
                }
            }
        }
        // Periodically recheck access and wipe the panel when it is revoked or cannot be confirmed.
        if (needsPermissionPolling) permissionJob = scope.launch {
            while (isActive) {
                delay(15_000)
                // A cycle is skipped while a write or read is running, so revalidation never races
                // them.
                if (busy || readJob?.isActive == true) continue
                // The identity is captured before the network call, so a denial returned for a
                // previous user is not applied after a switch.
                val requestOwner = panelUserId(); val requestToken = panelCredential()
                // Cancellation is rethrown so that the cancel in onPause ends the loop instead of
                // being treated as a failed check.
                try { revalidatePanelAccess() } catch (cancellation: CancellationException) { throw cancellation } catch (error: ChatApiException) {
                    // Only 401 and 403 count as denial and trigger accessDenied(); the wipe also
                    // requires that the captured identity is unchanged and still owned by the
                    // guard.
                    if (error.http in setOf(401, 403) && requestOwner == panelUserId() && requestToken == panelCredential() && guard.owns(requestOwner, requestToken, panelIdentityRevision())) {
                        guard.invalidate(); readJob?.cancel(); dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); accessDenied(); clearPrivateData()
                        body.removeAllViews(); body.addView(label(error.message ?: "当前权限不可用，请重新授权"))
                    }
                } catch (error: Exception) {
                    // Any other failure also wipes the panel, because access could not be
                    // confirmed, but accessDenied() is not called.
                    if (requestOwner == panelUserId() && requestToken == panelCredential() && guard.owns(requestOwner, requestToken, panelIdentityRevision())) {
                        guard.invalidate(); readJob?.cancel(); dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); clearPrivateData()
                        body.removeAllViews(); body.addView(label(error.message ?: "当前权限读取未确认，请联网刷新"))
                    }
                }
            }
        }
    }

    /**
     * By default this never throws, so polling never wipes anything; subclasses override it to
     * check access and throw ChatApiException.
     */
    @Throws(ChatApiException::class)
    protected open suspend fun revalidatePanelAccess() = Unit

    protected fun rebindPanelIdentity() {
        // Records whether the guard was active, then pauses it and cancels the read so
        // old-identity results are dropped. The guard is resumed afterwards only if it was active,
        // so a call made while paused leaves it paused.
        val previouslyActive = guard.owns(owner, credential, ownerIdentityRevision); guard.pause(); readJob?.cancel()
        owner = panelUserId(); credential = panelCredential(); ownerIdentityRevision = panelIdentityRevision()
        // The isInitialized check allows this call before page() has created body.
        dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); if (::body.isInitialized) body.removeAllViews(); clearPrivateData()
        if (previouslyActive) guard.resume(owner, credential, ownerIdentityRevision)
    }
    protected open fun panelUserId() = AuthStore.userId()
    protected open fun panelCredential() = AuthStore.token()
    protected open fun clearPrivateData() = Unit
    protected open fun accessDenied() = Unit

    override fun onPause() {
        // Pausing wipes everything on screen and all private data, so onResume always starts from
        // a fresh reload.
        guard.pause(); identityJob?.cancel(); identityJob = null; permissionJob?.cancel(); readJob?.cancel()
        dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear()
        if (::body.isInitialized) body.removeAllViews()
        clearPrivateData()
        if (businessPanel) ChatGraph.onActivityPaused()
        super.onPause()
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    protected abstract fun reload()

    /**
     * Compares a token from guard.request() with the present identity, so results of a superseded
     * or cancelled request are dropped.
     */
    private fun current(request: NativePrivatePanelGuard.Request) = guard.accepts(request, panelUserId(), panelCredential(), panelIdentityRevision())

    protected fun isPanelActive(): Boolean = guard.owns(panelUserId(), panelCredential(), panelIdentityRevision())

    protected open fun panelIdentityRevision() = 0L

    protected fun label(value: String, size: Float = 16f) = TextView(this).apply {
        // Text is never smaller than 16 sp, e.g. label(text, 12f) renders at 16.
        text = value; textSize = maxOf(16f, size); setTextColor(0xff253b34.toInt()); setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    protected fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value; textSize = 16f; isAllCaps = false; minimumHeight = dp(48); minHeight = dp(48); stateListAnimator = null
        setPadding(dp(12), dp(5), dp(12), dp(5)); setTextColor(0xff075d40.toInt())
        background = GradientDrawable().apply { setStroke(dp(1), 0xffdce6df.toInt()); cornerRadius = dp(7).toFloat(); setColor(Color.WHITE) }
        setOnClickListener {
            // Exceptions thrown synchronously by the action become a toast, with a default message
            // when the exception has none.
            if (!busy && guard.owns(panelUserId(), panelCredential(), panelIdentityRevision())) try { action() } catch (error: Exception) { toast(error.message ?: "请核对内容") }
        }
    }

    protected fun primaryButton(value: String, action: () -> Unit) = button(value, action).apply {
        setTextColor(Color.WHITE); background = GradientDrawable().apply { setColor(0xff075d40.toInt()); cornerRadius = dp(7).toFloat() }
    }

    protected fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
        // The card adds itself to body, so it can only be built after page().
        setPadding(dp(4), dp(6), dp(4), dp(8)); body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    protected fun advanced(parent: LinearLayout, title: String, build: LinearLayout.(LinearLayout) -> Unit) {
        val section = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }; section.build(section)
        // The listener installed by button() is replaced right away, so the toggle can also switch
        // its own label between the expand and collapse forms.
        val toggle: Button = button("展开$title") { section.visibility = if (section.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        toggle.setOnClickListener {
            if (busy || !guard.owns(panelUserId(), panelCredential(), panelIdentityRevision())) return@setOnClickListener
            section.visibility = if (section.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            toggle.text = if (section.visibility == View.VISIBLE) "收起$title" else "展开$title"
        }
        parent.addView(toggle); parent.addView(section)
    }

    protected fun field(parent: LinearLayout, title: String, value: String = "", max: Int = 2000) =
        EditText(this).apply {
            parent.addView(label(title)); setText(value); textSize = 16f
            contentDescription = title; hint = title
            minHeight = dp(48)
            // Filters are assigned after setText, so an initial value longer than max is kept, and
            // the cap applies only to later edits.
            filters = arrayOf(InputFilter.LengthFilter(max))
            parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

    protected fun form() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(6), dp(16), dp(8)) }

    private class ConfirmScroller(context: Context) : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Caps the scroller at 55% of the screen height, e.g. 1320 px on a 2400 px screen, so
            // long forms scroll inside the dialog.
            val height = View.MeasureSpec.makeMeasureSpec((resources.displayMetrics.heightPixels * 55 / 100), View.MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, height)
        }
    }

    protected fun confirm(title: String, form: LinearLayout, actionText: String = "确定", closeAfter: Boolean = false, action: () -> Unit) {
        val scroller = ConfirmScroller(this).apply {
            addView(form)
        }
        val dialog = android.app.AlertDialog.Builder(this).setTitle(title).setView(scroller)
            .setNegativeButton("取消", null).setPositiveButton(actionText, null).create()
        dialogs.add(dialog)
        dialog.show()
        // getButton returns the button only after show(). Its listener is replaced so the dialog
        // no longer dismisses itself on every tap; it stays open when the action throws.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).apply {
            textSize = 16f; minHeight = dp(48); setTextColor(Color.WHITE)
            background = GradientDrawable().apply { setColor(0xff075d40.toInt()); cornerRadius = dp(8).toFloat() }
            setOnClickListener {
                if (dialog.isShowing && guard.owns(panelUserId(), panelCredential(), panelIdentityRevision()) && !busy) try {
                    action()
                    // With closeAfter false the dialog stays open, and a successful write()
                    // dismisses it before reloading.
                    if (closeAfter) dialog.dismiss()
                } catch (error: Exception) { toast(error.message ?: "请核对内容") }
            }
        }
    }

    protected fun <T> read(work: suspend () -> T, render: (T) -> Unit) {
        if (busy || !guard.owns(panelUserId(), panelCredential(), panelIdentityRevision())) return
        // Old dialogs and data are cleared before the new request token is taken, so only this
        // read can render.
        readJob?.cancel(); dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); clearPrivateData(); val request = guard.request()
        body.removeAllViews(); body.addView(label("正在读取…"))
        readJob = scope.launch {
            // The result is rendered only if the identity still matches the token; otherwise it is
            // discarded silently.
            try { val result = work(); if (current(request)) { body.removeAllViews(); render(result) } }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (error: Exception) {
                if (current(request)) {
                    // A 401 or 403 calls accessDenied() and clears private data before the error
                    // message replaces the loading label.
                    if (error is ChatApiException && error.http in setOf(401, 403)) { accessDenied(); clearPrivateData() }
                    body.removeAllViews(); body.addView(label(error.message ?: "读取未完成，请稍后重试"))
                }
            }
        }
    }

    protected fun write(work: suspend () -> String) {
        if (busy || !guard.owns(panelUserId(), panelCredential(), panelIdentityRevision())) return
        readJob?.cancel()
        // busy is set before the coroutine starts, so a second tap cannot begin another write; the
        // cancelled read is replaced by the reload in finally.
        val request = guard.request(); busy = true
        scope.launch {
            var dismissDialogs = true
            try { val message = work(); if (current(request)) toast(message) }
            catch (cancellation: CancellationException) { dismissDialogs = false; throw cancellation }
            catch (error: ChatApiException) {
                val preserveDraft = error.http == 409 && preserveConflictDraft
                // Dialogs are dismissed for 401, 403 and 409, except for 409 when
                // preserveConflictDraft is true. For example, a 500 keeps the form open for retry,
                // and so does a 409 on a draft-preserving panel.
                if (error.http !in setOf(401, 403, 409) || preserveDraft) dismissDialogs = false
                if (current(request)) {
                    if (error.http in setOf(401, 403)) accessDenied()
                    if (dismissDialogs) { clearPrivateData(); body.removeAllViews(); dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear() }
                    if (preserveDraft) conflictDraftPreserved(error)
                    else toast(if (error.http == 409) "记录已变化，请刷新后核对" else (error.message ?: "操作未完成"))
                }
            }
            catch (error: Exception) { dismissDialogs = false; if (current(request)) toast(error.message ?: "操作结果未确认，请刷新核对") }
            finally {
                busy = false
                // After success or a dismissing error, the panel reloads only if the identity is
                // still owned; cancellation and kept drafts skip the reload.
                if (guard.owns(panelUserId(), panelCredential(), panelIdentityRevision()) && dismissDialogs) {
                    dialogs.forEach(android.app.AlertDialog::dismiss); dialogs.clear(); reload()
                }
            }
        }
    }

    /**
     * The default only shows a toast; subclasses can override it to refresh while keeping the
     * draft.
     */
    protected open fun conflictDraftPreserved(error: ChatApiException) { toast("记录已变化，未提交内容仍保留，请核对最新版本") }

    /**
     * A response that is not a JSON object raises IllegalStateException, which read() and write()
     * handle as a generic failure.
     */
    suspend fun objectCall(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        ChatGraph.api.call(path, method, body) as? JSONObject ?: throw IllegalStateException("服务器响应格式错误")

    protected fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()
}
