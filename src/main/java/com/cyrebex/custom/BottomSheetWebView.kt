/*
 * A FrameLayout that holds a WebView and is itself the content of its own BottomSheetDialog. The
 * constructor connects the views, and showWithUrl loads a page and opens the sheet.
 */
package com.cyrebex.custom

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Shows a web page (e.g. the referral programme) in a bottom sheet. */
class BottomSheetWebView(context: Context) : FrameLayout(context) {

    private val dialog = BottomSheetDialog(context)
    private val webView = WebView(context)

    init {
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setContentView(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun showWithUrl(url: String) {
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link clicks inside this WebView instead of passing them to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
        dialog.show()
    }
}
