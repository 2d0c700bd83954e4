/*
 * Shows an about page with rows for two published documents and a diagnostics copy action, and
 * switches in place to a reader that fetches the chosen document by key. The document field holds
 * the current key: blank means the about page, anything else means a document view. The key is
 * restored from saved state before the launching intent is consulted. Back from a document cancels
 * its fetch and returns to the about page instead of closing the activity.
 */
package com.elvozo.app.chat.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.Toast
import com.elvozo.app.login.LoginDiagnostics
import com.elvozo.app.nativeapp.NativeApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 关于页文档只读阅读器。 */
class NativeAboutActivity : MinePageActivity() {
    /**
     * Holds the single in-flight document fetch so that a new load or a back press can cancel it
     * first.
     */
    private var job: Job? = null
    private var document = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        buildPage("")
        // Saved state wins over the intent extra, so a recreated activity reopens whatever was
        // showing, not what it was launched with.
        document = state?.getString("document") ?: intent.getStringExtra("document") ?: ""
        if (document.isBlank()) renderAbout() else loadDocument(document)
    }

    private fun renderAbout() {
        // Clearing the key here makes back press and saved state treat the page as the about view.
        document = ""
        heading.text = "关于彩枢汇"
        body.removeAllViews()
        section("") {
            addView(text("", 26, { green }, true).apply { setPadding(dp(20), dp(24), dp(20), dp(8)) })
            addView(text("", 14, { muted }).apply { setPadding(dp(20), 0, dp(20), dp(16)) })
            addView(text("", 13, { muted }).apply { setPadding(dp(20), 0, dp(20), dp(24)) })
        }
        section("") {
            addView(row("用户协议", glyph = "order") { loadDocument("user-agreement") })
            addView(row("隐私政策", glyph = "shield") { loadDocument("privacy-policy") })
            addView(row("", "登录页点不动时反馈用", "info") { copyDiagnostics() })
        }
        body.addView(note(""))
    }

    private fun copyDiagnostics() {
        val snapshot = LoginDiagnostics.snapshot(this)
        val clipboard = getSystemService(ClipboardManager::class.java)
        // If no clipboard service is returned, nothing is copied but the toast below still shows.
        clipboard?.setPrimaryClip(ClipData.newPlainText("", snapshot))
        Toast.makeText(this, "诊断信息已复制，可直接粘贴发送", Toast.LENGTH_SHORT).show()
    }

    private fun loadDocument(key: String) {
        document = key
        // Any key other than privacy-policy gets the user agreement heading, while the key itself
        // is sent unchanged in the request path.
        heading.text = if (key == "privacy-policy") "隐私政策" else "用户协议"
        body.removeAllViews(); body.addView(note("正在读取最新发布的文档…"))
        // Cancelling first keeps a slow earlier response from overwriting the newer document.
        job?.cancel()
        job = scope.launch {
            try {
                val response = NativeApiClient(this@NativeAboutActivity)
                    .request("/api/business/public/$key")
                val payload = response.json as JSONObject
                // Accepts the agreement either inside a data wrapper or at the top level; a
                // missing field throws and lands in the error branch below.
                val agreement = (payload.optJSONObject("data") ?: payload).getJSONObject("agreement")
                val content = agreement.getString("content")
                require(content.isNotBlank()) { "文档正文为空" }
                body.removeAllViews()
                body.addView(text(agreement.getString("title"), 20, { ink }, true))
                body.addView(note("" + agreement.getString("version")))
                val value = text("", 15).apply {
                    // Content is parsed as HTML only when something shaped like a tag appears,
                    // e.g. <p> or </b>; plain text such as "a < b" stays literal.
                    text = if (Regex("<[a-zA-Z/][^>]*>").containsMatchIn(content)) {
                        Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                    } else content
                    setLineSpacing(dp(5).toFloat(), 1f)
                    setTextIsSelectable(true)
                }
                body.addView(value, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            } catch (error: CancellationException) {
                // Rethrown so that a cancellation from a new load or back press is not shown as a
                // failure with a retry.
                throw error
            } catch (error: Exception) {
                // The retry action reloads the same key.
                error(error.message ?: "文档读取失败") { loadDocument(key) }
            }
        }
    }

    @Deprecated("Activity back dispatch")
    override fun onBackPressed() {
        if (document.isNotBlank()) {
            job?.cancel()
            renderAbout()
        } else super.onBackPressed()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // A blank key is stored too, and since an empty string is not null on restore, a recreated
        // about page stays on the about page.
        out.putString("document", document)
        super.onSaveInstanceState(out)
    }
    companion object {
        fun intent(context: Context, document: String? = null) =
            Intent(context, NativeAboutActivity::class.java).apply {
                // A null or blank key adds no extra, which opens the about page.
                if (!document.isNullOrBlank()) putExtra("document", document)
            }
    }
}
