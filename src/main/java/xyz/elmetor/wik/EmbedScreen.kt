/*
 * Shows an embed page in a full-screen dialog with a title, open and close buttons, a bottom band
 * and room for the page's own full-screen view. [show] checks the url's origin, builds the views,
 * claims the speaker, then shows the dialog and loads the page. Every failure path ends in
 * [release], which is guarded by [released] so it runs once. Buttons, the dismiss listener, the
 * audio loss hook and the web client all funnel into [release], which nulls the view fields and
 * calls onClosed. An instance is single use: after release, [show] is not set up to run again.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The in-app video player: a full-screen dialog that loads the source's
 * embed page in a [WikWebView], with buttons to open the original link
 * outside or to close, and room for the page's own full-screen view.
 */
class EmbedScreen(
    private val activity: Activity,
    private val embed: String,
    private val site: String,
    private val title: String,
    /** The original url, for the escape to a real browser. */
    private val original: String,
    private val say: (String) -> Unit,
    /** Owner's cleanup hook, called once from release. */
    private val onClosed: () -> Unit = {},
) {
    private companion object {
        const val TAG = "WikEmbed"
    }

    private val density = activity.resources.displayMetrics.density
    // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, truncated to 28.
    private fun dp(v: Int) = (v * density + 0.5f).toInt()

    // Set at the end of [show]'s view building and cleared by [release]. The chrome client reads
    // root and media, so they are null once released.
    private var dialog: Dialog? = null
    private var web: WebView? = null
    private var root: FrameLayout? = null
    private var media: FrameLayout? = null
    // The page's full-screen view and its callback, non-null only while that view is attached to
    // root.
    private var custom: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var released = false

    fun show() {
        // Urls from other origins are never loaded here. The link opens outside instead, and
        // release still runs so the owner's onClosed fires.
        if (!WikWebView.isEmbedUrl(embed)) {
            Log.w(TAG, "refusing to load ${embed.substringBefore("?")} -- not one of the embed origins")
            WikLinks.openUrl(activity, original, say)
            release()
            return
        }

        // The dialog's root. It also hosts the page's full-screen view above the video well.
        val chrome = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(245, 4, 6, 20))
        }
        // The video well leaves room for the title and buttons above and the band below.
        val media = FrameLayout(activity).apply {
            setPadding(0, dp(64), 0, dp(72))
        }

        val browser = WebView(activity)
        WikWebView.configure(browser, WikWebView.Mode.EMBED)
        media.addView(
            browser,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER),
        )
        chrome.addView(media, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val titleView = TextView(activity).apply {
            text = title
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
            setTextColor(Color.WHITE)
            textSize = SizeTokens.at(14f, activity.applicationContext)
        }
        val titleLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
        // The 130 dp right margin clears the button bar: two 44 dp buttons, two 10 dp gaps and the
        // bar's 14 dp margin come to 122 dp.
        titleLp.setMargins(dp(16), dp(18), dp(130), 0)
        chrome.addView(titleView, titleLp)

        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val openLp = LinearLayout.LayoutParams(dp(44), dp(44))
        openLp.marginStart = dp(10)
        bar.addView(
            barButton(R.drawable.ic_link_24, tr(R.string.card_open_in_format, siteWord())) { openOriginal() },
            openLp,
        )
        val closeLp = LinearLayout.LayoutParams(dp(44), dp(44))
        closeLp.marginStart = dp(10)
        bar.addView(
            barButton(R.drawable.ic_close_24, tr(R.string.chat_close_label)) { release() },
            closeLp,
        )
        val barLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
        barLp.setMargins(0, dp(8), dp(14), 0)
        chrome.addView(bar, barLp)

        // The band repeats the bar's close and open actions at the bottom of the screen.
        val band = WikFullScreen.band(activity, siteWord(), { release() }, { openOriginal() })
        val bandLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        bandLp.setMargins(0, 0, 0, dp(16))
        chrome.addView(band, bandLp)

        // The embed client's hook also tears the player down through release.
        browser.webViewClient = WikWebView.embedClient(activity, say) { release() }
        browser.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                val host = root
                // Only one full-screen view at a time, and none after release. A refused request
                // is answered at once with onCustomViewHidden so the page leaves full screen.
                if (host == null || custom != null) {
                    callback.onCustomViewHidden()
                    return
                }
                custom = view
                customCallback = callback
                host.addView(
                    view,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER),
                )
                // The well is hidden while the full-screen view covers the dialog, then shown
                // again on hide.
                this@EmbedScreen.media?.visibility = View.INVISIBLE
                Log.i(TAG, "the embed went full screen")
            }

            override fun onHideCustomView() {
                // A hide with nothing shown is ignored. The fields are cleared first, so release
                // finds nothing left to undo.
                val view = custom ?: return
                custom = null
                val callback = customCallback
                customCallback = null
                (view.parent as? ViewGroup)?.removeView(view)
                this@EmbedScreen.media?.visibility = View.VISIBLE
                if (callback != null) {
                    try { callback.onCustomViewHidden() } catch (e: Exception) { Log.w(TAG, "onCustomViewHidden: $e") }
                }
                Log.i(TAG, "the embed left full screen")
            }
        }

        // Any dismissal of the dialog routes into release. The fields are stored only here, so
        // earlier exits release with nothing to tear down.
        val dialog = Dialog(activity, R.style.Theme_Wik_ViewerDialog)
        dialog.setContentView(chrome)
        dialog.setOnDismissListener { release() }
        this.dialog = dialog
        this.web = browser
        this.root = chrome
        this.media = media

        // Keep the title, the buttons and the band clear of the system bars.
        val bands = WikFullScreen.Bands(chrome, media, true, "embed viewer")
        // Each inset callback rebuilds margins from the fixed base values plus the reported top or
        // bottom inset. Repeated callbacks therefore replace the margins rather than adding to
        // them.
        WikFullScreen.dress(dialog, chrome, "embed viewer") { top, bottom ->
            bands.insets(top, bottom)
            val titleParams = titleView.layoutParams as FrameLayout.LayoutParams
            titleParams.setMargins(dp(16), dp(18) + top, dp(130), 0)
            titleView.layoutParams = titleParams
            val barParams = bar.layoutParams as FrameLayout.LayoutParams
            barParams.setMargins(0, dp(8) + top, dp(14), 0)
            bar.layoutParams = barParams
            val bandParams = band.layoutParams as FrameLayout.LayoutParams
            bandParams.setMargins(0, 0, 0, dp(16) + bottom)
            band.layoutParams = bandParams
        }

        // The speaker is claimed before the dialog appears. If something else in the app takes it
        // later, the player closes itself.
        val claimed = WikAudio.claimPassive(this, "embed") {
            Log.i(TAG, "the speaker was taken by something else in the app -- closing the player")
            release()
        }
        // A refused claim leaves the dialog unshown. The user gets a toast and the player is
        // released.
        if (!claimed) {
            Log.i(TAG, "not opening ${embed.substringBefore("?")} -- the speaker was refused")
            say(tr(R.string.card_could_not_open_toast))
            release()
            return
        }

        dialog.show()
        // Failing to keep the screen on is logged and does not stop playback.
        try {
            ScreenAwake.hold(dialog.window, "embed_screen", "shown")
        } catch (e: Exception) {
            Log.w(TAG, "keep-screen-on: $e")
        }
        try {
            // The third argument is passed as false. When the loader declines the url, the link
            // opens outside and the player closes.
            if (WikWebView.loadEmbed(browser, embed, false)) {
                Log.i(TAG, "loading ${embed.substringBefore("?")} for $site by=viewer")
                // A diagnostic line recording that the viewer never autoplays. It includes the
                // autoplay setting and the current inline embed count.
                Log.i(
                    "WikVideo",
                    "autoplay decision mode=${DisplayPrefs.getAutoplayVideos(
                        activity,
                    )
                    } kind=viewer decision=skip:the viewer is tap-only metered=- row=$site live=${InlineEmbed.liveCount()}",
                )
            } else {
                Log.w(TAG, "the loader refused ${embed.substringBefore("?")} -- opening the link instead")
                WikLinks.openUrl(activity, original, say)
                release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "cannot load $embed: $e")
            say.invoke(tr(R.string.card_could_not_open_toast))
            release()
        }
    }

    // A blank site name falls back to the host of the original url.
    private fun siteWord(): String = site.ifBlank { WikWebView.hostOf(original) }

    private fun openOriginal() {
        Log.i(TAG, "opening the original outside the player: ${original.substringBefore("?")}")
        WikLinks.openUrl(activity, original, say)
    }

    /**
     * Tears the player down once: gives back the speaker, drops any
     * full-screen view, stops, blanks, detaches and destroys the WebView,
     * dismisses the dialog and tells the owner. Later calls do nothing.
     */
    fun release() {
        // Later calls return here. This includes the re-entry from the dismiss listener when
        // dialog.dismiss runs below.
        if (released) return
        released = true
        val dialog = this.dialog
        val web = this.web
        val custom = this.custom
        val customCallback = this.customCallback
        // Locals keep the objects while the fields are nulled first, so any callback fired during
        // teardown sees an already-released player.
        this.dialog = null
        this.web = null
        this.root = null
        this.media = null
        this.custom = null
        this.customCallback = null
        // The speaker is given back before the views go away.
        WikAudio.release(this)
        // The full-screen view is detached and the page told it is hidden, mirroring
        // onHideCustomView.
        if (custom != null) {
            (custom.parent as? ViewGroup)?.removeView(custom)
            try { customCallback?.onCustomViewHidden() } catch (e: Exception) { Log.w(TAG, "onCustomViewHidden: $e") }
        }
        // Each step is tried separately, so one failure still lets the later ones run.
        if (web != null) {
            try { web.stopLoading() } catch (e: Exception) { Log.w(TAG, "stopLoading: $e") }
            // A blank page stops whatever the embed was playing.
            try { web.loadUrl("about:blank") } catch (e: Exception) { Log.w(TAG, "about:blank: $e") }
            // Detach before destroy.
            try { (web.parent as? ViewGroup)?.removeView(web) } catch (e: Exception) { Log.w(TAG, "removeView: $e") }
            try { web.destroy() } catch (e: Exception) { Log.w(TAG, "destroy: $e") }
        }
        if (dialog != null) {
            try { dialog.dismiss() } catch (e: Exception) { Log.w(TAG, "dismiss: $e") }
        }
        Log.i(TAG, "player released for ${embed.substringBefore("?")}")
        // Called last, after all teardown. An exception from the owner is logged and not rethrown.
        try { onClosed() } catch (e: Exception) { Log.w(TAG, "onClosed: $e") }
    }

    /**
     * A chrome button: the glyph in white on a dark capsule ringed in the
     * logo-frame colour, with [desc] as its content description.
     */
    private fun barButton(icon: Int, desc: String, onClick: () -> Unit): ImageButton =
        ImageButton(activity).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            // The layers draw in array order: the dark fill first, then the ringed capsule on top.
            background = LayerDrawable(
                arrayOf<Drawable>(
                    CapsuleDrawable(
                        activity,
                        color = Color.argb(220, 4, 10, 38),
                    ),
                    CapsuleDrawable(
                        activity,
                        false,
                        ThemeModule.get().ink(R.color.c_logo_frame),
                    ),
                ),
            )
            setPadding(dp(10), dp(10), dp(10), dp(10))
            contentDescription = desc
            setOnClickListener { onClick() }
        }
}
