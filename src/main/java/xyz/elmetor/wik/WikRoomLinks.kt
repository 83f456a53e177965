/*
 * Opens rooms from in-app taps and typed addresses, and formats how room handles and addresses are
 * shown. open and openBySlug share one path: they look the room up through roomOf on an IO
 * coroutine, check it with linkable, then on the main thread either pass it to enter or hand a
 * toast and a refusal flag to AccessAsk. enter reuses or creates a registry entry, stores it as
 * the last room, and starts MainActivity. openMessage opens a message link through openJob and
 * throws the word it reports. The remaining functions build addresses, sigil handles
 * and localized strings. They wrap handles in Unicode directional isolates so that mixed-direction
 * text stays in order.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URI
import java.util.IllegalFormatException
import java.util.Locale
import java.util.concurrent.CancellationException

object WikRoomLinks {

    /**
     * Marks the one slot where trShown puts the shown handle. The leading slash is removed before
     * formatting, so "Join /%1$s" becomes "Join %1$s".
     */
    private const val SLASH_SLOT = "/%1\$s"

    internal const val TAG = "WikRoomLink"

    /** Room handle rule: 1-40 lowercase letters, digits and inner hyphens. */
    private val SLUG = Regex("^[a-z0-9](?:[a-z0-9-]{0,38}[a-z0-9])?$")

    /** Test-only stand-in for [WikApi.socialOrigin] in [open]. */
    @Volatile
    internal var originForTest: String? = null

    /**
     * Resolves the room [roomId] on the known server and opens it, or hands
     * the refusal to [AccessAsk].
     */
    fun open(context: Context, roomId: String, slug: String) {
        // Without an activity there is no lifecycle scope and nothing to start from, so the tap
        // does nothing.
        val activity = WikLinks.activityOf(context) ?: run {
            Log.w(TAG, "tap room=${roomId.take(8)}: no activity behind the view -- nothing opened")
            return
        }
        // The feature flag is checked before any network work starts.
        if (!WikFeatures.isOn("roomlinks")) {
            Log.i(TAG, "tap room=${roomId.take(8)}: flag roomlinks off -- nothing opened")
            return
        }
        Log.i(TAG, "tap room=${roomId.take(8)} slug=$slug")
        val app = activity.applicationContext
        // The job is tied to the activity's lifecycleScope, so it is cancelled with the activity.
        // The lookup runs on IO.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // These are filled inside the try and read on the main thread. If socialOrigin throws,
            // origin stays "".
            var origin = ""
            var toast = ""
            var ask = false
            var ref: RoomRegistry.ServerRoom? = null
            try {
                // The test override wins over the real origin whenever it is set.
                origin = originForTest ?: WikApi.socialOrigin(app).orEmpty()
                if (origin.isBlank()) {
                    toast = tr(R.string.wall_no_server_this_phone_knows_carries_label)
                } else {
                    val room = roomOf(app, origin, roomId)
                    // The answer must be the room that was asked for, by id, and must also pass
                    // linkable. Otherwise the user gets the cannot-open toast, and ask stays
                    // false.
                    ref = if (room.id == roomId && linkable(room)) room else {
                        Log.i(TAG, "open room=${roomId.take(8)} -> not a linkable room (kind=${room.kind} dm=${room.dmPair.isNotBlank()})")
                        toast = tr(R.string.roomlinks_cannot_open_room_toast)
                        null
                    }
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the broad Exception catch below cannot swallow it.
                throw c
            } catch (e: Exception) {
                Log.i(TAG, "open room=${roomId.take(8)} -> ${e.javaClass.simpleName} ${(e as? ApiError)?.code ?: ""}")
                // Only a 403 or 404 sets ask. Every other failure only shows its text.
                val (text, definite) = refusal(e, origin)
                toast = text
                ask = definite
            }
            withContext(Dispatchers.Main) {
                // The activity may have finished while the request was running. In that case
                // nothing is shown or started.
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                // A null ref covers a blank origin, a mismatched or unlinkable room, and any
                // failure. All of them go to AccessAsk.
                if (ref == null) {
                    AccessAsk.roomRefused(activity, origin, slug, toast, ask)
                    return@withContext
                }
                enter(activity, origin, ref)
            }
        }
    }

    /**
     * The toast text for a failed room lookup, and whether the server
     * definitely refused it (403/404).
     */
    private fun refusal(e: Exception, origin: String): Pair<String, Boolean> {
        // Order matters: the 403/404 case must come before the general ApiError case. A missing
        // room from roomOf arrives as ApiError(404) and so counts as definite.
        return when {
            e is ApiError && (e.code == 403 || e.code == 404) ->
                tr(R.string.roomlinks_cannot_open_room_toast) to true
            e is ApiError -> tr(R.string.common_not_done_format, WikErrors.text(e.error)) to false
            e is IOException -> tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin)) to false
            else -> tr(R.string.hashtag_answer_unreadable_label) to false
        }
    }

    /**
     * Makes the server room (a known entry, else a new one) this install's
     * last room and opens MainActivity on it.
     */
    private fun enter(act: AppCompatActivity, from: String, room: RoomRegistry.ServerRoom) {
        val app = act.applicationContext
        // A matching registry entry is preferred. Only when none is found does entryForServerRoom
        // build one.
        val known = RoomRegistry.findServerRoom(app, from, room.id, room.slug, room.isDefault)
        val entry = known ?: RoomRegistry.entryForServerRoom(app, from, room)
        // The last room is saved before MainActivity starts, which also receives the entry id as
        // an extra.
        WikPrefs.setLastRoomId(app, entry.id)
        Log.i(
            TAG, "open room=${room.id.take(8)} slug=${room.slug} kind=${room.kind} entry=${entry.id} " +
                    "known=${known != null} on ${RoomRegistry.hostOf(from)}",
        )
        act.startActivity(
            Intent(act, MainActivity::class.java)
                .putExtra("xyz.elmetor.wik.EXTRA_ROOM_ID", entry.id),
        )
    }

    /**
     * Resolves [slug] on [origin] and opens the room. [onEnd] runs when the
     * work finishes and gets whether the address should be kept.
     */
    fun openBySlug(act: AppCompatActivity, origin: String, slug: String, onEnd: (keep: Boolean) -> Unit) {
        val app = act.applicationContext
        Log.i(TAG, "address slug=$slug on ${RoomRegistry.hostOf(origin)}")
        // keep starts true. If the job is cancelled or the activity finishes before the main block
        // runs, invokeOnCompletion still calls onEnd, which then gets true.
        var keep = true
        act.lifecycleScope.launch(Dispatchers.IO) {
            var toast = ""
            var definite = false
            var ref: RoomRegistry.ServerRoom? = null
            var ask = false
            try {
                val room = roomOf(app, origin, slug)
                // The slug must match exactly. Unlike in open, a mismatch here counts as definite,
                // so the address is dropped, but ask stays false.
                ref = if (room.slug == slug && linkable(room)) room else {
                    Log.i(TAG, "address slug=$slug -> not a linkable room (kind=${room.kind} dm=${room.dmPair.isNotBlank()})")
                    toast = tr(R.string.roomlinks_cannot_open_room_toast)
                    definite = true
                    null
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Log.i(TAG, "address slug=$slug -> ${e.javaClass.simpleName} ${(e as? ApiError)?.code ?: ""}")
                val (text, refused) = refusal(e, origin)
                toast = text
                definite = refused
                // Only a server 403/404 both drops the address and asks.
                ask = refused
            }
            withContext(Dispatchers.Main) {
                if (act.isFinishing || act.isDestroyed) return@withContext
                if (ref == null) {
                    // a definite refusal lets the address go; anything else keeps it
                    keep = !definite
                    AccessAsk.roomRefused(act, origin, slug, toast, ask)
                    return@withContext
                }
                // On success the address is dropped, because the room is being opened.
                keep = false
                enter(act, origin, ref)
            }
        }.invokeOnCompletion { onEnd(keep) }
    }

    /**
     * Opens message [id] (its id or number) at [origin]: [openJob] finds its post and room and
     * opens the post, or offers to ask for access to a private room. A failure it has a word for
     * is thrown as an [ApiError] carrying that word, for the caller to show. Call off the main
     * thread.
     */
    suspend fun openMessage(activity: AppCompatActivity, origin: String, id: String) {
        var word = ""
        // openJob hands its word over on the main thread before it returns.
        openJob(activity.applicationContext, origin, id, activity) { word = it }
        if (word.isNotBlank()) throw ApiError(0, word)
    }

    /** Whether [s] follows the room handle rule. */
    fun isSlug(s: String): Boolean = SLUG.matches(s)

    /**
     * GET /rooms/{key} (key = slug or id). An answer without a decodable
     * `room` counts as 404; transport and API failures are thrown.
     */
    fun roomOf(ctx: Context, origin: String, key: String): RoomRegistry.ServerRoom {
        // Uri.encode keeps the key as a single path segment. A null or undecodable room becomes
        // ApiError(404), so refusal treats it as a definite refusal.
        val json = WikApi.call(ctx, origin, "GET", "/rooms/" + Uri.encode(key))
        return RoomRegistry.ServerRoom.from(json.optJSONObject("room"))
            ?: throw ApiError(404, "room_not_found")
    }

    /** A room with a handle, not a DM, and of kind public or private. */
    fun linkable(r: RoomRegistry.ServerRoom): Boolean {
        // A room without a handle cannot be linked, and any non-blank dmPair marks a DM.
        if (r.slug.isBlank() || r.dmPair.isNotBlank()) return false
        val kind = r.kind
        // Any other kind, including blank, is not linkable.
        return kind == "public" || kind == "private"
    }

    /**
     * The room's `<scheme>://<host>[:port]/<slug>` address; default ports are
     * dropped and a hub host maps to the hub address. "" when the slug is
     * invalid or the origin is not a plain public http(s) server.
     */
    fun addressOf(origin: String, slug: String, isHub: (String) -> Boolean = RoomRegistry::isHubHost): String {
        // The slug is checked first, so an invalid handle never produces an address.
        if (!SLUG.matches(slug)) return ""
        // An origin that cannot be parsed gives "" instead of throwing.
        val uri = try {
            URI(origin.trim())
        } catch (e: Exception) {
            return ""
        }
        // A relative origin has no scheme and gives "".
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return ""
        if (scheme != "http" && scheme != "https") return ""
        if (uri.rawUserInfo != null) return ""
        // Example: "Social.Example." becomes "social.example".
        val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return ""
        if (host.isBlank() || RoomRegistry.isLanHost(host)) return ""
        // A hub host maps to one fixed address, whatever its scheme or port.
        if (isHub(host)) return WikConstants.hubOrigin("https://wik.example") + "/$slug"
        val port = if (uri.port >= 0 &&
            (scheme != "https" || uri.port != 443) &&
            (scheme != "http" || uri.port != 80)
        ) ":${uri.port}" else ""
        return "$scheme://$host$port/$slug"
    }

    /** The room sigil form "&slug"; "" for a handle-less room. */
    fun handleOf(slug: String): String = if (slug.isBlank()) "" else "&$slug"

    /** [handleOf] wrapped in bidi isolates; "" for a handle-less room. */
    fun handleShown(slug: String): String {
        val h = handleOf(slug)
        // U+2068 (first strong isolate) and U+2069 (pop directional isolate) keep "&slug" in order
        // inside right-to-left text.
        return if (h.isEmpty()) "" else "\u2068" + h + "\u2069"
    }

    /** The default room's name, bidi-isolated, when it has one; else [handleShown]. */
    fun handleOrName(slug: String, name: String, isDefault: Boolean): String =
        if (isDefault && name.isNotBlank()) "\u2068" + name.trim() + "\u2069" else handleShown(slug)

    /** String [id] with [handleShown] filled into its single "/%1\$s" slot. */
    fun trHandle(id: Int, slug: String, vararg rest: Any): String =
        trShown(id, slug, handleShown(slug), *rest)

    /** [trHandle] with [handleOrName] as the shown room. */
    fun trHandleOrName(id: Int, slug: String, name: String, isDefault: Boolean, vararg rest: Any): String =
        trShown(id, slug, handleOrName(slug, name, isDefault), *rest)

    /**
     * Fills shown into the slash slot. Any other case falls back to tr with the raw slug in the
     * first position.
     */
    private fun trShown(id: Int, slug: String, shown: String, vararg rest: Any): String {
        val template = tr(id)
        // The number of pieces after the split, minus one, is the slot count. "a /%1$s b /%1$s"
        // splits into 3 pieces, which gives 2 slots.
        val slots = template.split(SLASH_SLOT).size - 1
        // A blank slug would show nothing, so it also goes to the plain fill.
        if (slots == 1 && slug.isNotBlank()) {
            // rest goes through WikStrings.bidiArgs before formatting.
            val args = WikStrings.bidiArgs(id, rest)
            return try {
                // Formatting uses the first locale of the app's resources configuration.
                String.format(
                    WikStrings.resources().configuration.locales[0],
                    template.replace(SLASH_SLOT, "%1\$s"), shown, *args,
                )
            } catch (e: IllegalFormatException) {
                // fall back to the plain positional fill
                Log.w(TAG, "trHandle: format failed for $id")
                return tr(id, slug, *rest)
            }
        }
        // With zero or several slots, the template is filled without the isolated handle.
        if (slots != 1) Log.w(TAG, "trHandle: template $id holds $slots slash slots -- formatted as it stands")
        return tr(id, slug, *rest)
    }

    /** Copies a room's address to the clipboard. */
    fun copy(ctx: Context, address: String) {
        // The toast text confirms the copy by repeating the address.
        WikDialogs.copyText(
            ctx, "Wik room link", address,
            tr(R.string.roompage_room_link_copied_format, address),
        )
        Log.i(TAG, "copy address=$address")
    }
}
