/*
 * Checks a typed server address by fetching /health, then turns the answer into a room entry to
 * add. The final URL after redirects must be on the typed host and allow cleartext, or the address
 * is refused. The origin is held in a Ref so that the landed origin is written back for the
 * caller. The network step fills room or noWikMsg, and a Main-thread step then checks for
 * duplicates, claims a KeptServers slot, stores the room and shows a toast.
 */
package xyz.elmetor.wik

import android.util.Log

import kotlin.jvm.internal.Ref
import kotlin.text.isBlank

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

internal suspend fun CrossroadsActivity.probeAndAdd(
  origin: Ref.ObjectRef<String>,
  slug: String,
  typed: String,
) {
  // If neither room nor noWikMsg is set by the end, the generic "could not add" toast is shown.
  var room: RoomEntry? = null
  var noWikMsg: String? = null
  try {
    val healthUrl = origin.element + "/health" + if (slug.isBlank()) "" else "?room=$slug"
    val health = Request.Builder().url(healthUrl).build()
    // A blocking call; any exception it or the parsing below throws ends in the catch.
    mHttp.newCall(health).execute().use { hr ->
      val text = hr.body?.string().orEmpty()
      // The landed origin (after redirects) must be on the typed host, and cleartext
      // must be allowed there.
      val landed = landedOrigin(hr.request.url)
      // A typed address with a blank host can never match, so it is always refused.
      val landedOk = landed != null && hostOfOrigin(typed).isNotBlank() &&
        hostOfOrigin(landed).equals(hostOfOrigin(typed), ignoreCase = true)
      // These checks come before the status code, so a refused host gets the same message whatever
      // it returned.
      if (landed == null || !landedOk || !RoomRegistry.cleartextAllowed(landed)) {
        // A server that answers from another host is not this server, whatever it claims.
        Log.w("WikRooms", "typed address refused: answered from ${landed?.let { RoomRegistry.hostOf(it) } ?: "?"} for typed host ${RoomRegistry.hostOf(typed)}")
        noWikMsg = tr(R.string.home_that_address_did_not_answer_like_label)
      } else if (hr.isSuccessful) {
        // Follow a redirect: the landed origin is the server's.
        origin.element = landed
        // A body that is not JSON leaves h null, and it is then handled like the no-slug case.
        val h = try { JSONObject(text) } catch (_: Exception) { null }
        h?.optJSONObject("room")
        // The server names the room a slug lands in (target_room).
        if (h == null || slug.isBlank()) {
          room = RoomRegistry.entryFromHealth(origin.element, h, text)
          if (room == null) noWikMsg = tr(R.string.home_that_address_did_not_answer_like_label)
        } else {
          // With a slug, only the server's target_room is used; a null result means the room is
          // refused.
          val serverRoom = RoomRegistry.ServerRoom.from(h.optJSONObject("target_room"))
          if (serverRoom != null) {
            room = RoomRegistry.entryForServerRoom(applicationContext, origin.element, serverRoom)
          } else {
            // No such room on the server: refuse, never a silently wrong room.
            noWikMsg = WikRoomLinks.trHandle(R.string.home_no_room_on_format, slug, RoomRegistry.hostOf(origin.element))
          }
        }
      } else { noWikMsg = tr(R.string.home_no_wik_server_there_http_format, hr.code) }
    }
  } catch (e: Exception) {
    // The message uses origin.element, which may already hold the landed origin.
    noWikMsg = HubOnly.unreachableText(e, origin.element)
  }
  withContext(Dispatchers.Main) {
    val found = room
    val existing = found?.let { r ->
      // Match by canonical origin (the field is written in canonical origins).
      if (origin.element != typed) RoomRegistry.findByUrl(applicationContext, origin.element + if (slug.isBlank()) "" else "/$slug") else null
    }
    // A typed server is a KeptServers entry like any other. Only when a server room
    // resolved here: a dead address must not burn a slot for the rest of the session.
    val slotTook = found?.takeIf { it.serverRoomId.isNotBlank() }?.let { KeptServers.add(applicationContext, origin.element, "typed") }
    when {
      // slotTook is null unless a room resolved with a server room id. A full slot list wins over
      // every other outcome.
      slotTook == KeptServers.Add.FULL -> toast(KeptServers.fullText())
      existing != null -> toast(tr(R.string.home_already_in_your_rooms_toast_format, RoomRegistry.displayName(existing)))
      // Only a new room is stored; the room list and server list are then redrawn before the
      // toast.
      found != null -> { RoomRegistry.upsert(applicationContext, found); OfferedServers.noteIfConfirmed(applicationContext, origin.element, AccountScope.currentAccount(applicationContext), found); renderRooms(); refreshServers(); toast(tr(R.string.home_added_toast_format, RoomRegistry.displayName(found))) }
      else -> toast(noWikMsg ?: tr(R.string.home_could_not_add_that_server_toast))
    }
  }
}
