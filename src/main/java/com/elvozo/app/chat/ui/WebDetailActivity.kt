/*
 * Shows one page of the app's own site in a WebView under a title bar: a shared platform card's
 * path (NativePlatformShare) is loaded from the share origin of the configured server.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.chat.net.ServerConfig

/**
 * Shows a titled WebView screen; build its intent with platformShareIntent so both extras are set.
 */
class WebDetailActivity : Activity() {
    /**
     * Assigned in onCreate before onBackPressed or onDestroy can read it.
     */
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val title = TextView(this).apply {
            text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Installing a plain WebViewClient makes links open inside this WebView rather than
            // leaving the screen.
            webViewClient = WebViewClient()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // -1 is MATCH_PARENT; the bar is 54 dp converted to pixels, e.g. 148 px at density
            // 2.75.
            addView(title, LinearLayout.LayoutParams(-1, (54 * density).toInt()))
            // Zero height with weight 1 gives the page all height left under the title bar.
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        // A missing URL extra loads an empty string.
        web.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the page history and leaves the screen only when none is left.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity finishes tearing down.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "web_detail_url"
        private const val EXTRA_TITLE = "web_detail_title"

        /** path is relative to the site, such as "/invite.html?c=1". */
        fun platformShareIntent(context: Context, path: String, title: String): Intent =
            Intent(context, WebDetailActivity::class.java)
                .putExtra(EXTRA_URL, ServerConfig.shareOrigin(context) + path)
                .putExtra(EXTRA_TITLE, title)
    }
}
