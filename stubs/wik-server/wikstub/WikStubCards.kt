/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the video cards /unfurl
 * gives for YouTube and Facebook links, read from the link itself with no fetch. A YouTube link
 * (watch?v=, youtu.be/, shorts/, embed/) gives kind "youtube" with the player's /embed/<id> page;
 * a Facebook video link (watch?v=, /videos/<id>) gives kind "facebook" with the video plugin's
 * page for that id, the embed forms LinkCards and WikWebView play.
 */
package wikstub

import java.net.URLEncoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/** The video cards WikStub's /unfurl answers before it fetches a page. */
internal object WikStubCards {

    /** A YouTube video id. */
    private val YT_ID = Regex("^[A-Za-z0-9_-]{11}$")

    /** A Facebook video id. */
    private val FB_ID = Regex("^[0-9]{1,20}$")

    /** The card of [link] when it names a YouTube or Facebook video, else null. */
    fun video(link: String, now: Long): JSONObject? {
        val u = link.toHttpUrlOrNull() ?: return null
        val host = u.host.removePrefix("www.").removePrefix("m.")
        val seg = u.pathSegments.filter { it.isNotEmpty() }
        val yt = when {
            host == "youtu.be" -> seg.firstOrNull()
            host != "youtube.com" -> null
            seg.firstOrNull() == "watch" -> u.queryParameter("v")
            seg.size == 2 && (seg[0] == "shorts" || seg[0] == "embed") -> seg[1]
            else -> null
        }?.takeIf { YT_ID.matches(it) }
        if (yt != null) return card(link, "youtube", "YouTube", "https://www.youtube.com/embed/$yt", now)
        if (host != "facebook.com") return null
        val fb = (if (seg.firstOrNull() == "watch") u.queryParameter("v")
            else seg.getOrNull(seg.indexOf("videos") + 1).takeIf { "videos" in seg })
            ?.takeIf { FB_ID.matches(it) } ?: return null
        val href = URLEncoder.encode("https://www.facebook.com/watch/?v=$fb", "UTF-8")
        return card(link, "facebook", "Facebook", "https://www.facebook.com/plugins/video.php?href=$href&show_text=false", now)
    }

    private fun card(link: String, kind: String, site: String, embed: String, now: Long): JSONObject =
        JSONObject().put("url", link).put("kind", kind).put("site", site).put("embed", embed).put("fetched_at", now)
}
