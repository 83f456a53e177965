/*
 * Wraps HTTP calls to a host's wall, bookmark, people, review, room and direct-message endpoints.
 * Each call goes through call with a method and path, and fields are read from the JSON reply with
 * a fallback default for each. Only bookmarks works across hosts: it polls every known origin that
 * has a token, merges the posts into one list sorted by bookmark time, and counts how many hosts
 * were polled and how many answered 404. Profiles, threads and wall pages are built by parseThread
 * and parsePage, and paging cursors come from pageQuery. Errors from call reach the caller
 * everywhere except bookmarks, which skips a host that fails.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Calls to a host's wall, bookmark, people, review, room and direct-message
 * endpoints.
 */
object WikApi {

    /** Every bookmarked post, across all servers the caller holds a token for,
     *  newest-bookmarked first.
     *
     *  One fetch per server. A post whose payload carries no usable room gets
     *  it resolved through [identify], once per distinct room id; the post is
     *  kept either way. */
    fun bookmarks(context: Context): BookmarkGather {
        // The application context is used for every registry, prefs and call lookup below.
        val app = context.applicationContext
        // Origins are normalised before the token check and distinct(), so origins that normalise
        // to the same string are fetched once, and an origin with no stored token is never polled.
        val origins = RoomRegistry.knownOrigins(app)
            .map(RoomRegistry::normaliseUrl)
            .filter { it.isNotBlank() && WikPrefs.tokenFor(app, it).isNotBlank() }
            .distinct()
        // Tagged with when they were bookmarked, for the newest-first sort.
        val collected = ArrayList<Pair<Long, WallItem>>()
        // Only an origin that answered gets a key in held, even when it holds no bookmarks, so a
        // missing key means that host's fetch failed.
        val held = HashMap<String, HashSet<String>>()
        var gone = 0
        // Every attempted origin counts toward polled, but only 404 answers count toward gone. For
        // example, with three origins where one returns 404 and one times out, polled is 3, gone
        // is 1 and held has one key.
        var polled = 0
        for (origin in origins) {
            polled++
            val resp = try {
                call(app, origin, "GET", "/bookmarks")
            } catch (e: ApiError) {
                // Any other ApiError code, or any other exception, skips the origin without
                // counting it.
                if (e.code == 404) gone++
                continue
            } catch (_: Exception) {
                continue
            }
            // A reply without a bookmarks array reads as empty, so the origin still gets an empty
            // set in held.
            val arr = resp.optJSONArray("bookmarks") ?: JSONArray()
            val postIds = HashSet<String>(arr.length())
            val rooms = HashMap<String, RoomRegistry.ServerRoom>()
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val postId = b.optString("post_id", "")
                // Blank post ids are neither kept nor tiled. A repeated id collapses in the set
                // but still yields its own tile.
                if (postId.isBlank()) continue
                postIds += postId
                val roomId = b.optString("room", "")
                val fileName = b.optString("file_name", "")
                // The room name falls back to the room id when the host sends none.
                val roomName = b.optString("room_name", roomId)
                val post = b.optJSONObject("post")
                // Prefer the room carried by the post; otherwise resolve the
                // bookmark's own room, once per room id.
                val room = post
                    ?.let { p -> RoomRegistry.ServerRoom.from(p.optJSONObject("room")) }
                    ?.takeIf { sr -> sr.id.isNotBlank() }
                    ?: rooms.getOrPut(roomId) {
                        // The rooms map is per origin, so each room id is passed to identify at
                        // most once per host. The placeholder has a blank id and origin, and it is
                        // private only when the room id is blank.
                        identify(
                            app, origin,
                            RoomRegistry.ServerRoom(
                                id = "", roomId = roomId, name = roomName, origin = "",
                                visibility = "personal", isPrivate = roomId.isBlank(),
                            ),
                        )
                    }
                // A missing bookmarked_at reads as 0, so that bookmark sorts after any with a
                // positive timestamp.
                val bookmarkedAt = b.optLong("bookmarked_at", 0L)
                val hasFile = fileName.isNotBlank()
                // A bookmark payload carries at most a file name, so the size is 0 and the count
                // is 1 or 0.
                val tile = WallItem(
                    postId = postId,
                    text = PostWire.str(b, "text"),
                    hasFile = hasFile,
                    fileName = fileName,
                    fileSize = 0L,
                    fileCount = if (hasFile) 1 else 0,
                    createdAt = b.optLong("created_at", 0L),
                    senderLook = PeopleLooks.learnFrom(b, "sender_account", "sender_look", origin),
                    senderName = PostWire.str(b, "sender_name"),
                    senderAvatar = PostWire.str(b, "sender_avatar"),
                    room = room,
                    num = b.optLong("num", 0L),
                    originRoomHex = origin,
                    post = post?.let { postOf(it, origin) },
                    wallReact = post?.optBoolean("wall_react", false) == true,
                    colorAccount = PostWire.str(b, "color_account"),
                )
                collected += bookmarkedAt to tile
            }
            held[origin] = postIds
        }
        // The sort is stable, so bookmarks with equal timestamps keep fetch order: origin order
        // first, then array order.
        collected.sortByDescending { it.first }
        // All bookmarks go into a single page built with the fixed values 0L and false.
        return BookmarkGather(
            page = WallPage(collected.map { it.second }, 0L, false),
            polled = polled, gone = gone, held = held,
        )
    }

    /**
     * A user's page: the public profile plus one page of its posts, older
     * than [before].
     */
    fun userPage(context: Context, origin: String, account: String, before: Long): Pair<Profile, WallPage> {
        // Asks for 30 posts, with pageQuery adding the cursor for before.
        val resp = call(context, origin, "GET", "/wall/user/$account?limit=30" + pageQuery(before))
        // The profile's account is the learned look, or the requested account when that comes back
        // blank.
        val look = PeopleColors.learnFrom(resp, "account", "color").ifBlank { account }
        // An absent friend field is passed to WikFriends.stateOf as none.
        val state = resp.optString("friend", "none")
        val dm = resp.optJSONObject("dm")
        // The thread's peer is named after the account asked for.
        if (dm != null) dm.put("peer", JSONObject().put("account", account))
        val profile = Profile(
            account = look,
            name = resp.optString("name", ""),
            avatar = resp.optString("avatar", ""),
            bio = resp.optString("bio", ""),
            me = resp.optBoolean("me", false),
            following = resp.optBoolean("following", false),
            followsMe = resp.optBoolean("follows_me", false),
            blocked = resp.optBoolean("blocked", false),
            followers = resp.optInt("followers", 0),
            following_count = resp.optInt("following_count", 0),
            dm = parseThread(dm),
            friend = WikFriends.stateOf(state),
        )
        // The profile and the page are both read from the same single response.
        return profile to parsePage(resp, origin)
    }

    /**
     * The caller's following and followers. A missing following list reads as
     * empty; a missing followers list stays `null`.
     */
    fun graph(context: Context, origin: String): Graph {
        val resp = call(context, origin, "GET", "/wall/following")
        // Both lists come from one request to the following endpoint.
        return Graph(accounts(resp.optJSONArray("following")) ?: emptyList(), accounts(resp.optJSONArray("followers")))
    }

    /**
     * A null array gives null. Otherwise the list has exactly one entry per index, with an empty
     * string as the fallback, so blank accounts are kept here.
     */
    fun accounts(arr: JSONArray?): List<String>? {
        if (arr == null) return null
        return List(arr.length()) { arr.optString(it, "") }
    }

    /**
     * One list of [account]'s people (`GET /wall/user/<account>/<which>`).
     * Entries without an account are dropped; [People.total] is the server's
     * count, or the list's size when it sends none.
     */
    fun people(context: Context, origin: String, account: String, which: String): People {
        val resp = call(context, origin, "GET", "/wall/user/$account/$which")
        val arr = resp.optJSONArray("people") ?: JSONArray()
        // Entries that are not objects are dropped before mapping, and entries whose learned
        // account is blank are dropped after it.
        val people = List(arr.length()) { arr.optJSONObject(it) }
            .filterNotNull()
            .map { p ->
                Person(
                    account = PeopleColors.learnFrom(p, "account", "color"),
                    name = p.optString("name", ""),
                    avatar = p.optString("avatar", ""),
                    me = p.optBoolean("me", false),
                    following = p.optBoolean("following", false),
                    followsMe = p.optBoolean("follows_me", false),
                )
            }.filter { it.account.isNotBlank() }
        // The more flag defaults to false when the host omits it.
        return People(people, resp.optInt("total", people.size), resp.optBoolean("more", false))
    }

    /** Follow ([on] = true) or unfollow ([on] = false) [account]. */
    fun setFollow(context: Context, origin: String, account: String, on: Boolean) {
        // One path serves both actions; only the HTTP method differs.
        call(context, origin, if (on) "POST" else "DELETE", "/wall/follow/$account")
    }

    /** Block ([on] = true) or unblock ([on] = false) [account]. */
    fun setBlock(context: Context, origin: String, account: String, on: Boolean) {
        call(context, origin, if (on) "POST" else "DELETE", "/wall/block/$account")
        // Only a block makes the local store forget this sender.
        if (on) RoomStore.forgetSenderOf(context, origin, account)
    }

    /**
     * Block [account] and report it in one call. Returns whether the host
     * says the report was stored.
     */
    fun reportUser(
        context: Context,
        origin: String,
        account: String,
        text: String,
        roomId: String? = null,
    ): Boolean {
        // room_id is added only when roomId is non-null, so an empty string is still sent.
        val report = JSONObject().put("text", text)
        if (roomId != null) report.put("room_id", roomId)
        // The same block path as setBlock, but with a report body, so the block and the report
        // happen in one request.
        val resp = call(
            context, origin, "POST",
            "/wall/block/$account",
            JSONObject().put("report", report),
        )
        // This runs whenever call returns, whatever the reported flag says. If call throws, the
        // local store is left untouched.
        RoomStore.forgetSenderOf(context, origin, account)
        // The block is done either way; only the report may be missing.
        val kept = resp.optBoolean("reported", false)
        if (!kept) Log.w("WikApps", "block + report: blocked, the report was NOT stored (reported=${resp.opt("reported")})")
        else Log.i("WikApps", "block + report: stored")
        return kept
    }

    /** What [reportMessage] got back: the report's id, and whether the host
     *  flagged it as a duplicate. */
    class MsgReport(val reportId: String, val duplicate: Boolean)

    /** Report a message (`POST /review/report`). A reply without a valid
     *  report id fails with `bad_shape`. */
    fun reportMessage(
        context: Context,
        origin: String,
        messageId: String,
        reason: String,
    ): MsgReport {
        val j = call(
            context, origin, "POST",
            "/review/report",
            JSONObject().put("message_id", messageId).put("reason", reason),
        )
        /**
         * A report_id that is not a string, such as a number, becomes empty and fails the check
         * below.
         */
        val id = j.opt("report_id") as? String ?: ""
        /**
         * The host's reply was accepted, so the error carries code 200; callers must not treat the
         * code alone as an HTTP failure.
         */
        if (!WikReview.isReportId(id)) throw ApiError(200, "bad_shape")
        /**
         * Only a JSON boolean true counts as a duplicate; the string "true" reads as false.
         */
        return MsgReport(reportId = id, duplicate = j.opt("duplicate") == true)
    }

    // ── the review queue ────────────────────────────────────────────

    /** `GET /review/caps`. */
    fun reviewCaps(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/review/caps")

    /** One page of reports with the given [status]. */
    fun reviewList(context: Context, origin: String, status: String, before: Long): JSONObject =
        call(context, origin, "GET",
            "/review/reports?status=${Uri.encode(status)}${pageQuery(before)}")

    /**
     * Declared for the put call that builds the body; the return type is whatever call returns.
     */
    @Throws(JSONException::class)
    fun reviewOpen(context: Context, origin: String, id: String, messageId: String) =
        call(context, origin, "POST", reviewPath(id, "/open"),
            JSONObject().put("message_id", messageId))

    /** Close a report with an [outcome]. */
    fun reviewClose(
        context: Context, origin: String, id: String, messageId: String, outcome: String,
    ): JSONObject = call(context, origin, "POST", reviewPath(id, "/close"),
        JSONObject().put("message_id", messageId).put("outcome", outcome))

    /** `POST /review/reports/<id>/hold`. */
    fun reviewHold(context: Context, origin: String, id: String, messageId: String) =
        call(context, origin, "POST", reviewPath(id, "/hold"),
            JSONObject().put("message_id", messageId))

    /** `GET /review/verify`. */
    fun reviewVerify(context: Context, origin: String): JSONObject =
        call(context, origin, "GET", "/review/verify")

    /**
     * Builds the path for a review action on one report; every verb passed in starts with a slash.
     */
    private fun reviewPath(id: String, verb: String): String {
        // The id is encoded before it goes into the path.
        val enc = Uri.encode(id)
        return "/review/reports/$enc$verb"
    }

    /**
     * Returns the bio the host echoes back, or an empty string when the reply has none.
     */
    @Throws(JSONException::class)
    fun setBio(context: Context, origin: String, bio: String): String =
        call(context, origin, "POST", "/wall/bio", JSONObject().put("bio", bio))
            .optString("bio", "")

    /** The rooms `GET /rooms` lists on one host; entries that don't parse are
     *  skipped. */
    fun myRooms(context: Context, origin: String): List<RoomRegistry.ServerRoom> {
        val j = call(context, origin, "GET", "/rooms")
        val arr = j.optJSONArray("rooms") ?: JSONArray()
        val out = ArrayList<RoomRegistry.ServerRoom>()
        for (i in 0 until arr.length()) {
            // An index that holds no object, or one that ServerRoom.from rejects, is skipped
            // without error.
            RoomRegistry.ServerRoom.from(arr.optJSONObject(i))?.let { out += it }
        }
        return out
    }

    /** Mark a room read on the host; returns the unread count it answers. */
    fun markRoomRead(context: Context, origin: String, roomKey: String): Int {
        // The room key is URI-encoded, so characters like a slash stay within one segment.
        val j = call(
            context,
            origin,
            "POST",
            "/rooms/${Uri.encode(roomKey)}/read",
        )
        // A reply without an unread field reads as 0.
        return j.optInt("unread", 0)
    }

    // ── direct messages ─────────────────────────────────────────────

    fun dmList(context: Context, origin: String): List<DmThread> {
        // Threads that parseThread rejects are dropped. Each kept thread's peer avatar and account
        // are passed to AvatarRepair.note before the list is returned.
        val j = call(context, origin, "GET", "/dm")
        val arr = j.optJSONArray("threads") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            parseThread(arr.optJSONObject(i))?.also {
                AvatarRepair.note(context, origin, it.peerAvatar, it.peerAccount)
            }
        }
    }

    /**
     * Returns null when the reply has no thread object or parseThread rejects it.
     */
    fun dmRequest(context: Context, origin: String, account: String, note: String): DmThread? {
        val j = call(
            context, origin, "POST",
            "/dm/request/$account", JSONObject().put("note", note),
        )
        return parseThread(j.optJSONObject("thread"))
    }

    /**
     * The verb becomes the last path segment after the thread id, and the reply's thread is parsed
     * as in dmRequest.
     */
    fun dmAnswer(context: Context, origin: String, threadId: String, verb: String): DmThread? {
        val j = call(context, origin, "POST", "/dm/$threadId/$verb")
        return parseThread(j.optJSONObject("thread"))
    }
}
