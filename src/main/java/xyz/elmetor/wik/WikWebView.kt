/*
 * Prepares WebViews that show embedded video players and decides what those players may load.
 * configure sets the WebView per mode, and loadEmbed picks a branch for each URL after isEmbedUrl
 * accepts it. A Facebook video is rebuilt as a plugin URL, other Facebook links and YouTube links
 * that are not /embed/ links are refused, other hosts load as given, and a YouTube id is wrapped
 * in a generated page whose script copies player state into window globals. embedClient returns
 * the WebViewClient that applies mayNavigate and mayLoad, using host lists from WikConstants.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.Collections
import java.util.HashSet
import java.util.Locale

/**
 * Settings, URL checks, loading and the client for the app's WebViews.
 */
object WikWebView {

    const val TAG = "WikEmbed"

    /**
     * Script and DOM storage are on in every mode. The ABOUT mode stops there; every other mode also gets file and content access
     * off, mixed content refused, playback behind a gesture, no pop-up windows, no zoom controls, no geolocation and no scroll bars.
     */
    fun configure(web: WebView, mode: Mode) {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // ABOUT leaves every setting below, including zoom, file access and the background colour,
        // at whatever the WebView already had.
        if (mode == Mode.ABOUT) return

        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.allowFileAccessFromFileURLs = false
        web.settings.allowUniversalAccessFromFileURLs = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // loadEmbed overwrites this per load from its autoplay flag, so configure has to run
        // before loadEmbed or the autoplay choice is reset.
        web.settings.mediaPlaybackRequiresUserGesture = true
        web.settings.javaScriptCanOpenWindowsAutomatically = false
        web.settings.setSupportMultipleWindows(false)
        web.settings.builtInZoomControls = false
        web.settings.displayZoomControls = false
        web.settings.setGeolocationEnabled(false)
        // Black matches the background that the generated YouTube page paints.
        web.setBackgroundColor(Color.BLACK)
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
    }

    enum class Mode { ABOUT, EMBED }

    /**
     * Group 1 captures an 11-character id, and only a query or fragment may follow it, so a longer
     * id or an extra path segment fails the match.
     */
    private val YT_EMBED = Regex("""^https://www\.youtube\.com/embed/([A-Za-z0-9_-]{11})(?:[?#].*)?$""")
    /**
     * Only the exact percent-encoded watch URL with show_text=false as the last parameter matches.
     * Group 1 is the id of 1 to 20 digits, and any extra parameter makes the match fail.
     */
    private val FB_EMBED =
        Regex("""^https://www\.facebook\.com/plugins/video\.php\?href=https%3A%2F%2Fwww\.facebook\.com%2Fwatch%2F%3Fv%3D([0-9]{1,20})&show_text=false$""")

    // The page that holds the YouTube iframe is served under this origin, and the same value is passed to the player as `origin`.
    const val YT_PAGE_ORIGIN = "https://xyz.elmetor.wik"

    /**
     * The plugin URL is rebuilt from this prefix and the captured id rather than taken from the
     * caller's string.
     */
    const val FB_PLAYER_PREFIX = "https://www.facebook.com/plugins/video.php?"

    /** An https URL without an explicit port whose origin is one of the known embed origins. */
    fun isEmbedUrl(url: String): Boolean {
        // Any exception from parsing counts as not an embed URL.
        val u = try { Uri.parse(url) } catch (e: Exception) { return false }
        val scheme = u.scheme.orEmpty().lowercase(Locale.ROOT)
        val host = u.host.orEmpty().lowercase(Locale.ROOT)
        if (scheme != "https" || host.isBlank() || u.port != -1) return false
        if (WikConstants.UNFURL_EMBED_ORIGINS.any { it == "https://$host" }) return true
        return false
    }

    /** May the player navigate there: http(s) only, to a host on the navigation list or one of its subdomains. */
    fun mayNavigate(url: String): Boolean {
        val u = try { Uri.parse(url) } catch (e: Exception) { return false }
        val scheme = u.scheme.orEmpty().lowercase(Locale.ROOT)
        // A non-web scheme such as intent: or javascript: is refused before any host is looked at.
        if (scheme != "https" && scheme != "http") return false
        return onList(u, WikConstants.EMBED_NAV_HOSTS)
    }

    /** May a subresource of the player load: its host is on the navigation list or on the media list. */
    fun mayLoad(url: String): Boolean {
        val u = try { Uri.parse(url) } catch (e: Exception) { return false }
        return onList(u, WikConstants.EMBED_NAV_HOSTS) || onList(u, WikConstants.EMBED_MEDIA_HOSTS)
    }

