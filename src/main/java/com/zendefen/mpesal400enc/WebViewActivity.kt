package com.zendefen.mpesal400enc

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val webView: WebView = findViewById(R.id.webView)

        // With no url extra an empty string is loaded.
        val url = intent.getStringExtra("url") ?: ""
        val title = intent.getStringExtra("title") ?: "Cheki Display"

        supportActionBar?.title = title

        // JavaScript and DOM storage are enabled so the displayed pages' scripts and local storage
        // work.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening an
        // external browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
    }
}
