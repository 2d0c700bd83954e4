/*
 * Turns share metadata attached to chat messages into tappable cards and lets the user send such
 * cards to chat rooms or friends. parse checks the platform_share JSON against a fixed set of
 * kinds and relative destinations and yields a Card. CardView draws a card's Category, and preview
 * fetches a Preview to fill it in. openDestination routes a tapped card to a native screen or a
 * web detail screen. show opens a dialog that loads recipients and sends a card through sendCard,
 * keeping one Attempt per recipient so retries resume where they stopped, and every network step
 * first confirms the signed-in account and operating identity have not changed since the dialog
 * opened.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.chat.ui.WebDetailActivity
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object NativePlatformShare {
  data class Category(
    val label: String,
    val symbol: String,
    val action: String,
    val accent: Int,
    val background: Int,
  )

  // Each palette is (accent, background).
  private val blue = 0xFFABD7FF.toInt() to 0xFF193A5F.toInt()
  private val purple = 0xFFE0CCFF.toInt() to 0xFF463367.toInt()
  private val teal = 0xFFABECD7.toInt() to 0xFF194D48.toInt()
  private val amber = 0xFFFFDFAA.toInt() to 0xFF60462E.toInt()
  /**
   * Keys are the share kinds that parse and show accept; "ai" and "ai-page" look the same on
   * screen. show reads this map with getValue, so an unknown kind throws NoSuchElementException.
   */
  private val categories = mapOf(
    "manual" to Category("人工推荐", "荐", "查看推荐", blue.first, blue.second),
    "owner" to Category("店主推荐", "店", "查看推荐", teal.first, teal.second),
    "ai" to Category("AI 推荐", "AI", "查看推荐", purple.first, purple.second),
    "ai-page" to Category("AI 推荐", "AI", "查看推荐", purple.first, purple.second),
    "group-buy" to Category("合买", "合", "查看合买", teal.first, teal.second),
    "learning" to Category("学习课程", "学", "查看课程", amber.first, amber.second),
    "community" to Category("彩枢汇广场", "广", "查看内容", blue.first, blue.second),
    "invite" to Category("彩枢汇邀请", "邀", "查看邀请", teal.first, teal.second),
    "tool" to Category("彩枢汇工具", "图", "打开工具", blue.first, blue.second),
  )
  /**
   * Maps lottery codes found in API responses to display names; an unknown code gives null, which
   * previewMeta drops.
   */
  private val games = mapOf(
    "fc3d" to "福彩3D",
    "pl3" to "排列3",
    "pl5" to "排列5",
    "ssq" to "双色球",
    "dlt" to "大乐透",
    "kl8" to "快乐8",
    "jc" to "竞彩",
  )
  /**
   * Matches the whole string only, so any query or fragment breaks the match. For example,
   * "/s/a/x9" gives type "a" and token "x9", while "/s/a/x9?y=1" does not match.
   */
  private val recommendationPath = Regex("^/s/([motaj])/([A-Za-z0-9._:-]+)$")

  /**
   * id is 0 when the metadata has no id, since optLong defaults to 0; preview and openDestination
   * treat a non-positive id as absent.
   */
  data class Card(val category: Category, val kind: String, val path: String, val id: Long)

  /**
   * bind applies the colours for a category and then calls update. update only sets text, so it
   * can refresh the card alone once a preview arrives.
   */
  class CardView(context: Context) : LinearLayout(context) {
    private val head = label(13f, true)
    private val title = label(16f, true)
    private val meta = label(12f, false)
    private val footer = label(13f, true)

    init {
      orientation = VERTICAL
      // Clips the head's gradient to the rounded outline of the background set in bind.
      clipToOutline = true
      listOf(head, title, meta, footer).forEach { addView(it, LinearLayout.LayoutParams(-1, -2)) }
      head.setPadding(dp(12), dp(10), dp(12), dp(10))
      title.setPadding(dp(12), dp(10), dp(12), dp(4))
      meta.setPadding(dp(12), 0, dp(12), dp(6))
      footer.setPadding(dp(12), dp(6), dp(12), dp(10))
      meta.setTextColor(0xFFC4D2E3.toInt())
      isFocusable = true
    }

    fun bind(category: Category, value: Preview? = null, showAction: Boolean = true) {
      background = GradientDrawable().apply {
        setColor(0xFF142438.toInt())
        setStroke(dp(1), category.background)
        cornerRadius = dp(14).toFloat()
      }
      head.background = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(category.background, 0xFF142438.toInt()),
      )
      head.text = "${category.symbol}   ${category.label}"
      footer.setTextColor(category.accent)
      footer.visibility = if (showAction) View.VISIBLE else View.GONE
      update(category, value)
    }

    /**
     * Falls back to the category's action when there is no preview or its title is blank. For
     * example, Preview("", "x") on a manual card shows the title "查看推荐" with meta "x". Meta is
     * hidden when empty.
     */
    fun update(category: Category, value: Preview?) {
      title.text = value?.title?.takeIf { it.isNotBlank() } ?: category.action
      meta.text = value?.meta.orEmpty()
      meta.visibility = if (meta.text.isEmpty()) View.GONE else View.VISIBLE
      footer.text = "${value?.action ?: category.action}  →"
    }

    private fun label(size: Float, bold: Boolean) = TextView(context).apply {
      textSize = size
      setTextColor(0xFFFFFFFF.toInt())
      if (bold) typeface = Typeface.DEFAULT_BOLD
    }
  }

  /**
   * Rejects anything not starting with exactly one slash, because "//..." is a protocol-relative
   * URL, and rejects backslashes and whitespace. Short share links pass as they are. Other paths
   * pass only if their encoded path is one of the listed pages, so queries and fragments are
   * allowed: "/invite.html?c=1" passes, but "/other.html" fails.
   */
  fun isRelativeDestination(path: String): Boolean {
    if (!path.startsWith('/') || path.startsWith("//")) return false
    if (path.any { it == '\\' || it.isWhitespace() }) return false
    if (recommendationPath.matches(path)) return true
    return Uri.parse(path).encodedPath in setOf(
      "/jingcai.html", "/business.html", "/invite.html",
      "/acquire.html", "/index.html", "/mobile-app.html",
    )
  }

  /**
   * Returns null on blank metadata, invalid JSON, a missing platform_share object, an unknown
   * kind, or a destination that fails isRelativeDestination. short_path wins only if it is a
   * complete short link; a missing path reads as "", which fails the slash check.
   */
  fun parse(metadata: String?): Card? {
    if (metadata.isNullOrBlank()) return null
    val share = runCatching { JSONObject(metadata).optJSONObject("platform_share") }.getOrNull()
      ?: return null
    val kind = share.optString("kind")
    val category = categories[kind] ?: return null
    val shortUrl = share.optString("short_path").takeIf { recommendationPath.matches(it) }
    val path = shortUrl ?: share.optString("path")
    if (!isRelativeDestination(path)) return null
    return Card(category, kind, path, share.optLong("id"))
  }

  /**
   * Branch order matters: short links always go to the web screen before any kind is checked.
   * Recommendation kinds pass recGame, recMode and aiAlgorithm from the query; "ai-page" is sent
   * as the "ai" tab, and only "ai" stores the id under shareOfficialRecord. Group buys that name a
   * seller or use invite=merchant go to the web screen, and the rest open natively. Learning opens
   * natively only with a positive id.
   */
  fun openDestination(host: Activity, card: Card) {
    val uri = Uri.parse(card.path)
    val next = when {
      recommendationPath.matches(card.path) ->
        WebDetailActivity.platformShareIntent(host, card.path, card.category.label)
      card.kind in setOf("manual", "owner", "ai", "ai-page") ->
        Intent(host, NativeAiRecommendationActivity::class.java)
          .putExtra("sourceTab", if (card.kind == "ai-page") "ai" else card.kind)
          .putExtra("gameKey", uri.getQueryParameter("recGame"))
          .putExtra("shareModeId", uri.getQueryParameter("recMode"))
          .putExtra("shareAlgorithmId", uri.getQueryParameter("aiAlgorithm"))
          .putExtra(
            if (card.kind == "ai") "shareOfficialRecord" else "shareRecommendation",
            card.id,
          )
      card.kind == "group-buy" &&
        (!uri.getQueryParameter("seller").isNullOrBlank() ||
          uri.getQueryParameter("invite") == "merchant") ->
        WebDetailActivity.platformShareIntent(host, card.path, card.category.label)
      card.kind == "group-buy" ->
        NativeGroupBuyActivity.intent(host).putExtra("shared_group_buy_id", card.id)
      card.kind == "learning" && card.id > 0 ->
        NativeLearningDetailActivity.intent(host, card.id)
      else -> WebDetailActivity.platformShareIntent(host, card.path, card.category.label)
    }
    host.startActivity(next)
  }

  data class Preview(val title: String, val meta: String = "", val action: String? = null)

  /**
   * getString throws if the short-link response lacks a title or summary, and request throws on a
   * non-object response; the caller receives these exceptions.
   */
  suspend fun preview(card: Card, api: NativeApiClient): Preview? {
    val share = recommendationPath.matchEntire(card.path)
    // Short share links without a numeric id are resolved through their token.
    if (share != null && card.id <= 0) {
      val (type, token) = share.destructured
      val data = request(api, "/api/business/public/recommendation-shares/$type/${Uri.encode(token)}")
      return Preview(data.getString("title"), data.getString("summary"))
    }
    /**
     * A card that is neither a short link nor carries an id has nothing to fetch.
     */
    if (card.id <= 0) return null
    return when (card.kind) {
      "group-buy" -> {
        val group = request(api, "/api/business/group-buys/${card.id}").optJSONObject("groupBuy")
          ?: return null
        Preview(
          group.optString("title"),
          previewMeta(
            group.optString("storeName"),
            games[group.optString("lottery")],
            previewPeriod(group.optString("issue")),
          ),
        )
      }
      "manual", "owner" -> {
        val item = request(api, "/api/business/public/recommendations/${card.id}")
          .optJSONObject("recommendation") ?: return null
        // The footer says "查看解锁方式" only when the recommendation needs permission or is locked.
        // Otherwise the action is null and the footer falls back to the category action.
        Preview(item.optString("title"), previewMeta(
          item.optString("authorName"),
          games[item.optString("lottery")],
          previewPeriod(item.optString("issue")),
        ), "查看解锁方式".takeIf { item.optBoolean("permissionRequired") || item.optBoolean("locked") })
      }
      "ai" -> {
        val item = request(api, "/api/business/public/ai-recommendation/records/${card.id}")
        // AI records have no title of their own, so the title is fixed and only the meta comes
        // from the record.
        Preview("彩枢汇 AI 正式推荐", previewMeta(
          games[item.optString("gameKey")],
          previewPeriod(item.optString("targetPeriod")),
        ))
      }
      "learning" -> {
        val item = request(api, "/api/business/marketplace/products/${card.id}")
        Preview(item.optString("title"), item.optString("sellerName"))
      }
      else -> null
    }
  }

  /**
   * For example, "123" becomes "第123期", and a blank issue becomes "".
   */
  private fun previewPeriod(issue: String) = issue.takeIf { it.isNotBlank() }?.let { "第${it}期" }.orEmpty()
  /**
   * Drops null and blank parts, so ("店A", null, "第5期") becomes "店A · 第5期".
   */
  private fun previewMeta(vararg parts: String?) = parts.filterNotNull()
    .filter { it.isNotBlank() }
    .joinToString(" · ")

  fun show(
    host: Activity,
    scope: CoroutineScope,
    kind: String,
    title: String,
    url: String,
    summary: String = "",
    rewardPath: String = "",
    identityId: Long = 0L,
    externalLabel: String = "系统分享",
    external: (() -> Unit)? = null,
  ) {
    // kind must be a key of categories, or this throws before any UI appears.
    val category = categories.getValue(kind)
    val uri = Uri.parse(url)
    // Scheme and host are dropped, so an absolute link to /invite.html?c=1 becomes
    // "/invite.html?c=1". If the result fails isRelativeDestination, show returns silently without
    // opening a dialog.
    val path = uri.encodedPath.orEmpty() +
      uri.encodedQuery?.let { "?$it" }.orEmpty() +
      uri.encodedFragment?.let { "#$it" }.orEmpty()
    if (!isRelativeDestination(path)) return
    // Captured once; requireCurrent and the send handler compare later state against these values.
    val snapshot = AuthStore.snapshot()
    val selectedIdentity = OperatingIdentity.rememberedSelection(host)
    val api = NativeApiClient(host, operatingIdentityId = identityId, owner = snapshot)
    val content = LinearLayout(host).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(16), dp(8), dp(16), dp(10))
    }
    content.addView(
      CardView(host).apply { bind(category, Preview(title, summary), showAction = false) },
      LinearLayout.LayoutParams(-1, -2),
    )
    val recipients = Spinner(host).apply {
      contentDescription = "选择聊天室或好友"
      minimumHeight = dp(48)
      // The spinner and send button stay disabled until the recipient list has loaded.
      isEnabled = false
    }
    val sendButton = Button(host).apply {
      text = "发送卡片"
      isEnabled = false
    }
    val status = TextView(host).apply {
      text = "正在读取聊天室与好友"
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    content.addView(recipients)
    content.addView(sendButton)
    content.addView(status)

    val dialog = AlertDialog.Builder(host)
      .setTitle("分享到彩枢汇")
      .setView(ScrollView(host).apply { addView(content) })
      .setNegativeButton("关闭", null)
      .apply { if (external != null) setNeutralButton(externalLabel) { _, _ -> external() } }
      .show()
    // Keyed by the Target data class, so sending to the same recipient again reuses its client
    // message id, confirmed conversation, message id and reward flag.
    val attempts = LinkedHashMap<Target, Attempt>()

    // The rooms and friends are read, and the send button wired, by loadShareTargets; a send goes
    // through sendCardWithReward, which claims the forward reward after delivery.
    val loading = scope.launch {
      loadShareTargets(api, dialog, status, recipients, host, sendButton, snapshot, selectedIdentity, attempts, rewardPath, scope, path)
    }
    // Dismissing cancels the recipient loading job.
    dialog.setOnDismissListener { loading.cancel() }
  }

  /**
   * id is a conversation id for chat rooms and a user id for friends.
   */
  internal data class Target(val id: Long, val name: String, val friend: Boolean)

  /**
   * Holds state that survives retries within one dialog. clientMsgId is generated once per
   * recipient.
   */
  internal data class Attempt(
    val clientMsgId: String = UUID.randomUUID().toString(),
    var conversationId: Long = 0,
    var messageId: Long = 0,
    var rewarded: Boolean = false,
  )

  /**
   * Each step stores its result on the Attempt before the next step, so an error leaves earlier
   * steps done. A retry then resumes at the step that failed.
   */
  internal suspend fun sendCard(
    api: NativeApiClient,
    target: Target,
    attempt: Attempt,
    path: String,
    requireCurrent: () -> Unit,
  ) {
    if (attempt.conversationId == 0L) {
      val conversation = request(api, "/api/business/direct-conversations", JSONObject().put("userId", target.id))
      attempt.conversationId = conversation.getLong("id").takeIf { it > 0 }
        ?: error("好友会话未确认")
    }
    requireCurrent()
    if (attempt.messageId != 0L) return
    val message = request(api, "/api/business/conversations/${attempt.conversationId}/messages", JSONObject()
      .put("share_url", path)
      .put("client_msg_id", attempt.clientMsgId))
    /**
     * isNull is also true for a missing key, so a reply without recalled_at passes this check.
     */
    if (message.optBoolean("recalled") || !message.isNull("recalled_at")) {
      error("消息正在审核，请在会话中查看状态")
    }
    /**
     * The echoed message must match this conversation and client id and carry platform_share
     * metadata before it counts as sent.
     */
    if (message.optLong("conversation_id") != attempt.conversationId ||
      message.optString("client_msg_id") != attempt.clientMsgId ||
      message.optJSONObject("attachment_metadata")?.has("platform_share") != true
    ) {
      error("卡片发送待确认，请重试")
    }
    val messageId = message.getLong("id")
    check(messageId > 0)
    attempt.messageId = messageId
  }

  /**
   * Uses GET without a body and POST with one, and unwraps "data" when present. The cast throws if
   * the response is not a JSON object.
   */
  internal suspend fun request(api: NativeApiClient, path: String, body: JSONObject? = null): JSONObject {
    val response = api.request(path, if (body == null) "GET" else "POST", body)
    val json = response.json as JSONObject
    return json.optJSONObject("data") ?: json
  }

  /**
   * A missing array gives an empty list; getJSONObject throws if an element is not an object.
   */
  internal fun rows(payload: JSONObject, key: String): List<JSONObject> {
    val array = payload.optJSONArray(key) ?: JSONArray()
    return (0 until array.length()).map { array.getJSONObject(it) }
  }

  private fun dp(value: Int) = ChatUi.dp(value)
}
