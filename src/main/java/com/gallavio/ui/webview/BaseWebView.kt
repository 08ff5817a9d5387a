/*
 * Opens a web page in an activity that uses a plain WebViewClient, and the Builder puts the title
 * and URL into the launch extras under fixed keys.
 */
package com.gallavio.ui.webview

import android.webkit.WebViewClient
import app.ui.IntentBuilder

class BaseWebView : BaseWebViewActivity() {
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    override fun createWebViewClient(): WebViewClient = WebViewClient()

    class Builder : IntentBuilder(BaseWebView::class.java) {

        fun withTitle(title: String): Builder {
            extras.putString("PARAM_TITLE", title)
            // Returns the builder itself so calls can be chained.
            return this
        }

        fun withUrl(url: String): Builder {
            extras.putString("PARAM_URL", url)
            return this
        }
    }
}
