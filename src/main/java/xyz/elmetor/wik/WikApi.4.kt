/*
 * Wraps a host's REST routes for contacts, friend verbs, room score, capabilities, avatar and
 * picture uploads, and identity publishing. Most routes go through `call` and hand back its parsed
 * JSONObject. The picture uploads build their own multipart OkHttp request and register it with
 * AccountScope while it runs. For identity, publishIdentity starts publishIdentityNow in a
 * background scope. For each host holding a server token, that function takes the host's Mutex,
 * asks DisplayPrefs what is owed, renames the keys through identityField, posts them through
 * setIdentity and records them as stored. identityLocked uses the same per-origin mutexes, so
 * other identity writers never overlap with publishing.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object WikApi {
    /**
     * GET /friends/contacts: one Contact per row. `friend` arrives as a string on the wire
     * and becomes a friend state here. Every avatar id is handed to AvatarRepair as it is read.
     */
    fun contacts(context: Context, origin: String): List<Contact> {
        // A reply without a `contacts` array is reported as ApiError(404, "not_found").
        val arr = call(context, origin, "GET", "/friends/contacts").optJSONArray("contacts")
            ?: throw ApiError(404, "not_found")
        // Sized to the row count, but rows that are not objects or that have no account are
        // skipped, so the list can be shorter.
        val out = ArrayList<Contact>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val peer = o.optJSONObject("peer") ?: JSONObject()
            val account = PeopleColors.learnFrom(peer, "account", "color")
            // A peer reported with NO account identity is malformed -- drop it rather than let "" linger.
            if (account.isBlank()) { Log.w("WikFriends", "a contact without an account dropped"); continue }
            val name = peer.optString("name", "")
            val avatar = peer.optString("avatar", "")
            // Every kept row is noted, including rows whose avatar is the "" default.
            AvatarRepair.note(context, origin, avatar, account)
            // A DM thread without its own peer object gets one built from this contact.
            val dmPeer = o.optJSONObject("dm")?.also {
                // This mutates the `dm` object inside the parsed reply before parseThread reads
                // it, and an existing peer is left untouched; with no `dm` at all, parseThread
                // receives null.
                if (it.optJSONObject("peer") == null) it.put("peer", JSONObject().put("account", account).put("name", name).put("avatar", avatar))
            }
            // Missing fields default to friend state "none", last_at 0 and unread 0.
            out += Contact(account, name, avatar, WikFriends.stateOf(o.optString("friend", "none")), parseThread(dmPeer),
                o.optLong("last_at", 0L), o.optInt("unread", 0))
        }
        return out
    }

    /** Applies a friend verb ("request", "accept", "decline" or "remove") to [account];
     *  any other verb is an IllegalArgumentException. */
    fun friend(context: Context, origin: String, verb: String, account: String) {
        // request, accept and decline are POSTs on their own paths, remove is a DELETE, and every
        // reply is discarded.
        when (verb) {
            "request" -> call(context, origin, "POST", "/friends/request/$account")
            "accept" -> call(context, origin, "POST", "/friends/accept/$account")
            "decline" -> call(context, origin, "POST", "/friends/decline/$account")
            "remove" -> call(context, origin, "DELETE", "/friends/$account")
            else -> throw IllegalArgumentException("WikApi.friend: unknown verb $verb")
        }
    }

    /** This user's score in one room (GET /score/rooms/:id). */
    fun roomScore(context: Context, origin: String, roomId: String): JSONObject =
        call(context, origin, "GET", "/score/rooms/$roomId")

    /** Upload a picture (multipart field `file`, type image/png) to `path` under the origin --
     *  used for room icons, folder icons and the avatar. The reply is read up to 8 MB and
     *  parsed as JSON (an unparsable body becomes an empty object).
     *  Throws ApiError on non-2xx. */
    fun uploadPicture(context: Context, origin: String, path: String, png: ByteArray): JSONObject {
        // With no token, or a blank one, the request goes out without the Authorization header and
        // without the build header.
        val token = WikPrefs.tokenFor(context.applicationContext, origin)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "picture.png", png.toRequestBody("image/png".toMediaType())).build()
        val b = Request.Builder().url(origin + path).post(body)
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        if (!token.isNullOrBlank()) b.header("X-Wik-Build", "183")
        // The call object is created first so that its cancel can be handed to AccountScope before
        // it executes.
        val call = getJsonHttp().newCall(b.build())
        // The call is registered as in flight for this origin, with a way to cancel it, until it has executed.
        val token2 = AccountScope.inFlight(origin) { call.cancel() }
        // The finally block runs landed even when execute throws, so the in-flight registration
        // never outlives the call.
        val response = try { call.execute() } finally { AccountScope.landed(token2) }
        return response.use { resp ->
            val text = cappedText(resp, 8L shl 20, path)
            // The body is parsed before the status check so that an error reply can supply its
            // `error` text.
            val data = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // For example, a 413 with an empty body becomes ApiError(413, "http_413").
            if (!resp.isSuccessful) throw ApiError(resp.code, data.optString("error", "http_${resp.code}"))
            // use closes the response on both the success path and the throwing path.
            data
        }
    }

    /** Upload a picture as a room's icon (the shared uploadPicture path). */
    fun uploadRoomIcon(context: Context, origin: String, roomKey: String, png: ByteArray): JSONObject =
        uploadPicture(context, origin, "/rooms/$roomKey/icon", png)

    /**
     * Upload a picture for a folder (POST /rooms/:id/folders/:fid/icon) -- the same multipart
     * field `file` and the same ApiError-on-non-2xx as the room route; both ids are Uri-encoded.
     */
    fun uploadFolderIcon(context: Context, origin: String, roomKey: String, folderId: String, png: ByteArray): JSONObject =
        uploadPicture(context, origin, "/rooms/${Uri.encode(roomKey)}/folders/${Uri.encode(folderId)}/icon", png)

    /** The signed-in caller's capability levels (the `caps` object of GET /me), or null when
     *  the reply has none. */
    fun myCaps(context: Context, origin: String): JSONObject? =
        call(context, origin, "GET", "/me").optJSONObject("caps")

    /** Upload an avatar image for ME on THIS host (POST /me/avatar) -- field `file`.
     *  Returns the `avatar` value of the reply, or "" when it has none. */
    fun uploadAvatar(context: Context, origin: String, png: ByteArray): String =
        uploadPicture(context, origin, "/me/avatar", png).optString("avatar", "")

    /** Drop ME's avatar on THIS host (DELETE /me/avatar). */
    fun removeAvatar(context: Context, origin: String) {
        call(context, origin, "DELETE", "/me/avatar")
    }

    // --- Identity on the host ---
    /**
     * Maps a local identity key to the field name the host expects: display_name becomes
     * "name", post_color becomes "color", the decor and font keys and the post look keys
     * keep their own names. Any other key is an IllegalArgumentException.
     */
    internal fun identityField(key: String): String = when (key) {
        "display_name" -> "name"
        "post_color" -> "color"
        "decor_header", "decor_body",
        "font_family", "decor_frame", "decor_ring",
        "decor_ink" -> key
        in DisplayPrefs.POST_LOOK_KEYS -> key
        else -> throw IllegalArgumentException(key)
    }

    /**
     * SupervisorJob keeps one failed publish from cancelling the scope and later launches; the IO
     * dispatcher suits the blocking network calls.
     */
    private val identityScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Entries are only ever added, one Mutex per normalised origin, and none is removed.
     */
    private val identityLocks = ConcurrentHashMap<String, Mutex>()
    /** One lock per normalised origin, so identity writes to the same host never overlap. */
    private fun identityLock(origin: String): Mutex =
        identityLocks.getOrPut(RoomRegistry.normaliseUrl(origin)) { Mutex() }

    /** Runs [block] while holding the identity lock of [origin]. */
    internal suspend fun <T> identityLocked(origin: String, block: () -> T): T {
        val mutex = identityLock(origin)
        // A kotlinx Mutex is not reentrant, so [block] must not reach another identity lock for
        // the same origin.
        mutex.lock()
        try { return block() } finally { mutex.unlock() }
    }

    /** Sends [fields] to POST /me/identity on one host and returns the host's reply.
     *  When the test hook is installed, it answers instead and nothing is sent. */
    fun setIdentity(context: Context, origin: String, fields: Map<String, String>): JSONObject {
        // The hook answers before any body is built and receives the already-renamed keys.
        identityPostForTest?.let { return it(origin, fields) }
        // Each map entry becomes one string property of the JSON body.
        val body = org.json.JSONObject().apply { for ((k, v) in fields) put(k, v) }
        return call(context, origin, "POST", "/me/identity", body)
    }

    /** Test seam: when set, replaces the POST in setIdentity and nothing around it. */
    @Volatile
    internal var identityPostForTest: ((String, Map<String, String>) -> JSONObject)? = null

    /** Starts sending every owed identity field to the hosts that are owed it, in the background. */
    fun publishIdentity(context: Context, why: String) {
        // Only the application context is captured, so the coroutine keeps no Activity alive.
        val app = context.applicationContext
        // Returns at once, and exceptions are handled inside publishIdentityNow.
        identityScope.launch { publishIdentityNow(app, why) }
    }

    /**
     * For every known host with a server token, sends the identity fields still owed to it,
     * under that host's identity lock. Fields are recorded as stored only after the host
     * accepted them; a refusal or a failure to reach the host is logged and they stay owed.
     */
    private suspend fun publishIdentityNow(ctx: Context, why: String) {
        // Hosts with a blank server token are skipped entirely and are left out of the servers
        // count as well.
        val origins = RoomRegistry.knownOrigins(ctx).filter { !WikPrefs.getServerToken(ctx, it).isBlank() }
        // Counts the hosts that had owed fields, whether or not sending to them succeeded.
        var owed = 0
        for (origin in origins) {
            // Each host's lock is released in the finally below, so a slow or failing host blocks
            // only its own writers.
            val mutex = identityLock(origin)
            mutex.lock()
            try {
                // The owed fields are read under the lock, so no other identity writer can change
                // them between this read and identityStored.
                val fields = DisplayPrefs.identityOwedTo(ctx, origin)
                if (fields.isNotEmpty()) {
                    owed++
                    val host = RoomRegistry.hostOf(origin)
                    // The log lists the local key names, before any renaming.
                    val keys = fields.joinToString(",") { it.key }
                    try {
                        // Keys are renamed for the host, so display_name=X is sent as name=X. An
                        // IllegalArgumentException from identityField for an unmapped key lands in
                        // the generic catch below, and those fields stay owed.
                        val reply = setIdentity(ctx, origin, fields.associate { identityField(it.key) to it.value })
                        // The fields are recorded with their local keys, and only after
                        // setIdentity has returned without throwing.
                        DisplayPrefs.identityStored(ctx, origin, fields)
                        Log.i("WikIdentity", "stored on $host why=$why keys=$keys color=${reply.optString("color", "?")}")
                    } catch (e: ApiError) {
                        Log.w("WikIdentity", "refused by $host why=$why keys=$keys code=${e.code} error=${e.error} -- still owed")
                    } catch (e: Exception) {
                        Log.w("WikIdentity", "could not reach $host why=$why keys=$keys (${e.javaClass.simpleName}) -- still owed")
                    }
                }
            } finally {
                mutex.unlock()
            }
        }
        // This line is logged only when no host owed anything, and that includes the case where no
        // host has a token (servers=0).
        if (owed == 0) Log.i("WikIdentity", "nothing owed why=$why servers=${origins.size}")
    }
}
