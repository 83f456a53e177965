/*
 * Holds the process-wide WebRTC setup used by calls. initOnce runs the factory initialisation a
 * single time. iceServers asks the server for TURN entries and turns each usable entry into an ICE
 * server. When none is usable, it falls back to one public STUN server. The returned Ice carries
 * both the list and how the fetch went.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import org.json.JSONArray

/**
 * The RTC plumbing shared by the call code: one PeerConnectionFactory init and
 * one TURN-then-STUN ICE server fetch.
 */
object RtcShared {
  private var initialized = false
  fun initOnce(app: Context) {
    if (!initialized) {
      PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
      initialized = true
    }
  }

  /** How the TURN fetch ended, as reported in [Ice.turn]. */
  const val TURN_OK = "ok"
  const val TURN_503 = "503"
  const val TURN_ERROR = "error"

  /** Fetches the TURN servers from [at]; when none come back, falls back to a
   * public STUN server. [tag] is the log tag. */
  fun iceServers(ctx: Context, at: String, tag: String): Ice {
    var turn = TURN_ERROR
    val servers = ArrayList<PeerConnection.IceServer>()
    val why = try {
      val answer = WikApi.call(ctx, at, "GET", "/calls/turn")
      val arr = answer.optJSONArray("ice_servers") ?: JSONArray()
      for (i in 0 until arr.length()) {
        val server = arr.optJSONObject(i) ?: continue
        val urls = ArrayList<String>()
        // "urls" may be an array or a single string; blank URLs are dropped, and an entry left
        // with none is skipped.
        when (val u = server.opt("urls")) {
          is JSONArray -> for (j in 0 until u.length()) {
            val url = u.optString(j, "")
            if (url.isNotBlank()) urls.add(url)
          }
          is String -> if (u.isNotBlank()) urls.add(u)
        }
        if (urls.isNotEmpty()) {
          servers.add(CallMedia.iceServer(urls,
            server.optString("username", ""), server.optString("credential", "")))
        }
      }
      Log.i(tag, "turn servers=${servers.size} stun_ok=${answer.opt("stun_ok")}")
      turn = TURN_OK
      ""
    } catch (e: CancellationException) {
      // Cancellation is rethrown so that a cancelled caller is not treated as a failed fetch and
      // silently handed STUN.
      throw e
    } catch (e: ApiError) {
      Log.w(tag, "turn ${e.code} ${e.error} -> STUN only (stun:stun.l.google.com:19302)")
      if (e.code == 503) turn = TURN_503
      "${e.code} ${e.error}"
    } catch (e: Exception) {
      Log.w(tag, "turn unreachable ${e.javaClass.simpleName} -> STUN only (stun:stun.l.google.com:19302)")
      "unreachable ${e.javaClass.simpleName}"
    }
    // Counted before the fallback: for example, two entries of which one has only blank URLs give
    // 1, and 0 means the STUN server was added. A successful answer with no entries still reports
    // TURN_OK.
    val turnServers = servers.size
    if (servers.isEmpty()) {
      servers.add(CallMedia.iceServer(listOf("stun:stun.l.google.com:19302"), "", ""))
    }
    return Ice(servers, turn, turnServers, why)
  }

  class Ice(
    val servers: List<PeerConnection.IceServer>,
    val turn: String,
    val turnServers: Int,
    val why: String
  )
}
