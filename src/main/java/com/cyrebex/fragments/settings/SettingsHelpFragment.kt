/*
 * Shows a help web page in a WebView with JavaScript enabled. A nested WebViewClient keeps every
 * followed link inside the same WebView. As in the other settings screens, the required "dualPane"
 * argument decides whether the back button is shown, and Back goes to the host activity.
 */
package com.cyrebex.fragments.settings

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener

class SettingsHelpFragment: Fragment() {

    private var isDualPane = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?, ): View? {
        return inflater.inflate(R.layout.settings_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isDualPane = requireArguments().getSerializable("dualPane") as Boolean

        if (!isDualPane) requireView().findViewById<TextView>(R.id.worksheetBackButton).visibility = View.VISIBLE

        requireView().findViewById<WebView>(R.id.settingWebview).settings.javaScriptEnabled = true
        // The client is set before loadUrl, so navigations started from the first page already go
        // through MyWebViewClient.
        requireView().findViewById<WebView>(R.id.settingWebview).webViewClient = MyWebViewClient(requireActivity())
        requireView().findViewById<WebView>(R.id.settingWebview).loadUrl("https://vendor.example/software/app/")
        // This is a static, process-wide setting, so it turns off remote debugging of contents for
        // every WebView in the app, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)

        initOnClickListeners()
    }

    private fun initOnClickListeners(){
        requireView().findViewById<TextView>(R.id.worksheetBackButton).setSafeOnClickListener{
            backButtonClicked()
        }
    }

    /**
     * Keeps navigation inside the WebView by loading each requested URL itself instead of letting
     * the system pick another app.
     */
    class MyWebViewClient(private val activity: Activity) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request becomes the string "null" here, because toString is called on the
            // nullable result.
            val url = request?.url.toString()
            view?.loadUrl(url)
            // Returning true tells the WebView the load was handled here, so the link never leaves
            // the app.
            return true
        }

        /**
         * The older String-based overload, called on platform versions that predate the
         * request-based one, with the same behaviour.
         */
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            webView.loadUrl(url)
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Load errors are ignored
        }
    }

    private fun backButtonClicked(){
        activity?.onBackPressed()
    }

}
