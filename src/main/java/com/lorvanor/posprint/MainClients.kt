package com.lorvanor.posprint

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewFeature

/** The page's AndroidPrinter.openSettings(): opens Settings on the UI thread. */
internal fun printerBridgeCallback(activity: MainActivity): () -> Unit =
    { activity.runOnUiThread { activity.openSettings() } }

/**
 * Client of the main WebView and the popup overlay. On the main WebView a failed main-frame load
 * shows the error panel, and a load that finishes without failing hides it.
 */
internal fun mainWebViewClient(isMain: Boolean, activity: MainActivity): WebViewClient = object : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (isMain) activity.loadFailed = false
        // Without DOCUMENT_START_SCRIPT the bridge script is injected as each page starts.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            view.evaluateJavascript(activity.bridgeScript, null)
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (isMain && !activity.loadFailed && activity.panelShowing) activity.hidePanel()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (isMain && request.isForMainFrame) {
            activity.loadFailed = true
            activity.showErrorPanel(error.description?.toString())
        }
    }
}

/** Client of the WebView that a window.open() gets: hands its URL to the popup queue instead. */
internal fun popupWindowClient(activity: MainActivity): WebViewClient = object : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        activity.enqueuePopup(request.url.toString())
        return true
    }
}
