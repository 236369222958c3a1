/*
 * Shows ad HTML in a WebView and remembers which view model it last loaded; anyone can read that
 * value, but only load sets it.
 */
package com.draratix.android.sdk.webview

import android.content.Context
import android.webkit.WebView

/**
 * The web view that shows an ad.
 */
internal class AdWebView(context: Context) : WebView(context) {
    var viewModelIdentifier: String? = null
        private set

    /**
     * Loads [html] for the view model [viewModelIdentifier], or an empty page where it is null.
     */
    fun load(viewModelIdentifier: String, html: String?) {
        this.viewModelIdentifier = viewModelIdentifier
        loadDataWithBaseURL(null, html ?: "", "text/html", "UTF-8", null)
    }
}
