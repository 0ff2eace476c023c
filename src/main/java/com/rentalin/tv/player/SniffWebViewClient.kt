/*
 * Watches a WebView's loads for one source candidate and passes every URL it sees to
 * inspectRequest, including any HLS link found in the finished page's HTML. Blocked requests get
 * the view's dummy response instead. Main-frame errors, HTTP statuses of 400 or more, and SSL
 * errors go to failIfCurrentWebView with onFailure.
 */
package com.rentalin.tv.player

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.rentalin.tv.data.SourceLink

class SniffWebViewClient(
    private val playerView: PhantomStreamPlayerView,
    private val candidate: SourceLink,
    private val token: Int,
    private val webView: WebView,
    private val onFailure: () -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        inspectRequest(playerView, candidate, token, webView, url)
        // Returning false lets the WebView load the URL itself, so the URL is only inspected and
        // never redirected.
        return false
    }

    override fun onLoadResource(view: WebView, url: String) {
        inspectRequest(playerView, candidate, token, webView, url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // A blocked request gets an empty response instead of loading;
        // any other request is inspected and then loads normally.
        if (playerView.isBlockedRequest(url)) return playerView.dummyResponse()
        inspectRequest(playerView, candidate, token, webView, url)
        return null
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures end the attempt, so a failed image or script on the page is
        // ignored.
        if (request.isForMainFrame) {
            failIfCurrentWebView(playerView, onFailure, token, webView)
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // Lower statuses do not count as failure: a 302 passes, while a 404 fails.
        if (request.isForMainFrame && response.statusCode >= 400) {
            failIfCurrentWebView(playerView, onFailure, token, webView)
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling refuses the certificate, so the page does not load and the attempt is treated
        // as failed.
        handler.cancel()
        failIfCurrentWebView(playerView, onFailure, token, webView)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // A finished page from a superseded attempt is ignored.
        if (!isCurrentWebView(playerView, token, webView)) return
        // The HTML arrives asynchronously, so the callback checks the attempt again before
        // searching it.
        view.evaluateJavascript(
            "(function(){return document.documentElement ? document.documentElement.outerHTML : '';})()"
        ) { rawHtml ->
            if (isCurrentWebView(playerView, token, webView)) {
                val html = rawHtml.orEmpty()
                val hlsUrl = playerView.findHlsUrl(url, html)
                if (hlsUrl != null) {
                    // A found HLS URL goes through the same inspection as network requests.
                    inspectRequest(playerView, candidate, token, webView, hlsUrl)
                }
            }
        }
    }
}
