/*
 * The app's own About surface: one server page, shown inside the app instead of a browser.
 * WikReview.openTerms opens it on a server's rules ("<origin>/terms") through the
 * extra_about_url extra. The page loads in a WebView set up in WikWebView's ABOUT mode.
 */
package xyz.elmetor.wik

import android.os.Bundle
import android.webkit.WebView

/** The address of the page to show, as WikReview puts it on the intent. */
private const val EXTRA_ABOUT_URL = "extra_about_url"

/** Shows the page named by the intent's `extra_about_url`. */
class AboutActivity : WikActivity() {

    private var mWeb: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        // ABOUT keeps the WebView's own defaults beyond script and DOM storage, which server pages
        // may need.
        WikWebView.configure(web, WikWebView.Mode.ABOUT)
        setContentView(web)
        mWeb = web
        web.loadUrl(intent.getStringExtra(EXTRA_ABOUT_URL).orEmpty())
    }

    override fun onDestroy() {
        // Releases the page's renderer with the screen.
        mWeb?.destroy()
        mWeb = null
        super.onDestroy()
    }
}
