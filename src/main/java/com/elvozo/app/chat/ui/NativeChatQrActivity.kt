/*
 * Shows the QR codes the server finds in one chat image message, lets the user pick one, and hands
 * the chosen target to a chat screen or an external app after a confirmation that resolves the
 * target again. The conversation, message and version ids come from the launching intent, and the
 * user, token and identity revision are captured once in onCreate. owned() and current() compare
 * them with the live AuthStore snapshot and with NativeChatQrSession before any result is shown or
 * acted on. Work runs as coroutines on the main thread, and onPause discards results, dialogs and
 * jobs, so each resume starts with a fresh inspection or with the notice shown after returning
 * from a target.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.ChatRepository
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

class NativeChatQrActivity : Activity() {
  companion object {
    const val EXTRA_CID = "qr_conversation_id"
    const val EXTRA_MID = "qr_message_id"
    const val EXTRA_VERSION = "qr_message_version"
    /**
     * Builds the launch intent; onCreate finishes at once unless all three ids are positive, so
     * callers must pass real values.
     */
    fun intent(context: Context, cid: Long, mid: Long, version: Long) = Intent(context, NativeChatQrActivity::class.java)
      .putExtra(EXTRA_CID, cid)
      .putExtra(EXTRA_MID, mid)
      .putExtra(EXTRA_VERSION, version)
  }

  /**
   * Main.immediate keeps every UI write on the main thread, and the SupervisorJob lets one failed
   * or cancelled job leave the others running; the scope is cancelled only in onDestroy.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Decides whether a request is still current and tracks handoff and source-check state; every
   * launch takes a request from it and checks that request again before touching the screen.
   */
  private val session = NativeChatQrSession()
  private lateinit var body: LinearLayout
  /**
   * Holds the single in-flight inspect or resolve call; clearResults and onPause cancel it, and
   * sourceUpdated joins it before rechecking.
   */
  private var requestJob: Job? = null
  private var confirmDialog: AlertDialog? = null
  private var watchJob: Job? = null
  private var eventJob: Job? = null
  private var sourceCheckJob: Job? = null
  /**
   * True only between a completed onResume and the matching onPause, so ChatGraph presence resume
   * and pause calls stay paired even when onResume returns early.
   */
  private var presenceResumed = false
  private var foreground = false

  /**
   * Identity captured in onCreate; any change of user, token or identity revision in AuthStore
   * makes owned() false, which stops rendering and clicks and, through the watch loop, finishes
   * the screen.
   */
  private var owner = 0L
  private var credential: String? = null
  private var identityRevision = 0L
  private var cid = 0L
  private var mid = 0L
  private var version = 0L
  private var inspection: NativeQrInspection? = null
  private var choice: NativeQrChoice? = null
  /**
   * Blocks every button and option click while a call runs; clearResults resets it.
   */
  private var busy = false
  /**
   * Set by handoff just before the target starts, so the next onResume shows the returned notice
   * instead of running a new inspection.
   */
  private var leftForTarget = false

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    ChatGraph.ensure(this)
    cid = intent.getLongExtra(EXTRA_CID, 0)
    mid = intent.getLongExtra(EXTRA_MID, 0)
    version = intent.getLongExtra(EXTRA_VERSION, 0)
    val auth = AuthStore.snapshot()
    owner = auth.userId
    credential = auth.token
    identityRevision = auth.identityRevision
    // A missing id or a signed-out snapshot ends the activity before the layout is built, which
    // leaves body uninitialized; onResume and the clear paths test that before using it.
    if (cid <= 0 || mid <= 0 || version <= 0 || owner <= 0 || credential.isNullOrBlank()) return finish()
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xfff3f6f4.toInt()) }
    root.addView(
      LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(button("返回", primary = false) { finish() }, LinearLayout.LayoutParams(dp(64), dp(48)))
        addView(label("识别二维码", 18f), LinearLayout.LayoutParams(0, dp(48), 1f))
        addView(label("仅交接", 12f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)))
      },
    )
    body = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(12), dp(8), dp(12), dp(12))
    }
    root.addView(
      ScrollView(this).apply { addView(body) },
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
    )
    // The header takes the top and side system-bar insets and the root takes the bottom one, so
    // the scrolling body sits between the bars.
    root.setOnApplyWindowInsetsListener { _, application ->
      val insets = application.getInsets(WindowInsets.Type.systemBars())
      root.getChildAt(0).setPadding(insets.left, insets.top, insets.right, 0)
      root.setPadding(0, 0, 0, insets.bottom)
      application
    }
    setContentView(root)
  }

  /**
   * Gate for every render and click: false while paused, or once the account in AuthStore no
   * longer matches the one captured at creation.
   */
  private fun owned(): Boolean {
    val auth = AuthStore.snapshot()
    return foreground && owner == auth.userId && credential == auth.token && identityRevision == auth.identityRevision
  }

  /**
   * Stricter than owned(): the session must also accept this exact request for the current user,
   * token, ids and identity revision, so a response to a superseded request is dropped.
   */
  private fun current(request: NativeChatQrSession.Request): Boolean {
    val auth = AuthStore.snapshot()
    return owned() && session.accepts(request, auth.userId, auth.token, cid, mid, version, auth.identityRevision)
  }

  override fun onResume() {
    super.onResume()
    // onCreate may have finished early without building the layout; returning here avoids using
    // body and leaves presence untouched.
    if (isFinishing || !::body.isInitialized) return
    foreground = true
    if (!owned()) return finish()
    ChatGraph.onActivityResumed()
    presenceResumed = true
    session.resume(owner, credential, cid, mid, version, identityRevision)
    // Coming back from a handed-off target shows only the returned notice; otherwise each resume
    // starts a fresh inspection, because onPause dropped the previous result.
    if (leftForTarget) {
      leftForTarget = false
      session.returned()
      render("已返回；款项和出票状态未确认。")
    } else {
      inspect()
    }
    // Polls every 250 ms: a lost identity clears and finishes, and every 60th tick, about 15
    // seconds, a shown and idle result is revalidated through sourceUpdated.
    watchJob = scope.launch {
      var tick = 0
      while (isActive) {
        delay(250)
        if (!owned()) { clearResults(); finish(); return@launch }
        tick++
        if (tick % 60 == 0 && !busy && inspection != null) sourceUpdated()
      }
    }
    // Expired auth ends the screen; message or metadata changes in this conversation trigger a
    // revalidation of the shown image.
    eventJob = scope.launch {
      ChatGraph.repo.events.collect { event ->
        when {
          event is ChatRepository.Event.AuthExpired -> {
            clearResults()
            finish()
          }
          event is ChatRepository.Event.MessagesChanged && event.conversationId == cid ->
            sourceUpdated()
          event is ChatRepository.Event.ConversationMetaChanged && event.conversationId == cid ->
            sourceUpdated()
          else -> Unit
        }
      }
    }
  }

  /**
   * Drops every job, dialog, result and view so nothing from this visit reaches the next resume;
   * this also runs when handoff starts the target activity.
   */
  override fun onPause() {
    foreground = false
    requestJob?.cancel()
    watchJob?.cancel()
    eventJob?.cancel()
    sourceCheckJob?.cancel()
    sourceCheckJob = null
    session.pause()
    confirmDialog?.dismiss()
    confirmDialog = null
    inspection = null
    choice = null
    busy = false
    if (::body.isInitialized) body.removeAllViews()
    if (presenceResumed) {
      ChatGraph.onActivityPaused()
      presenceResumed = false
    }
    super.onPause()
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  /**
   * Invalidating the session first makes any response still running fail current(); then the
   * request is cancelled and the shown state and views are wiped. Unlike onPause, this leaves the
   * watch, event and source-check jobs running.
   */
  private fun clearResults() {
    session.invalidate()
    requestJob?.cancel()
    confirmDialog?.dismiss()
    confirmDialog = null
    inspection = null
    choice = null
    busy = false
    if (::body.isInitialized) body.removeAllViews()
  }

  /**
   * Converts dp to pixels by truncation; for example, 48 dp at density 2.75 gives 132 px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
  private fun label(text: String, size: Float = 16f) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(0xff253b34.toInt())
    setPadding(dp(8), dp(8), dp(8), dp(8))
  }

  private fun button(text: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
    this.text = text
    contentDescription = text
    textSize = 16f
    minHeight = dp(48)
    isAllCaps = false
    setTextColor(if (primary) Color.WHITE else 0xff075d40.toInt())
    background = GradientDrawable().apply {
      cornerRadius = dp(7).toFloat()
      setColor(if (primary) 0xff075d40.toInt() else Color.WHITE)
      if (!primary) setStroke(dp(1), 0xffdce6df.toInt())
    }
    // Each click checks ownership and busy again at click time, because a button can outlive the
    // state it was drawn for.
    setOnClickListener { if (owned() && !busy) action() }
  }

  /**
   * Rebuilds the whole body from inspection and choice. A notice overrides the status text;
   * otherwise the server status picks the text, and an unknown or missing status uses the default
   * prompt.
   */
  private fun render(notice: String? = null) {
    if (!owned()) return
    body.removeAllViews()
    body.addView(label("当前聊天图片"))
    val status = notice ?: when (inspection?.status) {
      "unsupported" -> "识别到了当前不支持的二维码。"
      "recognized" -> "已识别，请选择并打开目标。"
      "multiple_codes" -> "发现多个二维码，请选择目标。"
      "no_code" -> "这张原图未识别到二维码。"
      else -> "识别当前仍有权限读取的原图。"
    }
    body.addView(label(status).apply { contentDescription = "二维码识别状态" })
    // Adds one radio option per item, checked when its choiceId matches the current choice.
    // Unsupported items, and all items while busy, are disabled, and the accessibility text
    // numbers the options from 1.
    inspection?.items?.forEachIndexed { index, item ->
      body.addView(RadioButton(this).apply {
        text = item.displayLabel
        textSize = 16f
        minHeight = dp(48)
        tag = item.choiceId
        contentDescription = "二维码选项${index + 1}：${item.displayLabel}"
        isChecked = choice?.choiceId == item.choiceId
        isEnabled = item.kind != "unsupported" && !busy
        setOnClickListener { if (owned() && !busy) { choice = item; render() } }
      })
    }
    // The open-target action appears only once both a result and a choice exist.
    if (inspection != null && choice != null) body.addView(button("打开目标", true) { resolveForConfirmation() })
    body.addView(button(if (inspection == null) "识别二维码" else "重新识别", primary = inspection == null) { inspect() }.apply { isEnabled = !busy })
    body.addView(label("打开或返回不代表已收款、已出票。"))
  }

  /**
   * A ChatApiException shows its own message, or a default when that message is null; any other
   * exception gets a fixed retry text. Either text is passed through session.notice before it is
   * rendered.
   */
  private fun fail(error: Exception) {
    if (!owned()) return
    clearResults()
    val message = (error as? ChatApiException)?.message ?: "当前原图不可用，请重新打开。"
    render(session.notice(if (error is ChatApiException) message else "识别未完成，请重新打开原图重试。"))
  }

  /**
   * Starts over by clearing results, resetting the handoff mark and asking the session for a
   * request; when there is no request, nothing is sent and the body stays empty.
   */
  private fun inspect() {
    clearResults()
    session.markHandoff(NativeChatQrSession.Handoff.NONE)
    val request = session.request() ?: return
    busy = true
    render("正在识别当前原图…")
    requestJob = scope.launch {
      try {
        val result = ChatGraph.api.inspectChatQr(cid, mid, version)
        // The screen may have paused, or the session moved on, while the call ran, so a stale
        // result is discarded.
        if (!current(request)) return@launch
        busy = false
        inspection = result
        render()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (current(request)) fail(error)
      }
    }
  }

  /**
   * Drops the shown result and waits for a source check; the previous inspection goes to the
   * session so it can judge the next one against it.
   */
  private fun sourceUpdated() {
    if (!owned()) return
    val previousInspection = inspection
    // Captured before clearResults cancels it, so the check can wait for that job to finish.
    val previousRequest = requestJob
    clearResults()
    session.sourceUpdated(previousInspection, SystemClock.uptimeMillis())
    busy = true
    render(session.notice("正在核验当前原图权限，请稍候。"))
    // A running check loop reads the session state updated above, so a second loop is not started.
    if (sourceCheckJob?.isActive == true) return
    sourceCheckJob = scope.launch {
      try {
        previousRequest?.join()
        // The session paces the checks: a positive delay waits and loops, a null check ends the
        // loop, and otherwise one inspection call is made, with any failure kept for the DENIED
        // case.
        while (owned()) {
          val wait = session.sourceCheckDelay(SystemClock.uptimeMillis())
          if (wait > 0) {
            delay(wait)
            continue
          }
          val check = session.beginSourceCheck(SystemClock.uptimeMillis()) ?: return@launch
          var validation: NativeQrInspection? = null
          var failure: Exception? = null
          try {
            validation = ChatGraph.api.inspectChatQr(cid, mid, version)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            failure = error
          }
          if (!owned()) return@launch
          // ACCEPT shows the revalidated result only when the session allows it, otherwise an
          // empty result, and always clears the choice. RECHECK loops for another call; CHANGED
          // and DENIED clear the screen with a notice or a failure; DROPPED leaves the screen as
          // it is.
          when (session.finishSourceCheck(check, validation)) {
            NativeChatQrSession.SourceCheckOutcome.ACCEPT -> if (current(check.request)) {
              busy = false
              val validated = if (session.mayShowRevalidatedChoices()) checkNotNull(validation) else null
              inspection = validated
              choice = null
              render(
                if (session.handoff == NativeChatQrSession.Handoff.RETURNED)
                  session.notice("原图权限已重新核验，请重新选择目标。") else null,
              )
            }
            NativeChatQrSession.SourceCheckOutcome.RECHECK -> continue
            NativeChatQrSession.SourceCheckOutcome.CHANGED -> {
              clearResults()
              render(session.notice("原图或可用目标已经变化，请重新识别。"))
            }
            NativeChatQrSession.SourceCheckOutcome.DENIED ->
              fail(failure ?: IllegalStateException("Current source inspection failed"))
            NativeChatQrSession.SourceCheckOutcome.DROPPED -> Unit
          }
          return@launch
        }
      } finally {
        // A newer check may have replaced the field after this one started, so only the job that
        // still holds it clears it.
        if (sourceCheckJob === coroutineContext[Job]) sourceCheckJob = null
      }
    }
  }

  /**
   * Resolves the chosen code; user and group targets go to an in-screen card, and other targets go
   * to a confirmation dialog.
   */
  private fun resolveForConfirmation() {
    val source = inspection ?: return
    val target = choice ?: return
    val request = session.request() ?: return
    busy = true
    requestJob = scope.launch {
      try {
        val resolved = ChatGraph.api.resolveChatQr(source.source, target)
        if (!current(request)) return@launch
        busy = false
        if (resolved.target.kind in setOf("internal_user", "internal_group")) {
          showPublicCard(resolved, source, target, request)
          return@launch
        }
        // The positive button gets its listener after show(), because the button exists only then
        // and a listener set through the builder would dismiss the dialog before the second
        // resolve finished.
        val dialog = AlertDialog.Builder(this@NativeChatQrActivity)
          .setTitle(if (resolved.target.kind == "external_app") "交给微信处理" else "打开聊天")
          .setMessage("${resolved.target.displayLabel}\n仅打开目标，款项和出票由您核实。")
          .setNegativeButton("取消") { _, _ ->
            if (current(request)) { session.markHandoff(NativeChatQrSession.Handoff.CANCELLED); clearResults(); render("已取消；款项和出票状态未确认。") }
          }
          .setPositiveButton("确认打开", null)
          .create()
        confirmDialog = dialog
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).run {
          textSize = 16f
          minHeight = dp(48)
          setTextColor(0xff075d40.toInt())
          setOnClickListener {
            // Confirming resolves the same choice again and hands off only if the session finds
            // the fresh target equal to the first one; otherwise the thrown exception reaches
            // fail.
            if (!current(request) || busy) return@setOnClickListener
            busy = true
            isEnabled = false
            requestJob = scope.launch {
              try {
                val fresh = ChatGraph.api.resolveChatQr(source.source, target)
                if (!current(request)) return@launch
                if (!session.sameConfirmedTarget(resolved, fresh)) throw IllegalArgumentException("二维码目标已变化")
                dialog.dismiss()
                confirmDialog = null
                busy = false
                handoff(fresh.target)
              } catch (error: CancellationException) { throw error } catch (error: Exception) { if (current(request)) fail(error) }
            }
          }
        }
        // Back presses and outside taps count as a cancel and get the same handling as the
        // negative button.
        dialog.setOnCancelListener {
          if (current(request)) { session.markHandoff(NativeChatQrSession.Handoff.CANCELLED); clearResults(); render("已取消；款项和出票状态未确认。") }
        }
      } catch (error: CancellationException) { throw error } catch (error: Exception) { if (current(request)) fail(error) }
    }
  }

  /**
   * Shows the user or group card returned by the resolve, with a state line taken from the
   * relationship or join status and only the actions the card permits; each action goes through
   * confirmPublicAction with the first resolve.
   */
  private fun showPublicCard(
    first: NativeQrResolution,
    source: NativeQrInspection,
    selected: NativeQrChoice,
    request: NativeChatQrSession.Request,
  ) {
    if (!current(request)) return
    body.removeAllViews()
    val target = first.target
    body.addView(label(target.displayLabel))
    target.userCard?.let { card ->
      body.addView(label(card.displayName, 18f))
      body.addView(label("彩枢号：${card.elvozoId}"))
      // For example, a pending relationship with an incoming direction tells the user to review
      // the request in contacts, while any other direction says the request waits for the other
      // side.
      val state = when (card.relationship) {
        "self" -> "这是你本人"
        "pending" -> if (card.requestDirection == "incoming") "请到通讯录审核好友申请" else "好友申请待对方审核"
        "accepted" -> if (card.canOpenConversation) "你们已是好友" else "你们已是好友，请从通讯录建立会话"
        else -> "尚未成为好友"
      }
      body.addView(label(state))
      if (card.canOpenConversation) body.addView(button("打开已有会话", true) { confirmPublicAction(first, source, selected, request, "打开已有会话") })
      if (card.canRequestFriend) body.addView(button("申请好友", true) { confirmPublicAction(first, source, selected, request, "申请好友") })
    }
    target.groupCard?.let { card ->
      body.addView(label(card.title, 18f))
      body.addView(label("群号：${card.groupNumber}"))
      val state = when (card.joinStatus) {
        "member" -> "你已加入该群"
        "pending" -> "入群申请待群主或管理员审核"
        "rejected" -> "上次申请未通过"
        else -> "尚未加入，审核通过后才能进入"
      }
      body.addView(label(state))
      if (card.canOpenConversation) body.addView(button("打开已有群聊", true) { confirmPublicAction(first, source, selected, request, "打开已有群聊") })
      if (card.canApply) body.addView(button("申请入群", true) { confirmPublicAction(first, source, selected, request, "申请入群") })
    }
    // Returns to the inspection list without a new call and keeps the current choice.
    body.addView(button("返回识别结果") { render() })
  }

  /**
   * Follows the same pattern as the target dialog: on confirm it resolves again, compares the
   * result with the first resolve, then acts.
   */
  private fun confirmPublicAction(
    first: NativeQrResolution,
    source: NativeQrInspection,
    selected: NativeQrChoice,
    request: NativeChatQrSession.Request,
    action: String,
  ) {
    if (!current(request)) return
    val dialog = AlertDialog.Builder(this).setTitle(action)
      .setMessage(first.target.displayLabel + if (action.startsWith("申请")) "\n只提交申请，等待审核。" else "\n只打开已有会话。")
      .setNegativeButton("取消") { _, _ -> if (current(request)) { clearResults(); render("已取消，未提交申请或打开目标。") } }
      .setPositiveButton("确认$action", null).create()
    confirmDialog = dialog
    dialog.show()
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).run {
      textSize = 16f
      minHeight = dp(48)
      setTextColor(0xff075d40.toInt())
      setOnClickListener {
        if (!current(request) || busy) return@setOnClickListener
        busy = true
        isEnabled = false
        requestJob = scope.launch {
          try {
            val fresh = ChatGraph.api.resolveChatQr(source.source, selected)
            if (!current(request)) return@launch
            if (!session.sameConfirmedTarget(first, fresh)) throw IllegalArgumentException("来源或目标已变化，请重新核对")
            dialog.dismiss()
            confirmDialog = null
            // Requests carry the owner, token and identity revision captured at creation, which
            // current(request) has just confirmed still match AuthStore.
            val auth = AuthStore.Snapshot(credential, owner, null, identityRevision)
            // Friend and group requests yield a status text to show; opening a conversation hands
            // off directly and yields null, so nothing is rendered afterwards.
            val message = when (action) {
              "申请好友" -> ChatGraph.api.requestQrFriend(checkNotNull(first.target.userCard?.userId), auth)
              "申请入群" -> ChatGraph.api.requestQrGroup(checkNotNull(first.target.groupCard?.groupNumber), auth).statusMessage
              else -> { busy = false; handoff(first.target); null }
            }
            if (message != null && current(request)) { clearResults(); render(message) }
          } catch (error: CancellationException) { throw error } catch (error: Exception) { if (current(request)) fail(error) }
        }
      }
    }
    dialog.setOnCancelListener { if (current(request)) { clearResults(); render("已取消，未提交申请或打开目标。") } }
  }

  /**
   * Internal kinds open the chat screen for the target conversation. Other kinds need a URL
   * accepted by NativeChatQrData.allowedExternalUri and are sent as a browsable VIEW intent
   * limited to one package.
   */
  private fun handoff(target: NativeQrTarget) {
    if (!owned()) return
    try {
      // A missing conversation id or URL, or a rejected URL, throws here and lands in the generic
      // catch below.
      val app = if (target.kind in setOf("internal_conversation", "internal_user", "internal_group")) {
        ChatActivity.intent(this, checkNotNull(target.conversationId))
      } else {
        val url = checkNotNull(target.url)
        require(NativeChatQrData.allowedExternalUri(url))
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage("com.tencent.mm")
      }
      // Looks for a handler before marking the handoff, so the session records HANDED_OFF only
      // when the intent can be started.
      if (app.resolveActivity(packageManager) == null) throw ActivityNotFoundException()
      session.markHandoff(NativeChatQrSession.Handoff.HANDED_OFF)
      // Set before startActivity because onPause, which clears state, runs as the target comes up,
      // and onResume reads this flag on return.
      leftForTarget = true
      clearResults()
      render("已交接；请在目标应用核实，款项状态未确认。")
      startActivity(app)
    } catch (_: ActivityNotFoundException) {
      leftForTarget = false
      session.markHandoff(NativeChatQrSession.Handoff.FAILED)
      clearResults()
      render("无法打开目标应用；款项和出票状态未确认。")
    } catch (_: Exception) {
      leftForTarget = false
      session.markHandoff(NativeChatQrSession.Handoff.FAILED)
      clearResults()
      render("目标未打开；款项和出票状态未确认。")
    }
  }
}
