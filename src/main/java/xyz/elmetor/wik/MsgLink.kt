package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The one place that turns a tapped or remembered link into something the
 * app opens: canonical message links (`/msg=<id|num>`), hosted app pages
 * (`/app/<id>`), room addresses (`/<slug>`) and invite links
 * (`/invite/<token>`).
 *
 * Fail-open: anything not recognised answers null / false / empty, and the
 * caller hands it to the browser. Opens are single-flight ([mBusy]); a link
 * that arrives while one is in flight waits in the one pending slot (prefs)
 * and is opened when the first one settles ([resumeNext]).
 */
object MsgLink {

    const val APP_SEGMENT = "app"
    /** Pending-slot value for an app page: [APP_MARK] + app room id. */
    const val APP_MARK = "app:"
    private val APP_ROOM_ID_RE = Regex("^[a-z0-9_-]{1,64}$")

    /** Longest href any of the recognisers will look at. */
    private const val HREF_MAX = 2048

    /** What a Store link turned out to be. */
    enum class StoreKind {
        /** The bare hub root. */
        ROOT,
        /** `/app/<appRoomId>`: the hosted app's page. */
        APP,
        /** Not a Store link -- hand to the browser. */
        NONE,
    }

    /**
     * A Store link after its forms have been told apart.
     * [appRoom] is empty unless [kind] is [StoreKind.APP].
     */
    data class StoreLink(val kind: StoreKind, val appRoom: String = "")

    private val NO_STORE = StoreLink(StoreKind.NONE)

    /** Where the launch point should take a Store link. */
    enum class StoreAction {
        /** The hub root: land on the start screen. */
        OPEN_START,

        /** `/app/<appRoomId>` with a session: the hosted app page. */
        OPEN_APP_PAGE,

        /** `/app/<appRoomId>` without a session: remember it for after sign-in. */
        REMEMBER_FOR_SIGN_IN,

        /** Not a Store link at all: hand to the browser. */
        NOT_MINE,
    }

    /** How a refused invite is handled. */
    enum class InviteVerdict {
        /** The invite cannot work: forget it. */
        FINAL,

        /** The refusal is about the session: ask for sign-in. */
        SIGN_IN,

        /** Anything else: keep it for another try. */
        RETRY,
    }

    /**
     * The canonical message link for the send bar: the origin followed by
     * `/msg=` and the message number when known, else its id.
     */
    fun textFor(origin: String, id: String, num: Long = 0L): String =
        RoomRegistry.normaliseUrl(origin).trimEnd('/') + "/msg=" + (if (num > 0L) num.toString() else id)

    /**
     * Parse either form of the canonical message URL. Returns
     * (origin, id) or null if this is not one of ours:
     * - the custom-scheme uri with host `msg` and the id and origin as query
     *   parameters
     * - https/http with `/msg=<id>` as the path; a hub host maps to the
     *   build's own origin, any other host keeps scheme://authority.
     */
    fun parse(uri: Uri?): Pair<String, String>? {
        if (uri == null) return null
        val scheme = (uri.scheme ?: "").lowercase()
        if (scheme == "") {
            if (!(uri.host ?: "").equals("msg", ignoreCase = true)) return null
            val id = (uri.getQueryParameter("id") ?: "").trim()
            if (id.isBlank()) return null
            val origin = (uri.getQueryParameter("origin") ?: "").trim()
            return RoomRegistry.normaliseUrl(origin.ifBlank { "" }) to id
        }
        if (scheme != "https" && scheme != "http") return null
        val host = (uri.host ?: "").lowercase()
        val auth = uri.authority ?: ""
        if (host.isBlank() || auth.isBlank()) return null
        val p = uri.path ?: ""
        if (!p.startsWith("/msg=")) return null
        val id = p.substring("/msg=".length).trim('/').trim()
        if (id.isBlank()) return null
        val origin = if (RoomRegistry.isHubHost(host)) WikConstants.hubOrigin("https://wik.example") else "$scheme://$auth"
        return RoomRegistry.normaliseUrl(origin) to id
    }