    private fun onList(u: Uri, hosts: List<String>): Boolean {
        val host = u.host.orEmpty().lowercase(Locale.ROOT)
        // A URL with no host, such as about:blank, is never on a list.
        if (host.isBlank()) return false
        // The suffix match needs the dot, so with example.com listed, video.example.com passes and
        // badexample.com does not.
        return hosts.any { host == it || host.endsWith(".$it") }
    }

    /** So a log line reads `youtube.com`, not a URL carrying an id. */
    fun hostOf(url: String): String = RoomRegistry.hostOf(url)

    /**
     * A null result means the whole string did not match, and loadEmbed uses that to choose its
     * branch.
     */
    fun youTubeId(embed: String): String? = YT_EMBED.matchEntire(embed)?.groupValues?.get(1)
    fun facebookId(embed: String): String? = FB_EMBED.matchEntire(embed)?.groupValues?.get(1)

    /**
     * Returns true only after loadUrl or loadDataWithBaseURL has been called. boxW and boxH are
     * pixels and are used only for Facebook, and muted only matters for YouTube with autoplay.
     */
    fun loadEmbed(
        web: WebView,
        embed: String,
        autoplay: Boolean,
        boxW: Int = 0,
        boxH: Int = 0,
        muted: Boolean = false,
    ): Boolean {
        if (!isEmbedUrl(embed)) return false

        val facebook = facebookId(embed)
        if (facebook != null) {
            // No gesture is needed only when autoplay was asked for. This overrides the value that
            // configure set.
            web.settings.mediaPlaybackRequiresUserGesture = !autoplay
            // The plugin is told the size of the box in dp, once the box has one.
            val dims = if (boxW > 0 && boxH > 0) {
                val d = web.resources.displayMetrics.density
                // Pixels are turned into rounded dp. At density 2.75, a 990x557 box gives
                // 990/2.75+0.5=360.5, which becomes 360, and 557/2.75+0.5≈203.05, which becomes
                // 203.
                val w = (boxW / d + 0.5f).toInt()
                val h = (boxH / d + 0.5f).toInt()
                "&width=$w&height=$h"
            } else ""
            // The href is re-encoded from the digits captured by FB_EMBED, so no other part of the
            // caller's string reaches the URL.
            web.loadUrl(
                FB_PLAYER_PREFIX + "href=" + Uri.encode("https://www.facebook.com/watch/?v=$facebook") + "&show_text=false" + dims
            )
            Log.i(TAG, "loader: facebook $facebook by url autoplay=$autoplay box=${boxW}x$boxH")
            return true
        }

        // A Facebook embed that is not the video plugin is not loaded at all.
        if (hostOf(embed).endsWith("facebook.com")) {
            // Only the text before ? is logged, which leaves query parameters out of the log.
            Log.w(TAG, "refusing a facebook embed that is not the video plugin: ${embed.substringBefore("?")}")
            return false
        }

        val youtube = youTubeId(embed)
        if (youtube == null) {
            // A YouTube embed that is not /embed/<id> is refused; anything else is loaded as it is.
            if (hostOf(embed).endsWith("youtube.com")) {
                Log.w(TAG, "refusing a youtube embed that is not /embed/<id>: ${embed.substringBefore("?")}")
                return false
            }
            // Any other host already passed isEmbedUrl at the top, so its URL is loaded unchanged.
            web.loadUrl(embed)
            Log.i(TAG, "loader: ${hostOf(embed)} by url")
            return true
        }

        web.settings.mediaPlaybackRequiresUserGesture = !autoplay
        // The player is asked for its JS API with our page origin, which must match the base URL of the page that holds it.
        val src = "https://www.youtube.com/embed/$youtube" +
                "?playsinline=1&rel=0&enablejsapi=1" +
                (if (autoplay) "&autoplay=1" else "") +
                (if (autoplay && muted) "&mute=1" else "") +
                "&origin=" + Uri.encode(YT_PAGE_ORIGIN)

        // The trailing slash on the base URL gives the generated page YT_PAGE_ORIGIN as its
        // origin. Time and duration are copied only from messages whose origin is the YouTube
        // site, and __wikState stays -1 until a state arrives. Script evaluated in this page can
        // read these globals, and hello is posted on iframe load and again after 1.5 s and 4 s.
        web.loadDataWithBaseURL(
            "$YT_PAGE_ORIGIN/",
            "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                    "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}" +
                    "iframe{position:absolute;top:0;left:0;width:100%;height:100%;border:0}</style></head>" +
                    "<body><iframe src=\"" + src + "\" " +
                    "allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen\" allowfullscreen " +
                    "referrerpolicy=\"strict-origin-when-cross-origin\"></iframe>" +
                    "<script>" +
                    // The player's messages are mirrored into window.__wikState, __wikTime, __wikDur and __wikMuted.
                    "window.__wikState=-1;" +
                    "window.addEventListener('message',function(e){try{var d=JSON.parse(e.data);" +
                    "if(e.origin==='https://www.youtube.com'&&(d.event==='infoDelivery'||d.event==='initialDelivery')&&d.info){" +
                    "if(typeof d.info.currentTime==='number'){window.__wikTime=d.info.currentTime;}" +
                    "if(typeof d.info.duration==='number'){window.__wikDur=d.info.duration;}}" +
                    "if(d.event==='infoDelivery'&&d.info&&typeof d.info.playerState==='number'){window.__wikState=d.info.playerState;}" +
                    "if(d.event==='infoDelivery'&&d.info&&typeof d.info.muted==='boolean'){window.__wikMuted=d.info.muted;}" +
                    "else if(d.event==='onStateChange'&&typeof d.info==='number'){window.__wikState=d.info;}" +
                    "}catch(_){}});var f=document.querySelector('iframe');function hello(){try{f.contentWindow.postMessage(" +
                    // Tells the player to start sending its events; repeated in case it was not ready yet.
                    "JSON.stringify({event:'listening',id:1,channel:'widget'}),'*');}catch(_){}}" +
                    "f.addEventListener('load',hello);setTimeout(hello,1500);setTimeout(hello,4000);" +
                    "</script></body></html>",
            "text/html", "utf-8", null
        )
        Log.i(TAG, "loader: youtube $youtube under $YT_PAGE_ORIGIN autoplay=$autoplay muted=$muted")
        return true
    }

    /**
     * The player's client: listed navigations load, sub-frames and subresources off the list are only logged, a tapped off-list
     * main-frame navigation is opened outside the player, and an untapped one is refused.
     */
    fun embedClient(activity: Activity, say: (String) -> Unit, onGone: () -> Unit): WebViewClient {
        // Each client has its own logged set, so a new client reports hosts again. Sub-frames and
        // subresources share that one set, so a host logged by one check is not logged again by
        // the other.
        return object : WebViewClient() {

            // Each host is reported once.
            private val logged = Collections.synchronizedSet(HashSet<String>())

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val target = url.toString()

                val scheme = url.scheme.orEmpty().lowercase(Locale.ROOT)
                // Checking the scheme first keeps a non-web navigation out of the gesture branch,
                // where it would otherwise be handed to WikLinks.openUrl. Returning true cancels
                // the load.
                if (scheme != "https" && scheme != "http") {
                    Log.w(TAG, "refusing a $scheme navigation from the player")
                    return true
                }
                // Returning false lets the WebView load the URL itself.
                if (mayNavigate(target)) return false

                // Off-list sub-frames are left to load.
                if (!request.isForMainFrame) {
                    // Navigations with no host all share the one "?" entry.
                    val host = url.host ?: "?"
                    if (logged.add(host)) Log.i(TAG, "off-list sub-frame $host -- left to load, not blocked")
                    return false
                }

                // Without a gesture, such as a redirect or a script-driven jump, the navigation is
                // cancelled instead of opened.
                if (!request.hasGesture()) {
                    Log.w(TAG, "refusing an untapped off-list navigation to ${hostOf(target)}")
                    return true
                }
                Log.i(TAG, "off-list navigation to ${hostOf(target)} -- opening it outside the player")
                // Returning true after the hand-off keeps the player on its current page.
                WikLinks.openUrl(activity, target, say)
                return true
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Nothing is blocked here; off-list hosts are only logged.
                val url = request.url
                if (!mayLoad(url.toString())) {
                    val host = url.host ?: "?"
                    if (logged.add(host)) Log.i(TAG, "off-list subresource host $host -- observed, not blocked")
                }
                // Returning null lets the WebView fetch every request normally.
                return null
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true keeps the app alive when the player's renderer dies.
                Log.w(TAG, "the player's renderer is gone (crashed=${detail.didCrash()}) -- letting it go")
                // The catch makes sure that an exception from the caller's handler still reaches
                // the return of true.
                try {
                    onGone()
                } catch (e: Exception) {
                    Log.w(TAG, "onGone: $e")
                }
                // Once its renderer is gone, this WebView cannot be used again.
                return true
            }
        }
    }

}
