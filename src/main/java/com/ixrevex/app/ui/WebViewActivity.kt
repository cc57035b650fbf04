package com.ixrevex.app.ui

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // 1. Programmatically create the WebView
        val webView = WebView(this)
        // The WebView is the whole content view, so no layout resource is needed.
        setContentView(webView)

        // 2. Disable JavaScript and zoom controls
        webView.settings.apply {
            javaScriptEnabled = false
            builtInZoomControls = false
            displayZoomControls = false
        }

        // 3. Read the asset file and title from the intent
        val fileName = intent.getStringExtra("FILE_NAME") ?: "terms_and_conditions.html"
        val title = intent.getStringExtra("TITLE") ?: "Terms and Conditions"

        supportActionBar?.title = title

        // 4. Load from local Android assets folder
        webView.loadUrl("file:///android_asset/$fileName")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