    /**
     * Act on a link tapped anywhere in the app. A message link opens the
     * message, an `/app/<id>` Store link opens the hosted app page, a room
     * address opens the room. Anything else -- or a link whose origin has no
     * session -- returns false so the caller hands it to the browser.
     */
    fun openTapped(activity: AppCompatActivity, href: String, say: (String) -> Unit): Boolean {
        val uri = try {
            Uri.parse(href)
        } catch (e: Exception) {
            Log.w("WikLink", "tapped link did not parse: $e")
            return false
        }
        val m = try {
            parse(uri)
        } catch (e: Exception) {
            Log.w("WikLink", "tapped link did not parse: $e")
            null
        }
        if (m != null) {
            return openPost(activity, m.first, m.second, say)
        }
        val storeLink = storeLinkOf(href, RoomRegistry::isHubHost)
        if (storeLink.kind == StoreKind.APP) {
            val room = RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://wik.example"))
            if (!haveSession(activity.applicationContext, room)) {
                Log.i("WikLink", "tapped app page: no session for ${RoomRegistry.hostOf(room)} -- the browser")
                return false
            }
            Log.i("WikLink", "tapped app page in the app: app=${storeLink.appRoom.take(8)}")
            openAppPage(activity, room, storeLink.appRoom)
            return true
        }
        val room = parseRoom(href) ?: return false
        val ctx = activity.applicationContext
        if (!haveSession(ctx, room.first)) {
            Log.i("WikLink", "tapped room address: no session for ${RoomRegistry.hostOf(room.first)} -- the browser")
            return false
        }
        Log.i("WikLink", "tapped room address in the app: slug=${room.second}")
        openRoom(activity, room.first, room.second)
        return true
    }

    /**
     * Recognise a room-address link on a hub: returns (the build's origin,
     * slug), or null when the link is not a room address or the slug is a
     * reserved route.
     */
    fun parseRoom(href: String?): Pair<String, String>? {
        if (href == null) return null
        val slug = roomSlugOf(
            href,
            ConfigSets.Slugs.routes(RoomRegistry.RESERVED_SLUGS, true),
            RoomRegistry::isHubHost,
        )
        if (slug.isEmpty()) return null
        return RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://wik.example")) to slug
    }

    /**
     * The single-segment slug of a hub link, or empty when the link is not
     * on a hub, has more than one path segment, is not a valid slug or
     * names one of [routes].
     */
    fun roomSlugOf(href: String, routes: Set<String>, isHub: (String) -> Boolean): String {
        if (href.isEmpty() || href.length > HREF_MAX) return ""
        if (href.any { it.unsafe() }) return ""
        val p = hrefParts(href) ?: return ""
        if (!isHub(p.first)) return ""
        val path = percentDecode(p.second) ?: return ""
        val slug = path.trimEnd('/').removePrefix("/")
        if (slug.isEmpty() || slug.contains('/') || !WikRoomLinks.isSlug(slug)) return ""
        if (slug != "" && slug in routes) return ""
        return slug
    }

    /** True when [href] is an http(s) link whose host [isHub] accepts. */
    fun isHubHref(href: String, isHub: (String) -> Boolean = RoomRegistry::isHubHost): Boolean {
        if (href.isEmpty() || href.length > HREF_MAX) return false
        if (href.any { it.unsafe() }) return false
        val p = hrefParts(href) ?: return false
        return isHub(p.first)
    }

    private val INVITE_TOKEN_RE = Regex("^[A-Za-z0-9_-]+$")

    /** Finds invite tokens in free text, for [redactInvite]. */
    private val INVITE_IN_TEXT = Regex("/invite/([^/?#\\s]*)", RegexOption.IGNORE_CASE)

