/*
 * An activity that runs the governance panel for a restricted account behind a short-lived appeal
 * session, which the user gets by re-entering their password rather than through the business
 * login. onCreate records the signed-in identity and builds the API client, and reload shows the
 * password form until a session exists. Every governance call and download sends the session
 * token. revoke drops the session, rotates the panel nonce and closes the server session in the
 * background. onResume and a once-per-second loop finish the activity when the identity changes
 * and revoke the session once it expires.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.GovernanceRestrictedApi
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONObject

class NativeRestrictedGovernanceActivity : NativeGovernanceActivity() {
    private lateinit var api: GovernanceRestrictedApi
    private var session: NativeGovernanceSession? = null
    private var expiryJob: Job? = null
    override val restricted = true
    override val businessPanel = false
    override val panelTitle = "受限账号处置与申诉"
    override val rootPath = "/api/business/governance/appeal"
    /**
     * Served as the panel credential; each session creation and each revoke replace it with a
     * fresh random value and then call rebindPanelIdentity.
     */
    private var panelNonce: String = UUID.randomUUID().toString()
    override fun panelCredential(): String = panelNonce
    override fun panelUserId(): Long = 1L
    override fun panelIdentityRevision(): Long = AuthStore.identityRevision()
    private var businessIdentity = AuthStore.snapshot()

    override fun onCreate(savedInstanceState: Bundle?) {
        // api is assigned before super.onCreate so the lateinit field is set before any base-class
        // code that runs there.
        businessIdentity = AuthStore.snapshot()
        api = GovernanceRestrictedApi(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        // super.onResume is still called on this early exit because Android requires it even when
        // the activity is finishing.
        if (!AuthStore.isCurrentIdentity(businessIdentity)) { finish(); super.onResume(); return }
        // isAfter is false when expiresAt equals now, so a session counts as expired at its exact
        // expiry instant.
        session?.expiresAt?.let { if (!it.isAfter(Instant.now())) revoke() }
        super.onResume()
        expiryJob?.cancel()
        // Checks every second whether the signed-in identity changed or the appeal session expired.
        expiryJob = scope.launch { while (isActive) { delay(1_000); if (!AuthStore.isCurrentIdentity(businessIdentity)) { finish(); break }; session?.expiresAt?.let { if (!it.isAfter(Instant.now())) { revoke(); reload(); toast("申诉会话已到期，请重新验证本人密码") } } } }
    }
    override fun onPause() { expiryJob?.cancel(); super.onPause() }
    override fun reload() { if (session == null) loginForm() else super.reload() }

    override suspend fun governanceCall(path: String, method: String, payload: JSONObject?): JSONObject {
        val current = session ?: throw IllegalStateException("请重新验证本人密码")
        // Example: expiresAt 10:30:00 and now 10:30:00 gives an exception, so no request is sent.
        if (!current.expiresAt.isAfter(Instant.now())) throw IllegalArgumentException("申诉会话已到期")
        // On HTTP 401 the local session is revoked before the error is rethrown, so later calls
        // fail at the null check until the user verifies again.
        return try { api.call(path, method, payload, current.token) }
        catch (e: ChatApiException) { if (e.http == 401) revoke(); throw e }
    }
    override fun governanceDownload(path: String): Response = api.download(path, checkNotNull(session).token)

    private fun loginForm() {
        body.removeAllViews(); val card = card(); card.addView(label("验证本人已有密码", 18f))
        val subjects = linkedMapOf("username" to "用户名", "phone" to "已绑定手机号")
        val type = Spinner(this).apply { minimumHeight = dp(48); adapter = ArrayAdapter(this@NativeRestrictedGovernanceActivity, android.R.layout.simple_spinner_dropdown_item, subjects.values.toList()) }; card.addView(type)
        val subject = field(card, "用户名或手机号", max = 50); val password = field(card, "既有登录密码", max = 200).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        card.addView(primaryButton("验证并查看处置") {
            val account = subject.text.toString().trim(); require(account.isNotBlank() && password.text.isNotBlank())
            // The spinner position picks the JSON key by map order, so position 1 sends {"phone":
            // account, "password": …}. The linkedMapOf insertion order must match the adapter
            // list.
            val payload = JSONObject().put(subjects.keys.elementAt(type.selectedItemPosition), account).put("password", password.text.toString())
            write { val created = api.call("/api/business/help-center/restricted-session", "POST", payload); session = NativeGovernanceData.session(created); panelNonce = UUID.randomUUID().toString(); rebindPanelIdentity(); "本人身份已验证，仅可查看处置和申诉" }
        })
        advanced(card, "身份范围") { addView(label("此入口不登录聊天或门店业务。验证有效30分钟，只能读取本人最小处置说明并提交本人申诉。")) }
    }
    private fun revoke() {
        // The token is read before session is cleared so that the background DELETE can still use
        // it.
        val oldToken = session?.token; session = null; accessDenied(); panelNonce = UUID.randomUUID().toString(); rebindPanelIdentity()
        // This scope is not tied to the activity, so the close request can finish after onDestroy.
        // Failures log only the exception class name.
        if (oldToken != null) CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { api.call("/api/business/help-center/restricted-session", "DELETE", token = oldToken) }
            catch (error: Exception) { Log.w("GovernanceAppeal", "Session close was not confirmed: ${error.javaClass.simpleName}") }
        }
    }
    /**
     * Destroying the activity ends the appeal session both locally and on the server.
     */
    override fun onDestroy() { revoke(); super.onDestroy() }
    companion object { @JvmStatic fun intent(context: Context): Intent = Intent(context, NativeRestrictedGovernanceActivity::class.java) }
}
