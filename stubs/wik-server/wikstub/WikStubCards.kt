/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the video cards /unfurl
 * gives for YouTube and Facebook links, read from the link itself with no fetch. A YouTube link
 * (watch?v=, youtu.be/, shorts/, embed/) gives kind "youtube" with the player's /embed/<id> page;
 * a Facebook video link (watch?v=, /videos/<id>) gives kind "facebook" with the video plugin's
 * page for that id, the embed forms LinkCards and WikWebView play. An X post link
 * (x.com or twitter.com /<handle>/status/<id>) gives kind "x" for a post WikStub holds as the X host
 * would (XPost: its author, words, film and poster), the film played from the stand-in itself. X
 * can't be had here: a status asked for the first time becomes a post by the link's handle with a
 * film the stand-in makes (thirty seconds of blank H.263 frames muxed by media3) and a plain poster.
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

    /** An X post: its author's [name] and [handle], its [text], when it was posted, and the ids of its [film] and [poster] among WikStub's files. */
    class XPost(val name: String, val handle: String, val text: String, val film: String, val poster: String, val at: Long)

    /** An X status id. */
    private val X_ID = Regex("^[0-9]{1,20}$")

    /** The status id of an X post link, else null. */
    fun xStatus(link: String): String? {
        val u = link.toHttpUrlOrNull() ?: return null
        val host = u.host.removePrefix("www.").removePrefix("mobile.")
        if (host != "x.com" && host != "twitter.com") return null
        val seg = u.pathSegments
        return seg.getOrNull(2)?.takeIf { seg[1] == "status" && X_ID.matches(it) }
    }

    /** The post X status [id] of [handle] stands for here, its film and poster put among [files]. */
    fun xPost(id: String, handle: String, files: MutableMap<String, Pair<String, ByteArray>>, now: Long): XPost {
        val film = java.io.File.createTempFile("x-film", ".mp4").apply { deleteOnExit() }
        val m = androidx.media3.muxer.Mp4Muxer.Builder(java.io.FileOutputStream(film)).build()
        val t = m.addTrack(androidx.media3.common.Format.Builder().setSampleMimeType(androidx.media3.common.MimeTypes.VIDEO_H263)
            .setWidth(176).setHeight(144).build())
        for (i in 0..30) m.writeSampleData(t, java.nio.ByteBuffer.wrap(ByteArray(64) { i.toByte() }),
            androidx.media3.muxer.BufferInfo(i * 1_000_000L, 64, androidx.media3.common.C.BUFFER_FLAG_KEY_FRAME))
        m.close()
        val poster = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(176, 144, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }
        files["x-$id-film"] = "video/mp4" to film.readBytes().also { film.delete() }
        files["x-$id-poster"] = "image/png" to poster.toByteArray()
        return XPost(handle, handle, "", "x-$id-film", "x-$id-poster", now)
    }

    /** The card of X post [p] at [link]: a film played from [origin], the stand-in's own address, and a poster read from it. */
    fun x(link: String, p: XPost, origin: String, now: Long): JSONObject =
        JSONObject().put("url", link).put("kind", "x").put("site", "X").put("name", p.name).put("handle", "@" + p.handle)
            .put("text", p.text).put("media", "video").put("video", "$origin/files/download/${p.film}")
            .put("thumb", "/files/download/${p.poster}").put("posted_at", p.at).put("fetched_at", now)

    private fun card(link: String, kind: String, site: String, embed: String, now: Long): JSONObject =
        JSONObject().put("url", link).put("kind", kind).put("site", site).put("embed", embed).put("fetched_at", now)
}