    /** The host invite links must be on: the build's own origin, lowercased. */
    fun inviteHost(): String = RoomRegistry.hostOf(RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://wik.example"))).lowercase()

    /** Pending-slot value for an invite: [INVITE_MARK] + token. */
    const val INVITE_MARK = "invite:"

    /** The invite token of [href], or empty when it is not an invite link on [inviteHost]. */
    fun parseInvite(href: String?): String = href?.let { inviteTokenOf(it, inviteHost()) }.orEmpty()

    /**
     * The token of an `https://<host>/invite/<token>` link, or empty when
     * [href] is not one.
     */
    fun inviteTokenOf(href: String, host: String): String {
        if (href.isEmpty() || href.length > HREF_MAX) return ""
        if (href.any { it.unsafe() }) return ""
        if (!href.startsWith("https://", ignoreCase = true)) return ""
        val rest = href.substring("https://".length)
        val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (cut < 0) rest else rest.substring(0, cut)
        if (!authority.equals(host, ignoreCase = true)) return ""
        var path = if (cut < 0) "" else rest.substring(cut).substringBefore('?').substringBefore('#')
        if (path.endsWith("/")) path = path.dropLast(1)
        if (!path.startsWith("/invite/")) return ""
        val token = path.removePrefix("/invite/")
        return if (INVITE_TOKEN_RE.matches(token)) token else ""
    }

    /** Keep an invite in the pending slot until it can be accepted. */
    fun rememberInvite(context: Context, origin: String, token: String) {
        remember(context, origin, INVITE_MARK + token)
    }

    /** Pending-slot value for a room address: [ROOM_MARK] + slug. */
    const val ROOM_MARK = "room:"

    /** Invite refusals that cannot heal by retrying. */
    private val INVITE_FINAL = setOf("invite_invalid", "room_unavailable")

    /** Sort a refused invite: a known dead end, a session problem, or retryable. */
    fun inviteVerdict(code: Int, error: String): InviteVerdict =
        when {
            error in INVITE_FINAL -> InviteVerdict.FINAL
            code != 401 && code != 403 -> InviteVerdict.RETRY
            else -> InviteVerdict.SIGN_IN
        }

    /** Guards every read and write of the pending slot. */
    private val slotLock = Any()

    /** Store "origin id" in the pending slot; a blank [id] empties it. */
    fun remember(context: Context, origin: String, id: String) {
        synchronized(slotLock) {
            WikPrefs.setPendingMsgLink(context.applicationContext, if (id.isBlank()) "" else "$origin $id")
        }
    }

    /** Empty the pending slot. */
    fun forget(context: Context) {
        synchronized(slotLock) {
            WikPrefs.setPendingMsgLink(context.applicationContext, "")
        }
    }

    /** Empty the pending slot only if it still holds [origin] [value]. */
    fun forgetIf(context: Context, origin: String, value: String): Boolean =
        synchronized(slotLock) {
            forgetIfSame(
                { WikPrefs.getPendingMsgLink(context.applicationContext) },
                { WikPrefs.setPendingMsgLink(context.applicationContext, it) },
                origin,
                value,
            )
        }

    /**
     * Drop the slot -- but only if it still holds [origin] [value], so a
     * link that arrived in the meantime survives. Reports whether it cleared.
     */
    fun forgetIfSame(
        read: () -> String,
        write: (String) -> Unit,
        origin: String,
        value: String,
    ): Boolean {
        if (read().trim() != "$origin $value") return false
        write("")
        return true
    }

    /** True when the slot holds a link other than [origin] [value]. */
    fun otherWaiting(
        slot: String,
        origin: String,
        value: String,
    ): Boolean {
        val s = slot.trim()
        return s.isNotEmpty() && s != "$origin $value"
    }

    /** The (origin, id) held in the pending slot, or null when it is empty or malformed. */
    fun pending(context: Context): Pair<String, String>? {
        val parts = WikPrefs.getPendingMsgLink(context.applicationContext).trim().split(" ")
        if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            return parts[0] to parts[1]
        }
        return null
    }

    /** Host plus path with [hrefParts]' rules, for telling links apart; empty if not http(s). */
    fun linkKey(href: String): String {
        val p = hrefParts(href) ?: return ""
        return p.first + p.second.trimEnd('/')
    }

    fun appIdOfMark(value: String): String =
        value
            .takeIf { it.startsWith(APP_MARK) }
            ?.removePrefix(APP_MARK)
            ?.takeIf { APP_ROOM_ID_RE.matches(it) }
            .orEmpty()

    /**
     * Tell the Store link forms apart: the bare hub root (without query or
     * fragment) and `/app/<appRoomId>`. Anything else is [NO_STORE].
     */
    fun storeLinkOf(href: String, isHub: (String) -> Boolean): StoreLink {
        if (href.isEmpty() || href.length > HREF_MAX) return NO_STORE
        if (href.any { it.unsafe() }) return NO_STORE
        val p = hrefParts(href) ?: return NO_STORE
        if (!isHub(p.first)) return NO_STORE
        val path = percentDecode(p.second) ?: return NO_STORE
        val trimmed = path.trimEnd('/')
        if (trimmed.isEmpty()) {
            // The root only counts when nothing follows it.
            if (queryOrFragment(href)) return NO_STORE
            return StoreLink(StoreKind.ROOT)
        }
        if (!trimmed.startsWith("/")) return NO_STORE
        val segments = trimmed.substring(1).split('/')
        if (segments.size == 2 && segments[0] == APP_SEGMENT) {
            val appRoom = segments[1].lowercase()
            return if (APP_ROOM_ID_RE.matches(appRoom)) StoreLink(StoreKind.APP, appRoom) else NO_STORE
        }
        return NO_STORE
    }

