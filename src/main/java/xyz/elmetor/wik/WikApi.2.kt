/*
 * Talks to each origin's server through the shared call helper and turns its JSON replies into the
 * object's value types: walls, located posts, rooms, link unfurls, bookmarks and reactions.
 * wallRound is the one concurrent path: it sends one wall read per origin to a lazily built daemon
 * pool, then collects them in order under a single 8 s deadline, so a slow origin becomes a
 * WallMiss rather than holding up the rest. identify and bookmarkWord catch failures and turn them
 * into a null or a text to show, while the other calls let any exception from call reach their
 * caller. bookmarkWord changes BookmarkStore only after the server accepted the change.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

// This file is one part of the WikApi object. It holds the wall gathering, room lookup,
// unfurl, bookmark and reaction calls, along with the miss holder they use. The other
// members of the object are declared in the other parts.
//
// Members used here but declared elsewhere:
//   fun call(context: Context, origin: String, method: String, path: String, body: JSONObject? = null, arg: String? = null): JSONObject
//   private fun parsePage(d: JSONObject, origin: String): WallPage
//   class DmThread
//   class Located
//   class Reacted
//   class UnfurlPost
//   class Unfurled
//   class WallPage
object WikApi {

    /** One origin's wall that could not be read in a round, with the reason. */
    class WallMiss(val origin: String, val error: Throwable)

    /**
     * A null object gives null. A missing "peer" object, or missing peer fields, become empty
     * strings through orEmpty, and a missing note becomes "".
     */
    private fun parseThread(o: JSONObject?): DmThread? {
        if (o == null) return null
        val peer = o.optJSONObject("peer")
        return DmThread(
            id = o.optString("id"),
            status = o.optString("status"),
            note = o.optString("note", ""),
            mine = o.optBoolean("mine", false),
            peerAccount = peer?.optString("account", "").orEmpty(),
            peerName = peer?.optString("name", "").orEmpty(),
            peerAvatar = peer?.optString("avatar", "").orEmpty(),
            room = RoomRegistry.ServerRoom.from(o.optJSONObject("room")),
            unread = o.optInt("unread", 0),
        )
    }

    /** The paging suffix every wall read shares: empty unless [before] is positive. */
    private fun pageQuery(before: Long): String = if (before > 0) "&before=$before" else ""

    /**
     * scope and rooms are placed into the query as they stand. For example, mine=false,
     * scope="all", rooms="a", before=0 gives "/wall?scope=all_but_me&rooms=a&mine=0".
     */
    fun wall(context: Context, origin: String, scope: String, rooms: String, mine: Boolean, before: Long): WallPage {
        // Not my own wall: an "all" scope is sent as "all_but_me".
        val del = if (!mine && scope == "all") "all_but_me" else scope
        // "&mine=0" is added only when the wall is not my own, so mine=true, scope="x", rooms="a",
        // before=1700 gives "/wall?scope=x&rooms=a&before=1700".
        val q = "/wall?scope=$del&rooms=$rooms" + (if (mine) "" else "&mine=0") + pageQuery(before)
        return parsePage(call(context, origin, "GET", q), origin)
    }

    /** The raw text of the family list a hub serves at GET /config/servers. */
    fun familyListText(context: Context, hub: String): String = call(context, hub, "GET", "/config/servers").toString()

    /** The raw text of an origin's GET /health answer. */
    fun healthText(context: Context, origin: String): String = call(context, origin, "GET", "/health").toString()

    /** Known origins, normalised, that hold a token and are signed in live, without repeats. */
    fun wallOrigins(context: Context): List<String> {
        val app = context.applicationContext
        // Normalising comes before the filter and distinct, so two spellings of one origin
        // collapse to a single entry, and an origin that normalises to blank is dropped before its
        // token is looked up.
        return RoomRegistry.knownOrigins(app)
            .map { RoomRegistry.normaliseUrl(it) }
            .filter { it.isNotBlank() && WikPrefs.tokenFor(app, it).isNotBlank() && isSignedLive(app, it) }
            .distinct()
    }

    /**
     * The pool is built on the first wallRound call. A cached pool starts threads as they are
     * needed and reuses idle ones, and the threads are daemons so they do not keep the process
     * alive.
     */
    private val wallPool: ExecutorService by lazy {
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "wik-wall-gather").apply { isDaemon = true }
        }
    }

    /** Reads every asked origin's wall at once. Each origin maps to its WallPage, or to a WallMiss
     *  when it failed or did not answer within the round's shared 8 s deadline. */
    fun wallRound(context: Context, asks: List<Pair<String, Long>>, scope: String, rooms: String, mine: Boolean): Map<String, Any> {
        val app = context.applicationContext
        // Every read is submitted before any result is awaited, so the reads run side by side and
        // the total wait is bounded by one deadline rather than the sum of all of them.
        val futures = asks.map { (origin, before) ->
            origin to wallPool.submit(Callable { wall(app, origin, scope, rooms, mine, before) })
        }
        // Entries keep the order of asks. If an origin is asked twice, its later result overwrites
        // the earlier one.
        val out = LinkedHashMap<String, Any>()
        val deadline = System.currentTimeMillis() + 8000L
        for ((origin, future) in futures) {
            out[origin] = try {
                // The wait is whatever time is left of the shared deadline. Once the deadline has
                // passed, each later origin still gets 1 ms, so reads that have already finished
                // are still collected instead of being counted as misses.
                future.get((deadline - System.currentTimeMillis()).coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            } catch (e: ExecutionException) {
                // The cause is unwrapped so the miss carries the exception the wall call itself
                // threw.
                WallMiss(origin, e.cause ?: e)
            } catch (e: TimeoutException) {
                // Cancelling with interruption asks the worker to stop, so a late read does not
                // keep holding a pool thread.
                future.cancel(true)
                WallMiss(origin, e)
            } catch (e: InterruptedException) {
                future.cancel(true)
                // The interrupt flag is set again so the caller can still see that it was
                // interrupted.
                Thread.currentThread().interrupt()
                WallMiss(origin, e)
            }
        }
        // Every asked origin has an entry. Each value is either a WallPage or a WallMiss, so
        // callers must check its type.
        return out
    }

    /** Asks for access by message or room id; [key] must be "msg" or "room". */
    fun askAccess(context: Context, origin: String, key: String, value: String): Boolean {
        // A bad key throws IllegalArgumentException before any request is sent.
        require(key == "msg" || key == "room") { "askAccess key $key" }
        return call(context, origin, "POST", "/locate/access", JSONObject().put(key, value)).optBoolean("sent", false)
    }

    fun locate(context: Context, origin: String, id: String): Located {
        val d = call(context, origin, "GET", "/locate/$id")
        val roomSlug = d.optString("room", "")
        val roomName = d.optString("room_name", roomSlug)
        // The room has no id. Its name falls back to the slug, and it counts as the default room
        // when the reply names no slug.
        val room = RoomRegistry.ServerRoom("", roomSlug, roomName, "", "personal", isDefault = roomSlug.isBlank())
        // The id falls back to the asked id when the reply has none, and num is 0 when it is
        // missing.
        return Located(room, d.optString("id", "").ifBlank { id }, d.optLong("num", 0L))
    }

    /** Resolves a room without an id through the origin's /health; null when the server names no room. */
    fun identify(context: Context, origin: String, room: RoomRegistry.ServerRoom): RoomRegistry.ServerRoom? {
        // A room that already has an id is returned without any request.
        if (room.id.isNotBlank()) return room
        // Lowercasing with Locale.ROOT keeps the slug the same whatever the device's locale is.
        val slug = room.slug.trim().lowercase(Locale.ROOT)
        return try {
            val d = call(context, origin, "GET",
                "/health" + if (slug.isNotBlank()) "?room=" + URLEncoder.encode(slug, "UTF-8") else "")
            val here = d.optJSONObject("room")
            val hereId = if (here != null) str(here, "id") else ""
            // With a slug, the answer is taken from "target_room". Without one, it is the server's
            // own "room".
            val found = RoomRegistry.ServerRoom.from(if (slug.isNotBlank()) d.optJSONObject("target_room") else here)
            if (found != null && found.id.isNotBlank()) {
                // Blank name and icon are filled from the asked room. For example, slug "news"
                // with target_room id "r2" and room id "r2" gives isDefault true.
                found.copy(
                    name = found.name.ifBlank { room.name },
                    icon = found.icon.ifBlank { room.icon },
                    isDefault = found.isDefault || (hereId.isNotBlank() && found.id == hereId),
                )
            } else {
                // The caller gets null and no exception, both here and on any failure below.
                Log.w("WikRooms", "identify ${RoomRegistry.hostOf(origin)} slug=${slug.ifBlank { "-" }}: the server named no room id -- nothing is created")
                null
            }
        } catch (e: Exception) {
            Log.w("WikRooms", "identify ${RoomRegistry.hostOf(origin)} slug=${slug.ifBlank { "-" }} failed: $e -- nothing is created")
            null
        }
    }

    /** The string at [key], or "" when it is missing or JSON null. */
    private fun str(o: JSONObject, key: String): String = if (o.isNull(key)) "" else o.optString(key, "")

    /**
     * The asked url is URL-encoded into the query. A blank url falls back to the asked one, and a
     * blank kind falls back to "none". The values are passed by position, so their order must
     * follow Unfurled's constructor. posted_at becomes null when it is JSON null, missing or not
     * positive.
     */
    fun unfurl(context: Context, origin: String, url: String): Unfurled {
        val d = call(context, origin, "GET", "/unfurl?url=" + URLEncoder.encode(url, "UTF-8"))
        val post = d.optJSONObject("post")
        return Unfurled(
            str(d, "url").ifBlank { url },
            str(d, "kind").ifBlank { "none" },
            str(d, "reason"),
            str(d, "site"),
            str(d, "title"),
            str(d, "description"),
            str(d, "author"),
            str(d, "name"),
            str(d, "handle"),
            str(d, "thumb"),
            str(d, "avatar"),
            str(d, "media"),
            str(d, "embed"),
            post?.let {
                // A post is built only when the reply holds a "post" object; otherwise the field
                // is null.
                UnfurlPost(str(it, "id"), it.optLong("num", 0L), str(it, "room_slug"), str(it, "mime"), str(it, "filename"))
            },
            d.optLong("fetched_at", 0L),
            if (d.isNull("posted_at")) null else d.optLong("posted_at", 0L).takeIf { it > 0L },
            str(d, "room_icon"),
            str(d, "video"),
            PeopleLooks.cardLook(d, "look", origin),
            str(d, "text"),
        )
    }

    /**
     * The id is URL-encoded into the path, the reply is ignored, and any error from call reaches
     * the caller.
     */
    fun deletePost(context: Context, origin: String, id: String) {
        call(context, origin, "DELETE", "/messages/" + URLEncoder.encode(id, "UTF-8"))
    }

    fun bookmarkSet(context: Context, origin: String, id: String, on: Boolean) {
        // Turning the bookmark on sends PUT and turning it off sends DELETE, both on the same
        // path.
        call(context, origin, if (on) "PUT" else "DELETE", "/bookmarks/$id")
    }

    /** Sets the bookmark on the server and, when that worked, locally; returns "" or the text to show. */
    fun bookmarkWord(context: Context, origin: String, id: String, on: Boolean): String {
        val app = context.applicationContext
        val word = try {
            bookmarkSet(app, origin, id, on)
            ""
        } catch (e: ApiError) {
            // A 404 means the message is gone. Any other server error is shown with its error
            // text.
            if (e.code == 404) tr(R.string.chat_link_message_gone_toast)
            else tr(R.string.chat_not_done_toast_format, WikErrors.text(e.error))
        } catch (e: Exception) {
            // Any other failure is logged and shown as the host being unreachable.
            Log.w("WikApi", "bookmark on ${RoomRegistry.hostOf(origin)} failed: $e")
            tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
        }
        // The local store changes only when the server accepted the change, so a failure leaves
        // local state as it was.
        if (word.isBlank()) BookmarkStore.set(app, origin, id, on)
        return word
    }

    fun react(context: Context, origin: String, postId: String, emoji: String, label: String): Reacted {
        // The postId goes into the path without encoding. The "reactions_full" error is turned
        // into a flag, and the whole raw reply is kept as text.
        val d = call(context, origin, "POST", "/wall/react/$postId", JSONObject().put("emoji", emoji).put("label", label))
        return Reacted(
            PostWire.reactionsOf(d.optJSONObject("reactions")),
            d.optString("error", "") == "reactions_full",
            PostWire.reactionsOf(d.optJSONObject("reaction_accounts")),
            PostWire.reactionFacesOf(d.optJSONObject("reaction_faces"), origin),
            d.toString(),
        )
    }

    /**
     * Returns "" when the reply has no "wallet".
     */
    fun myAccount(context: Context, origin: String): String =
        call(context, origin, "GET", "/me").optString("wallet", "")
}
