/*
 * Shows a URL passed in the start intent inside a WebView with JavaScript enabled.
 */
package com.eltaza.crowdsourcing.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import com.eltaza.crowdsourcing.R
import com.eltaza.crowdsourcing.app.AppActivity

/**
 * 网页界面（协议、帮助页）
 */
class BrowserActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_IN_URL = "url"

        fun start(context: Context, url: String) {
            val intent = Intent(context, BrowserActivity::class.java).putExtra(INTENT_KEY_IN_URL, url)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The view lookup is nullable, and every use below is a safe call, so a missing view just does
     * nothing.
     */
    private val webView: WebView? by lazy { findViewById(R.id.wv_ui_browser) }

    override fun getLayoutId(): Int {
        return R.layout.ui_browser_activity
    }

    override fun initView() {
        webView?.settings?.javaScriptEnabled = true
        // 链接在本页打开
        webView?.webViewClient = WebViewClient()
    }

    override fun initData() {
        webView?.loadUrl(intent.getStringExtra(INTENT_KEY_IN_URL) ?: "")
    }
}