    private fun queryOrFragment(href: String): Boolean =
        href.substringAfter("://", "").run { indexOf('?') >= 0 || indexOf('#') >= 0 }

    fun storeAction(
        link: StoreLink,
        signedIn: Boolean,
    ): StoreAction =
        when (link.kind) {
            StoreKind.ROOT -> StoreAction.OPEN_START
            StoreKind.APP ->
                if (signedIn) {
                    StoreAction.OPEN_APP_PAGE
                } else {
                    StoreAction.REMEMBER_FOR_SIGN_IN
                }
            StoreKind.NONE -> StoreAction.NOT_MINE
        }

    /**
     * Take a Store launch link. [onRoot] opens the start screen; an app page
     * opens with a session, or is remembered for after sign-in with a note
     * through [say]. Returns false if this is not a Store link at all.
     */
    fun takeStoreLink(
        activity: AppCompatActivity,
        href: String,
        onRoot: () -> Unit,
        say: (String) -> Unit,
    ): Boolean {
        val link = storeLinkOf(href, RoomRegistry::isHubHost)
        if (link.kind == StoreKind.NONE) return false
        val ctx = activity.applicationContext
        val home = RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://wik.example"))
        val signedIn = link.kind == StoreKind.APP && haveSession(ctx, home)
        val action = storeAction(link, signedIn)
        Log.i(
            "WikLink",
            "store link ${link.kind} app=" +
                link.appRoom.take(8).ifEmpty { "-" } +
                " session=$signedIn -> $action",
        )
        when (action) {
            StoreAction.OPEN_START -> onRoot()
            StoreAction.OPEN_APP_PAGE -> openAppPage(activity, home, link.appRoom)
            StoreAction.REMEMBER_FOR_SIGN_IN -> {
                remember(ctx, home, APP_MARK + link.appRoom)
                say(tr(R.string.chat_sign_in_then_this_link_opens_toast))
            }
            StoreAction.NOT_MINE -> return false
        }
        return true
    }

    /** Open the hosted app page, reusing the screen if it is already on top. */
    private fun openAppPage(
        activity: Activity,
        origin: String,
        appRoomId: String,
    ) {
        activity.startActivity(
            CrossroadsActivity
                .app(activity, appRoomId, origin)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }

    /** Control characters, spaces and the C1 range make a link unreadable here. */
    private fun Char.unsafe(): Boolean =
        this <= ' ' || this in '\u007F' until '\u00A0' || "".indexOf(this) >= 0

    /**
     * Split an http(s) url into (lowercased, percent-decoded host, path
     * without query or fragment) without [Uri]'s strictness. Userinfo is
     * dropped; a numeric port is dropped too, and one that cannot be a port
     * makes the whole link null.
     */
    private fun hrefParts(href: String): Pair<String, String>? {
        val scheme = href.indexOf("://").takeIf { it > 0 } ?: return null
        val s = href.substring(0, scheme).lowercase()
        if (s != "http" && s != "https") return null
        val after = href.substring(scheme + 3)
        val slash = after.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) after.length else it }
        val authority = after.substring(0, slash)
        if (authority.isEmpty()) return null
        val path = after.substring(slash)
        val end = path.indexOfFirst { it == '?' || it == '#' }.takeIf { it >= 0 } ?: path.length
        val hostPart = authority.substringAfterLast('@')

        // A bracketed IPv6 literal ends in ']' and carries no port after it.
        val colon = hostPart.lastIndexOf(':')
        val claim = if (colon >= 0 && !hostPart.endsWith("]")) hostPart.substring(colon + 1) else null
        if (claim != null && claim.all { it in '0'..'9' } && claim.isNotEmpty() &&
            (claim.length > 5 || claim.toInt() > 65535)
        ) return null
        val bare = if (claim != null && claim.all { it in '0'..'9' }) hostPart.substring(0, colon) else hostPart

