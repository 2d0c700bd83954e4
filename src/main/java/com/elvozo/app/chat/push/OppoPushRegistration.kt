/*
 * Drives HeytapPushManager registration for the chat app and mirrors the resulting registration ID
 * to the chat server. Registration only starts once a stored consent version matches. Consent
 * leads to startIfConsented, which runs initializeAndRegister on the main thread. The SDK callback
 * then stores the ID, and upload binds it to the logged-in identity in a background scope. State
 * lives in one SharedPreferences file (consent version, registration ID, bound user ID) plus the
 * initialized flag. Logout and disable detach from the server with a bounded wait, unregister on
 * the main thread, then clear stored keys.
 */
package com.elvozo.app.chat.push

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApi
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object OppoPushRegistration {
  private const val PREFS = "elvozo_oppo_push"
  private const val KEY_CONSENT_VERSION = "consent_version"
  private const val KEY_REGISTRATION_ID = "registration_id"
  private const val KEY_BOUND_USER = "bound_user_id"
  /**
   * Consent counts only when the stored integer equals this value, so an absent key (read as 0) or
   * any other number means not consented, and raising it asks again.
   */
  private const val CONSENT_VERSION = 1
  /**
   * SupervisorJob keeps one failed upload from cancelling later launches in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val main = Handler(Looper.getMainLooper())
  /**
   * Set on the main thread once HeytapPushManager.init has run, so init happens once per process
   * and unRegister is only attempted after it.
   */
  @Volatile private var initialized = false

  fun configured() = "".isNotBlank() && "".isNotBlank()

  fun consented(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_CONSENT_VERSION, 0) == CONSENT_VERSION

  fun registrationReady(ctx: Context): Boolean =
    registrationId(ctx).isNotBlank()

  /**
   * True only when a user is logged in and the ID saved after a successful upload matches, e.g.
   * bound 42 with current user 57 gives false.
   */
  fun boundToCurrentUser(ctx: Context): Boolean {
    val userId = AuthStore.userId()
    return userId > 0L && ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_BOUND_USER, 0L) == userId
  }

  /**
   * Gathers every local check for OppoPushReadinessData.status, and serverConfigured stays null
   * unless the caller already has a server answer.
   */
  fun status(ctx: Context, notificationGranted: Boolean, serverConfigured: Boolean? = null): String =
    OppoPushReadinessData.status(
      configured = configured(),
      consented = consented(ctx),
      notificationGranted = notificationGranted,
      registrationReady = registrationReady(ctx),
      boundToCurrentUser = boundToCurrentUser(ctx),
      serverConfigured = serverConfigured,
    )

  /**
   * The stored token is sent only when present, and a response that is not a JSON object throws.
   */
  internal suspend fun serverReadiness(ctx: Context): OppoPushServerReadiness {
    val body = JSONObject().put("vendor", "oppo")
    registrationId(ctx).takeIf { it.isNotBlank() }?.let { body.put("token", it) }
    val value = ChatApi(ctx).call("/api/business/push/devices/readiness", "POST", body)
    return OppoPushReadinessData.parse(value as? JSONObject ?: error("服务器推送状态响应格式错误"))
  }

  fun grantConsent(ctx: Context): Boolean {
    if (!configured()) return false
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_CONSENT_VERSION, CONSENT_VERSION).apply()
    startIfConsented(ctx)
    return true
  }

  /**
   * The application context is kept because the SDK callback and upload coroutines outlive the
   * caller.
   */
  fun startIfConsented(ctx: Context) {
    val appContext = ctx.applicationContext
    if (!configured() || !consented(appContext)) return
    runOnMain { initializeAndRegister(appContext) }
  }

  fun syncAfterLogin(ctx: Context) = startIfConsented(ctx)

  suspend fun detachBeforeLogout(ctx: Context) {
    val appContext = ctx.applicationContext
    // 登出不能因网络停滞而无限等待。
    withTimeoutOrNull(2_500) { detachFromServer(appContext) }
    // 注销与注册/回调位于同一（主）线程。
    withContext(Dispatchers.Main.immediate) {
      if (initialized) runCatching { HeytapPushManager.unRegister() }
    }
    // 即便远端暂不可达，也禁止旧身份的后续自动重试。
    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(KEY_REGISTRATION_ID).remove(KEY_BOUND_USER).apply()
  }

  /**
   * Same sequence as detachBeforeLogout, but it also removes the consent version, so
   * startIfConsented does nothing until consent is granted again.
   */
  suspend fun disable(ctx: Context) {
    val appContext = ctx.applicationContext
    withTimeoutOrNull(2_500) { detachFromServer(appContext) }
    withContext(Dispatchers.Main.immediate) {
      if (initialized) runCatching { HeytapPushManager.unRegister() }
    }
    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(KEY_CONSENT_VERSION).remove(KEY_REGISTRATION_ID).remove(KEY_BOUND_USER).apply()
  }

  private fun initializeAndRegister(ctx: Context) {
    if (!initialized) {
      HeytapPushManager.init(ctx, false)
      initialized = true
    }
    if (!HeytapPushManager.isSupportPush(ctx)) {
      ChatLog.d("oppo-push unsupported on current device")
      return
    }
    // 优先使用 SDK 当前的 token，缺失时回退到本地保存的值。
    val current = HeytapPushManager.getRegisterID().orEmpty().ifBlank { registrationId(ctx) }
    // Uploading a known ID first rebinds the current user without waiting for the register
    // callback, which uploads again when it fires.
    if (current.isNotBlank()) upload(ctx, current)
    HeytapPushManager.register(ctx, "", "", callback(ctx))
  }

  private fun callback(ctx: Context) = object : ICallBackResultService {
    override fun onRegister(code: Int, registerId: String?, pkg: String?, mini: String?) {
      // A non-zero code or an empty ID leaves the stored ID untouched.
      if (code != 0 || registerId.isNullOrBlank()) {
        ChatLog.w("oppo-push register failed code=$code")
        return
      }
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registerId).apply()
      upload(ctx, registerId)
    }

    override fun onUnRegister(code: Int, pkg: String?, mini: String?) {
      ChatLog.d("oppo-push unregister code=$code")
    }

    override fun onSetPushTime(code: Int, time: String?) {}
    override fun onGetPushStatus(code: Int, status: Int) {}
    override fun onGetNotificationStatus(code: Int, status: Int) {}
    override fun onError(code: Int, message: String?, pkg: String?, mini: String?) {
      ChatLog.w("oppo-push callback error code=$code")
    }
  }

  private fun upload(ctx: Context, registrationId: String) {
    // 必须捕获绑定时的身份快照，不能在协程内部重新读取当前登录态。
    val identity = AuthStore.snapshot()
    // With no logged-in user or token nothing is sent, and syncAfterLogin retries after the next
    // login.
    if (identity.userId <= 0L || identity.token.isNullOrBlank()) return
    scope.launch {
      try {
        val body = JSONObject()
          .put("vendor", "oppo")
          .put("token", registrationId)
          .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
          .put("app_version", "1.14.421")
        ChatApi(ctx).call("/api/business/push/devices", "POST", body)
        // 旧身份的异步结果不能标记成当前用户。
        if (!AuthStore.isCurrentIdentity(identity)) return@launch
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_BOUND_USER, identity.userId).apply()
        ChatLog.d("oppo-push registration bound user=${identity.userId}")
      } catch (e: Exception) {
        ChatLog.w("oppo-push upload failed ${e.javaClass.simpleName}")
      }
    }
  }

  private suspend fun detachFromServer(ctx: Context) {
    val registrationId = registrationId(ctx)
    val identity = AuthStore.snapshot()
    if (registrationId.isBlank() || identity.userId <= 0L || identity.token.isNullOrBlank()) return
    try {
      val body = JSONObject().put("vendor", "oppo").put("token", registrationId)
      ChatApi(ctx).call("/api/business/push/devices", "DELETE", body)
      // The binding is cleared only if the identity is unchanged, so a delete finishing after
      // another login keeps that user's binding.
      if (!AuthStore.isCurrentIdentity(identity)) return
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_BOUND_USER).apply()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      ChatLog.w("oppo-push detach failed ${e.javaClass.simpleName}")
    }
  }

  private fun registrationId(ctx: Context) =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "").orEmpty()

  private fun runOnMain(block: () -> Unit) {
    // Runs at once when already on the main looper, otherwise queues on it, so SDK calls and the
    // initialized write stay on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
  }
}
