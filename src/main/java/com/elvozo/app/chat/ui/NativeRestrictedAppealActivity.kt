/*
 * Gates an appeal-only help-center panel behind a phone-and-password check that runs apart from
 * the normal signed-in session. onCreate records the signed-in user id and token. onResume and a
 * one-second polling job finish the activity if either changes, and they drop the appeal session
 * once its expiry time passes. Help-center calls, capability fetches and downloads all require a
 * live session and send its token. A 401 or an expiry calls revoke, which clears local state,
 * rotates the panel nonce and asks the server in the background to close the session.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.RestrictedAppealApi

import java.io.IOException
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

internal class NativeRestrictedAppealActivity : NativeHelpCenterActivity() {
    private lateinit var api: RestrictedAppealApi
    private var session: NativeAppealSession? = null
    /**
     * Snapshot of the account at creation, used on resume and on each poll tick to spot a sign-out
     * or an account switch.
     */
    private var businessUser = 0L
    private var businessToken: String? = null
    private var expiryJob: Job? = null
    override val prefix = "/api/business/help-center/appeal"
    override val restricted = true
    override val businessPanel = false
    override val panelTitle = "账号申诉"
    /**
     * Returned as the panel credential; it is replaced on every login and revoke, and each
     * replacement is followed by rebindPanelIdentity.
     */
    private var panelNonce = UUID.randomUUID().toString()
    override fun panelUserId() = 1L
    override fun panelCredential(): String = panelNonce

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that the API client and the account snapshot already exist
        // during base-class setup.
        businessUser = AuthStore.userId()
        businessToken = AuthStore.token()
        api = RestrictedAppealApi(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        if (businessUser != AuthStore.userId() || businessToken != AuthStore.token()) {
            super.onResume()
            finish()
            return
        }
        // The check is true only for an existing session whose expiry is not after now. With no
        // session the expression is null, so nothing is revoked.
        if (session?.expiresAt?.isAfter(Instant.now()) == false) {
            revoke()
            caseId = 0
        }
        super.onResume()
        expiryJob?.cancel()
        // Checks every second whether the appeal session expired or the signed-in account changed.
        expiryJob = scope.launch {
            while (isActive) {
                delay(1000)
                val expired = session?.expiresAt?.isAfter(Instant.now()) == false
                if (expired) {
                    revoke()
                    caseId = 0
                    reload()
                    toast("申诉会话已到期，请重新验证本人密码")
                }
                if (businessUser != AuthStore.userId() ||
                    businessToken != AuthStore.token()
                ) {
                    finish()
                    break
                }
            }
        }
    }

    override fun onPause() {
        expiryJob?.cancel()
        super.onPause()
    }

    /**
     * With no session, the login form is shown instead of the help-center content.
     */
    override fun reload() = if (session == null) loginForm() else super.reload()
    override suspend fun fetchCapabilities() = checkNotNull(session).capabilities
    override suspend fun helpCall(
        path: String,
        method: String,
        payload: JSONObject?,
    ): JSONObject {
        // Both checks throw before any network call, so a missing or expired session never reaches
        // the server.
        val active = checkNotNull(session) { "请重新验证本人密码" }
        require(active.expiresAt.isAfter(Instant.now())) { "申诉会话已到期" }
        return try {
            api.call(path, method, payload, active.token)
        } catch (error: ChatApiException) {
            // On a 401 the session is cleared, so the next reload shows the login form. The error
            // is rethrown in every case.
            if (error.http == 401) {
                revoke()
                caseId = 0
            }
            throw error
        }
    }

    @Throws(IOException::class)
    override fun download(path: String): Response = api.download(path, checkNotNull(session).token)

    private fun loginForm() {
        body.removeAllViews()
        val card = card()
        card.addView(label("验证本人已有密码", 18f))
        val phone = field(card, "本人绑定手机号", max = 30).apply { inputType = InputType.TYPE_CLASS_PHONE }
        val password =
            field(
                card,
                "原有登录密码",
                max = 200,
            ).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        card.addView(
            primaryButton("验证并进入账号申诉") {
                val phoneText = phone.text.toString()
                val passwordText = password.text.toString()
                if (phoneText.isBlank() || passwordText.isBlank()) {
                    throw IllegalArgumentException("请填写本人手机号与原有密码")
                }
                write {
                    val data =
                        api.call(
                            "/api/business/help-center/restricted-session",
                            "POST",
                            JSONObject()
                                .put("phone", phoneText)
                                .put("password", passwordText),
                        )
                    accessDenied()
                    // The session is only stored if the POST returned without throwing. A fresh
                    // nonce then gives the panel a new identity for this session.
                    session = NativeHelpData.session(data)
                    panelNonce = UUID.randomUUID().toString()
                    rebindPanelIdentity()
                    caseId = 0
                    "本人身份已验证，仅可提交申诉"
                }
            },
        )
        advanced(card, "申诉说明") {
            addView(
                label(
                    "此入口不登录聊天或门店业务。验证有效30分钟，只处理本人账号或本人门店申诉。真实短信身份验证尚未启用。",
                ),
            )
        }
    }

    private fun revoke() {
        // The token is read before the session is cleared so that the server-side close can still
        // send it.
        val token = session?.token
        session = null
        accessDenied()
        capabilities = null
        panelNonce = UUID.randomUUID().toString()
        rebindPanelIdentity()
        if (token != null) {
            // The close runs in its own scope rather than the activity's scope. A failure is only
            // logged by exception class, so revoke never throws for it.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                try {
                    api.call("/api/business/help-center/restricted-session", "DELETE", token = token)
                } catch (error: Exception) {
                    Log.w("RestrictedAppeal", "Session close was not confirmed: ${error.javaClass.simpleName}")
                }
            }
        }
    }

    override fun onDestroy() {
        // Ends the appeal session both locally and on the server when the activity is destroyed.
        revoke()
        super.onDestroy()
    }

    companion object {
        @JvmStatic fun intent(context: Context) =
            Intent(context, NativeRestrictedAppealActivity::class.java)
    }
}