        val host = percentDecode(bare)?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return host to path.substring(0, end)
    }

    /**
     * Decode `%XX` escapes without turning `+` into a space. Returns null
     * for a broken escape or bytes that are not valid UTF-8.
     */
    private fun percentDecode(s: String): String? {
        if (s.indexOf('%') < 0) return s
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%') {
                if (i + 2 >= s.length) return null
                val hi = s[i + 1].hexOf()
                val lo = s[i + 2].hexOf()
                if (hi < 0 || lo < 0) return null
                out.write(hi * 16 + lo)
                i += 3
            } else {
                out.write(c.toString().toByteArray(Charsets.UTF_8))
                i++
            }
        }
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out.toByteArray()))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    private fun Char.hexOf(): Int =
        when (this) {
            in '0'..'9' -> this - '0'
            in 'a'..'f' -> this - 'a' + 10
            in 'A'..'F' -> this - 'A' + 10
            else -> -1
        }

    // ---- the one-deep slot of pending opens --------------------------------

    /**
     * Single-flight: one open in flight across all launchers. A link that
     * arrives meanwhile stays in the pending slot and is opened by
     * [resumeNext] when the first one settles.
     */
    @Volatile
    internal var mBusy = false

    private const val OWN_ROOM = ""

    /** Keep a room address in the pending slot. */
    fun rememberRoom(context: Context, origin: String, slug: String) {
        remember(context, origin, ROOM_MARK + slug)
    }

    /**
     * Open a room by its slug. The address is remembered first; a failed
     * open forgets it again.
     */
    fun openRoom(activity: AppCompatActivity, origin: String, slug: String) {
        val ctx = activity.applicationContext
        rememberRoom(ctx, origin, slug)
        if (mBusy) {
            Log.i("WikLink", "room address held: a link is being opened -- remembered, opened when that one ends")
            return
        }
        mBusy = true
        val mine = ROOM_MARK + slug
        try {
            WikRoomLinks.openBySlug(activity, origin, slug) { opened ->
                if (!opened) forgetIf(ctx, origin, mine)
                mBusy = false
                resumeNext(activity, origin, mine)
            }
        } catch (e: Exception) {
            Log.w("WikLink", "room open failed to start: $e")
            mBusy = false
        }
    }

    /**
     * Open a message link. A hub origin maps to the build's own origin.
     * Returns false (the browser) when there is nothing to open or no
     * session for the origin.
     */
    fun openPost(
        activity: AppCompatActivity,
        origin: String,
        postId: String,
        say: (String) -> Unit,
    ): Boolean {
        var home = RoomRegistry.normaliseUrl(origin)
        if (RoomRegistry.isHubHost(RoomRegistry.hostOf(home))) {
            home = RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://wik.example"))
        }
        val id = postId.trim()
        if (home.isBlank() || id.isBlank()) return false
        if (!haveSession(activity.applicationContext, home)) {
            Log.i("WikLink", "tapped: no session for ${RoomRegistry.hostOf(home)} -- the browser")
            return false
        }
        Log.i("WikLink", "tapped in the app: " + RoomRegistry.hostOf(home) + "" + id)
        remember(activity.applicationContext, home, id)
        open(activity, home, id) { word -> if (word.isNotBlank()) say(word) }
        return true
    }

    /** True when a server token is stored for [origin]. */
    fun haveSession(context: Context, origin: String): Boolean =
        WikPrefs.getServerToken(context.applicationContext, origin).isNotBlank()

    /**
     * Open whatever the pending slot holds: an invite, a room address, an
     * app page or a message. Without a session for its origin it stays put.
     */
    fun resumePending(activity: AppCompatActivity, say: (String) -> Unit) {
        val p = pending(activity.applicationContext) ?: return
        if (!haveSession(activity.applicationContext, p.first)) {
            Log.i("WikLink", "resume held: no session for ${RoomRegistry.hostOf(p.first)}")
            return
        }
        Log.i("WikLink", "resume " + activity.javaClass.simpleName + "" + logId(p.second))
        if (p.second.startsWith(INVITE_MARK)) {
            acceptInvite(activity, p.first, p.second.removePrefix(INVITE_MARK))
            return
        }
        if (p.second.startsWith(ROOM_MARK)) {
            openRoom(activity, p.first, p.second.removePrefix(ROOM_MARK))
            return
        }
        if (p.second.startsWith(APP_MARK)) {
            val appRoom = appIdOfMark(p.second)
            forgetIf(activity.applicationContext, p.first, p.second)
            if (appRoom.isNotEmpty()) {
                Log.i("WikLink", "resume app page app=${appRoom.take(8)}")
                openAppPage(activity, p.first, appRoom)
                return
            }
            Log.w("WikLink", "remembered app page dropped: not an app link")
            return
        }
        open(activity, p.first, p.second) { word -> if (word.isNotBlank()) say(word) }
    }

    /** When an open settles, open the link that waited behind it, if any. */
    private fun resumeNext(activity: AppCompatActivity, origin: String, value: String) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (otherWaiting(WikPrefs.getPendingMsgLink(activity.applicationContext), origin, value)) {
                Log.i("WikLink", "the link that waited opens now")
                resumePending(activity) { word ->
                    Toast.makeText(activity, word, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Open message [id] at [origin] off the main thread; [done] gets a note
     * for the user, empty when there is nothing to say.
     */
    fun open(activity: AppCompatActivity, origin: String, id: String, done: (String) -> Unit) {
        if (mBusy) return
        mBusy = true
        val ctx = activity.applicationContext
        val job = activity.lifecycleScope.launch(Dispatchers.IO) {
            val word = try {
                WikRoomLinks.openMessage(activity, origin, id)
                forgetIf(ctx, origin, id)
                ""
            } catch (e: ApiError) {
                e.error
            }
            withContext(Dispatchers.Main) { done(word) }
        }
        job.invokeOnCompletion {
            mBusy = false
            resumeNext(activity, origin, id)
        }
    }

    /** Replace invite tokens in [s] by their length, for logs. */
    fun redactInvite(s: String): String =
        INVITE_IN_TEXT.replace(s) { m -> "/invite/<len ${m.groupValues[1].length}>" }

    /** A slot value fit for logs: invite tokens show only their length. */
    fun logId(value: String): String =
        if (value.startsWith(INVITE_MARK)) "invite len=${value.length - INVITE_MARK.length}" else value

    /** Look up the invite, then join its room; refusals go to [inviteRefused]. */
    fun acceptInvite(activity: AppCompatActivity, origin: String, token: String) {
        val ctx = activity.applicationContext
        if (mBusy) return
        mBusy = true
        val path = "/auth/invite/$token"
        val mine = INVITE_MARK + token
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // The lookup asks "Join <room>?" before joining (acceptInviteFlow clears mBusy).
            try {
                acceptInviteFlow(ctx, origin, path, token, activity, mine)
            } finally {
                resumeNext(activity, origin, mine)
            }
        }
    }

    /** The `room` object of an invite answer as a map, or null when absent. */
    internal fun roomMap(d: JSONObject): Map<String, Any?>? {
        val room = (if (d.isNull("room")) null else d.optJSONObject("room")) ?: return null
        fun v(key: String): Any? = if (room.isNull(key)) null else room.opt(key)
        return mapOf("id" to v("id"), "slug" to v("slug"), "name" to v("name"))
    }

    /** (slug, display name) of an invite's room; the name falls back to the slug. */
    fun inviteRoomOf(room: Map<*, *>?): Pair<String, String>? {
        if (room == null) return null
        val required = ((room["id"] as? String) ?: "").trim()
        val slug = ((room["slug"] as? String) ?: "").trim()
        if (required.isEmpty() || slug.isEmpty()) return null
        val name = (room["name"] as? String)?.trim() ?: ""
        return slug to name.ifEmpty { slug }
    }

    /** Act on a refused invite as [inviteVerdict] says. */
    internal suspend fun inviteRefused(
        activity: AppCompatActivity,
        origin: String,
        mine: String,
        e: ApiError,
    ) {
        val verdict = inviteVerdict(e.code, e.error)
        Log.i("WikLink", "invite verdict $verdict (${e.code} ${e.error})")
        when (verdict) {
            InviteVerdict.FINAL -> {
                forgetIf(activity.applicationContext, origin, mine)
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, tr(R.string.chat_invite_invalid_toast), Toast.LENGTH_SHORT).show()
                }
            }
            InviteVerdict.SIGN_IN ->
                withContext(Dispatchers.Main) {
                    Toast.makeText(activity, tr(R.string.chat_sign_in_then_this_link_opens_toast), Toast.LENGTH_SHORT).show()
                }
            InviteVerdict.RETRY -> Unit
        }
    }

    /** Redeem the invite and open the room it leads to. */
    internal fun joinInvite(activity: AppCompatActivity, origin: String, token: String) {
        val ctx = activity.applicationContext
        val mine = INVITE_MARK + token
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val room = inviteRoomOf(roomMap(WikApi.post(ctx, origin, "/auth/invite/$token")))
                forgetIf(ctx, origin, mine)
                if (room != null) {
                    withContext(Dispatchers.Main) { openRoom(activity, origin, room.first) }
                }
            } catch (e: ApiError) {
                inviteRefused(activity, origin, mine, e)
            }
        }
    }
}
