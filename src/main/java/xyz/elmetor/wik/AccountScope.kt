/*
 * Ties locally kept data to the account each server last answered for, and tears that data down
 * when the account behind a server changes. noteAnswer compares the answered account, or the token
 * fingerprint, with the owner recorded in private SharedPreferences. On a difference,
 * onAccountChanged bumps the generations, holds the prefs sends, tells the listeners, cancels
 * registered uploads, runs the SINKS clear lambdas and ends the previous account's pushes and
 * sessions. Callers snapshot gen or genAll before a request and check isStale or isStaleAll when
 * it returns. migrate must come first; noteAnswer and signedOutByPerson call it themselves.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps every account-derived store tied to the account a server answered for
 * (the token's wallet claim). A request carries its server's generation
 * ([gen]) and a late answer for a server whose account has since changed is
 * dropped ([isStale]); a change holds the prefs sends, cancels the uploads in
 * flight and clears the [SINKS].
 */
object AccountScope {

    const val TAG = "WikAccount"
    /**
     * Code and word of the ApiError that staleError builds for an answer dropped because its
     * account changed.
     */
    const val STALE_CODE = 499
    const val STALE_WORD = "account_changed"

    private const val PREFS = "wik_account_scope"
    /**
     * Per-server keys are a prefix followed by RoomRegistry.serverKey(server). For example, owner|
     * plus the key holds the recorded claim, and token| plus the key holds that token's
     * fingerprint.
     */
    private const val KEY_OWNER = "owner|"
    private const val KEY_TOKEN = "token|"
    private const val KEY_HELD = "held|"
    /**
     * A hold that covers every server at once; prefsHeld checks it before the per-server held|
     * flag.
     */
    private const val KEY_HELD_ALL = "held_all"
    /**
     * Comma-joined fingerprints of the owner claims present at sign-out. afterSignOutAdoption
     * reads them once and then removes them.
     */
    private const val KEY_SIGNED_OUT = "signed_out_as"
    private const val KEY_VERSION = "scope_v"
    /**
     * migrate does its one-time work only while the stored scope_v is below this value.
     */
    private const val VERSION = 1

    // Used where no server-specific origin is recorded yet.
    private val HOME_SERVER get() = WikConstants.hubOrigin("https://home.example")

    // ---- listeners ------------------------------------------------------

    interface Listener {
        /** server = "" means every server changed. */
        fun onAccountChanged(server: String, appWide: Boolean)
    }

    /**
     * Posts listener calls and the InlineVideo reset onto the main thread when a change is applied
     * from another thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weak references, so a listener that never calls unwatch does not stay reachable through this
     * list; cleared references are pruned on each watch and unwatch.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<Listener>>()

    fun watch(l: Listener) {
        // Removing any entry for the same instance before adding keeps one entry per listener, so
        // calling watch twice does not deliver each change twice.
        listeners.removeAll { it.get() == null || it.get() === l }
        listeners.add(WeakReference(l))
    }

    fun unwatch(l: Listener) {
        listeners.removeAll { it.get() == null || it.get() === l }
    }

    // ---- generations ----------------------------------------------------

    private val gens = ConcurrentHashMap<String, Long>()
    /**
     * Moves on an app-wide change and once in migrate, which changes the gen of every server at
     * the same time.
     */
    @Volatile private var epoch: Long = 0

    /** Snapshot before sending; pass it back to [isStale] when it lands. */
    fun gen(server: String): Long =
        (epoch shl 32) + (gens[RoomRegistry.serverKey(server)] ?: 0L)

    /** True when the server's account changed since [g] was taken: the answer
     *  is about an account that is no longer active and must not be shown. */
    fun isStale(server: String, g: Long, what: String): Boolean {
        // gen puts epoch in the upper 32 bits and adds the per-server count. For example, epoch 1
        // with count 2 gives 4294967298. A bump to either part changes the value, so equality
        // means no change since the snapshot.
        if (gen(server) == g) return false
        android.util.Log.i(TAG, "late answer dropped: $what from " +
            RoomRegistry.hostOf(server) + " (its account changed since it was asked)")
        return true
    }

    /**
     * The error a caller can return in place of an answer that isStale rejected.
     */
    fun staleError(): ApiError = ApiError(STALE_CODE, STALE_WORD)

    /** Like [gen], but moves when the account changes at any server. */
    fun genAll(): Long = (epoch shl 32) + gens.values.sum()

    fun isStaleAll(g: Long, what: String): Boolean {
        // genAll sums every server's counter, so a bump at any server, or to epoch, breaks
        // equality with an earlier snapshot.
        if (genAll() == g) return false
        Log.i(TAG, "late answer dropped: $what (an account changed since it was asked)")
        return true
    }

    // ---- in-flight uploads ---------------------------------------------

    private class Flight(val server: String, val at: Long, val cancel: () -> Unit)
    /**
     * Each registration is keyed by a fresh Any whose only meaning is its identity, so two uploads
     * to one server never share an entry.
     */
    private val flights = ConcurrentHashMap<Any, Flight>()
    // Entries older than this are dropped, so a caller that never calls
    // [landed] cannot make the map grow forever.
    private const val FLIGHT_KEEP_MS = 6L * 3600L * 1000L

    fun inFlight(server: String, cancel: () -> Unit): Any {
        val now = System.currentTimeMillis()
        // Pruned on each registration: 6 × 3600 × 1000 = 21,600,000 ms, so an entry never passed
        // to landed lives at most six hours past the next call.
        flights.entries.removeAll { now - it.value.at > FLIGHT_KEEP_MS }
        val k = Any()
        // The server is kept as serverKey so cancelFlights can match it against keys built the
        // same way.
        flights[k] = Flight(RoomRegistry.serverKey(server), now, cancel)
        return k
    }
    /**
     * After landed, a later account change no longer calls this upload's cancel.
     */
    fun landed(k: Any) { flights.remove(k) }

    /** Cancels the uploads for the given server keys; "" cancels every one. */
    private fun cancelFlights(keys: Set<String>, why: String) {
        var cancelled = 0
        // Iterates over a copy, so entries can be removed while looping. Each entry is removed
        // before its cancel runs, so a cancel that throws is not tried again.
        for ((k, flight) in flights.entries.toList()) {
            // An empty string among the keys matches every flight; otherwise only flights whose
            // serverKey is in the set are cancelled.
            if (!keys.contains("") && !keys.contains(flight.server)) continue
            flights.remove(k)
            try {
                flight.cancel()
                cancelled++
            } catch (e: Exception) {
                Log.w(TAG, "upload cancel failed: ${e.javaClass.simpleName}")
            }
        }
        // The count covers only cancels that returned without throwing.
        if (cancelled > 0) Log.i(TAG, "uploads cancelled: $cancelled ($why)")
    }

    // ---- the sinks ------------------------------------------------------

    private val SINKS: List<ScopeSink> = listOf(
        ScopeSink(
            "upload caps (ConfigSets account upload, WikHeld caps)",
            "account|server-derived", appWideOnly = true, legacy = false,
        ) { _, _, _ ->
            ConfigSets.clearAccountUpload()
            // Both caps are cleared in one sink. Because appWideOnly is set, this sink runs only
            // when the change spans every server.
            WikHeld.clearCaps()
        },
        ScopeSink(
            "held upload in flight (WikHeld) -- cancelled",
            "account|in-flight write", appWideOnly = true, legacy = false,
        ) { _, _, _ -> WikHeld.cancel("account_changed") },
        ScopeSink(
            "translations in memory (WikTranslate)",
            "account|server-derived", appWideOnly = true, legacy = false,
        ) { _, _, _ -> WikTranslate.forgetAll() },
        ScopeSink(
            "display account map + prefs ledger + identity / picture ledgers + my picture file (DisplayPrefs)",
            "account|server-derived", appWideOnly = false, legacy = true,
        ) { ctx, server, appWide -> DisplayPrefs.forgetAccount(ctx, server, appWide) },
        ScopeSink(
            "terms seen, last room, pending message link (WikPrefs)",
            "(server,account)|device-only", appWideOnly = false, legacy = false,
        ) { ctx, server, appWide -> WikPrefs.forgetAccountData(ctx, server, appWide) },
        ScopeSink(
            "bookmarks (BookmarkStore)",
            "(server,account)|server-derived", appWideOnly = false, legacy = true,
        ) { ctx, server, _ ->
            if (server.isBlank()) WikPrefs.setBookmarkIdsJson(ctx, "")
            else BookmarkStore.replace(ctx, server, emptySet())
        },
        ScopeSink(
            "room posts + Wik page rows (RoomStore)",
            "(server,account)|server-derived", appWideOnly = false, legacy = true,
        ) { ctx, server, _ -> RoomStore.forgetOrigin(ctx, server) },
        ScopeSink(
            "link cards kept on the phone (CardStore)",
            "(origin,url)|server-derived", appWideOnly = false, legacy = false,
        ) { ctx, _, _ -> CardStore.forgetAll(ctx) },
        ScopeSink(
            "notification marks + posted room notes (WikNotify)",
            "(server,account)|server-derived", appWideOnly = false, legacy = true,
        ) { ctx, server, _ -> WikNotify.forgetOrigin(ctx, server) },
        ScopeSink(
            "rooms list entries a server answered + forgotten rooms (RoomRegistry)",
            "(server,account)|server-derived", appWideOnly = false, legacy = true,
        ) { ctx, server, _ -> forgetRegistry(ctx, server, switching = switchingNow) },
        ScopeSink(
            "people looks + my tier (PeopleLooks)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { ctx, _, _ -> PeopleLooks.forgetAccount(ctx) },
        ScopeSink(
            "people colours (PeopleColors)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { _, _, _ -> PeopleColors.forgetAll() },
        ScopeSink(
            "presence, users, follow graph (IdentityRepository)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { _, _, _ -> IdentityRepository.forgetAccount() },
        ScopeSink(
            "my remembered picture value (IdentityIcon)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { ctx, _, _ -> IdentityIcon.forgetMine(ctx) },
        ScopeSink(
            "vanity mine + equip (WikVanity)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { ctx, _, _ -> WikVanity.forgetAccount(ctx) },
        ScopeSink(
            "hashtag favourites + visits (WikHashtags)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { _, _, _ -> WikHashtags.forgetAccount() },
        ScopeSink(
            "folder picture caps per server (FolderPicture)",
            "(server,account)|server-derived", appWideOnly = false, legacy = true,
        ) { _, server, _ -> FolderPicture.forgetOrigin(server) },
        ScopeSink(
            "member / public rows per server (GenericVisits)",
            "(server,account)|server-derived", appWideOnly = false, legacy = true,
        ) { _, server, _ -> GenericVisits.forgetOrigin(server) },
        ScopeSink(
            "queued call reports (CallLog) -- dropped, never flushed under the new account",
            "(server,account)|device-only", appWideOnly = false, legacy = false,
        ) { ctx, server, _ -> CallLog.dropFor(ctx, server) },
        ScopeSink(
            "opened-file copies (DownloadSave cacheDir/open)",
            "account|server-derived", appWideOnly = true, legacy = true,
        ) { ctx, _, _ -> DownloadSave.forgetOpened(ctx) },
        ScopeSink(
            "pictures (ImageCache memory + cacheDir/wik_images)",
            "by file id|server-derived", appWideOnly = true, legacy = true,
        ) { ctx, _, _ ->
            // The directory does not belong on the main thread.
            val app = ctx.applicationContext
            // Eviction runs on its own thread with the application context. The sink returns at
            // once, and the thread keeps no Activity alive.
            Thread({ ImageCache.evictAll(app) }, "WikAccountEvictImages").start()
        },
        ScopeSink(
            "videos (MediaCache)",
            "by file id|server-derived", appWideOnly = true, legacy = true,
        ) { ctx, _, _ ->
            // The directory does not belong on the Main Thread.
            val app = ctx.applicationContext
            // Same pattern as the picture cache: the video cache is evicted off the calling
            // thread, using the application context.
            Thread({ MediaCache.evictAll(app) }, "WikAccountEvict").start()
        },
        ScopeSink(
            "film resume place (InlineVideo)",
            "post id|device", appWideOnly = false, legacy = false,
        ) { _, _, _ ->
            if (Looper.myLooper() == Looper.getMainLooper()) InlineVideo.forgetPlace()
            else main.post { InlineVideo.forgetPlace() }
        },
    )

    /** Deliberately left behind on an account change -- and why it is right to
     *  do so. Kept so a switched-AWAY sink is a decision, not an omission. */
    private val KEPT: List<Pair<String, String>> = listOf(
        "foreign faces index (AvatarRepair, prefs wik_foreign_faces: sha256 of a picture -> the account whose OWN row showed it)" to
            "device-kept: it is the evidence AvatarRepair needs AFTER a switch (a picture of the old " +
            "account written under the new one) -- an account-scoped copy would be wiped by the very " +
            "change that makes it necessary. Privacy: hashes and public account ids only, never a " +
            "picture, never this phone's own account; bounded (512, least recently seen first); never " +
            "leaves the phone.",
    )

    /**
     * One store that an account change clears. clear receives the context, a scope entry (a
     * normalised server URL, or "" for every server) and whether the change is app-wide. name
     * feeds sinkNames and the log lines, and migrate also matches on its prefix.
     */
    private class ScopeSink(
        val name: String,
        /** what it holds + what must be tagged, in one line */
        val tag: String,
        /** cleared only when the change spans every server */
        val appWideOnly: Boolean,
        /** cleared once on the first run of the owner-tagged build */
        val legacy: Boolean,
        val clear: (Context, String, Boolean) -> Unit,
    )

    /**
     * Exposes the names only; the clear lambdas stay private.
     */
    fun sinkNames(): List<String> = SINKS.map { it.name }
    /**
     * Names of the stores an account change leaves in place, taken from KEPT.
     */
    fun keptNames(): List<String> = KEPT.map { it.first }

    // ---- the token behind a server -------------------------------------

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * True while a change has held sends for this server or for all servers. onAccountChanged and
     * migrate set the holds, and releasePrefs lifts them.
     */
    fun prefsHeld(ctx: Context, server: String): Boolean {
        val prefs = prefs(ctx)
        return prefs.getBoolean(KEY_HELD_ALL, false) ||
            prefs.getBoolean(KEY_HELD + RoomRegistry.serverKey(server), false)
    }

    fun releasePrefs(ctx: Context, server: String) {
        // Also removes the app-wide flag, so releasing one server lifts an app-wide hold as well.
        prefs(ctx).edit().remove(KEY_HELD + RoomRegistry.serverKey(server)).remove(KEY_HELD_ALL).apply()
        Log.i(TAG, "prefs sends released at ${RoomRegistry.hostOf(server)}: the new account's own prefs are in place")
    }

    fun ownerOf(ctx: Context, server: String): String? {
        // A blank server never has a recorded owner.
        if (server.isBlank()) return null
        return prefs(ctx).getString(KEY_OWNER + RoomRegistry.serverKey(server), null)
    }

    /** Keeps the token fingerprint of an already owned server in step with a renewed token. */
    fun noteRenewal(ctx: Context, server: String, renewed: String) {
        // A blank server or token changes nothing.
        if (server.isBlank() || renewed.isBlank()) return
        val key = RoomRegistry.serverKey(server)
        val prefs = prefs(ctx)
        // Only servers that already have an owner get a new fingerprint. For a blank-account
        // answer, noteAnswer decides a switch by fingerprint, so a stale fingerprint would make
        // the renewed token look like another account.
        if (prefs.getString(KEY_OWNER + key, null) == null) return
        prefs.edit().putString(KEY_TOKEN + key, fingerprint(renewed)).apply()
    }

    fun currentAccount(ctx: Context): String {
        val app = ctx.applicationContext
        // The wallet claim of the app JWT while WikPrefs reports it valid; otherwise "".
        return if (WikPrefs.isJwtValid(app)) claimOf(WikPrefs.getJwtToken(app)) else ""
    }

    /**
     * Records the account [server] answered for. Returns true when it differs
     * from the recorded owner; the change has then already been applied.
     */
    fun noteAnswer(ctx: Context, server: String, account: String, token: String, via: String): Boolean {
        val app = ctx.applicationContext
        // Migration runs first, so owners recorded from the stored tokens exist before the
        // comparison. Without it, the first answer after an upgrade would simply be adopted.
        migrate(app)
        // A blank server is never recorded, and noteAnswer reports no change for it.
        if (server.isBlank()) return false
        val key = RoomRegistry.serverKey(server)
        val prefs = prefs(app)
        // A blank account falls back to the token's own claim.
        val now = account.trim().ifBlank { claimOf(token) }
        // OfferedServers is told the account this server answered for before the owner comparison
        // below.
        OfferedServers.noteServerAccount(app, server, now)
        return synchronized(this) {
            val stored = prefs.getString(KEY_OWNER + key, null)
            val fp = fingerprint(token)
            // Compared against "" when no fingerprint is stored, so a non-blank token on a server
            // without one counts as changed.
            val tokenChanged = fp.isNotBlank() && fp != prefs.getString(KEY_TOKEN + key, "")
            // With no recorded owner, the account is adopted. With a blank account, a switch is
            // decided by fingerprint. Otherwise the claims are compared: stored "a" and now "b" is a
            // switch, while stored "a", now "" and the same token is not.
            val switched = when {
                stored == null -> false
                now.isBlank() -> tokenChanged
                else -> now != stored
            }
            // A verify sign-in at a server that no nearby room lists adds that server to KeptServers.
            if (via.startsWith("verify:") && !nearbyOrigin(app, server)) {
                KeptServers.add(app, server, "signin")
            }

            // The owner or fingerprint is written only when it actually differs, avoiding a prefs
            // write on every answer.
            if (!switched) {
                if (stored != now || tokenChanged) {
                    prefs.edit().putString(KEY_OWNER + key, now).putString(KEY_TOKEN + key, fp).apply()
                }
                if (stored == null) {
                    android.util.Log.i(TAG, "owner adopted at ${RoomRegistry.hostOf(server)} via=$via account=${short(now)}")
                }
                // Only the first non-blank adoption checks whether the account that signed out earlier
                // has come back.
                if (stored == null && now.isNotBlank()) afterSignOutAdoption(app, now, via)
                return false
            }

            // The tear-down runs before the new owner is written, so it still reads the old records.
            // Its filter of other servers compares their owners against the new account.
            onAccountChanged(app, server, stored ?: "", now, token, via)
            prefs.edit().putString(KEY_OWNER + key, now).putString(KEY_TOKEN + key, fp).apply()
            // True tells the caller that the change has already been applied.
            true
        }
    }

    /**
     * The person signed out: the fingerprints of every recorded owner are
     * remembered for [afterSignOutAdoption], every server's account changes,
     * and the owner and token records are dropped.
     */
    fun signedOutByPerson(ctx: Context, why: String) {
        val app = ctx.applicationContext
        migrate(app)
        // Reads every entry so that all owner| keys can be found.
        val all = prefs(app).all
        val accountClaims = all.filterKeys { it.startsWith(KEY_OWNER) }
            .values.filterIsInstance<String>().filter { it.isNotBlank() }
            .map { OfferedServers.fingerprint(it) }
        val prev = prefs(app).getString(KEY_SIGNED_OUT, "")?.split(",")?.filter { it.isNotBlank() }.orEmpty()
        // Merges with fingerprints left by earlier sign-outs that no later adoption has consumed,
        // without duplicates.
        val signedOutAnyAccount = (prev + accountClaims).distinct()
        if (signedOutAnyAccount.isNotEmpty()) {
            prefs(app).edit().putString(KEY_SIGNED_OUT, signedOutAnyAccount.joinToString(",")).apply()
        }
        // A blank server makes the change app-wide with scope [""], so every sink clears
        // everything.
        onAccountChanged(app, "", "", "", "", "sign-out:$why")
        val editor = prefs(app).edit()
        // Prefs are read again after the tear-down. Only owner and token records are removed; held
        // flags and signed_out_as stay.
        for (k in prefs(app).all.keys) {
            if (k.startsWith(KEY_OWNER) || k.startsWith(KEY_TOKEN)) editor.remove(k)
        }
        editor.apply()
    }

    /**
     * First run of the owner-tagged build: clears the legacy stores once and
     * records the owners from the stored tokens.
     */
    fun migrate(ctx: Context) = synchronized(this) {
        val app = ctx.applicationContext
        val prefs = prefs(app)
        // Inside the lock, a second caller sees the version that the first caller wrote and
        // returns, so the legacy clear runs once.
        if (prefs.getInt(KEY_VERSION, 0) >= VERSION) return@synchronized

        // In account sync mode, all prefs sends are held until releasePrefs.
        if (DisplayPrefs.getSyncMode(app) == "account") {
            prefs.edit().putBoolean(KEY_HELD_ALL, true).apply()
        }
        var cleared = 0
        for (sink in SINKS) {
            // Only sinks marked legacy are cleared on this first run; the others start empty or
            // hold nothing from before.
            if (!sink.legacy) continue
            try {
                // The display sink is skipped when sync mode is not account.
                if (sink.name.startsWith("display account map") &&
                    DisplayPrefs.getSyncMode(app) != "account") {
                    android.util.Log.i(TAG, "legacy: Device only sync -- the display map and its ledgers are this phone's own choice, kept")
                    continue
                }
                // The rooms-list sink is bypassed so that forgotten-room marks survive the legacy
                // clear.
                if (sink.name.startsWith("rooms list")) {
                    forgetRegistry(app, "", keepForgotten = true)
                } else sink.clear(app, "", true)
                // Counts sinks cleared without throwing; a failing sink is logged and the rest
                // still run.
                cleared++
            } catch (e: Exception) {
                android.util.Log.w(TAG, "legacy clear failed: ${sink.name}: ${e.javaClass.simpleName}")
            }
        }

        val stamped = HashMap<String, String>()
        val fingerprints = HashMap<String, String>()
        // Each origin with a session gets its owner from its own server token's claim, plus that
        // token's fingerprint.
        for (origin in WikPrefs.sessionOrigins(app)) {
            val token = WikPrefs.getServerToken(app, origin)
            val account = claimOf(token)
            if (account.isNotBlank()) {
                stamped[RoomRegistry.serverKey(origin)] = account
                fingerprints[RoomRegistry.serverKey(origin)] = fingerprint(token)
            }
        }
        // Trusted servers without a server token of their own take the app session's account.
        val appToken = WikPrefs.getJwtToken(app)
        // A trusted origin with no claim from a server token gets the app JWT's claim as its
        // owner. It gets no fingerprint.
        val appAccount = claimOf(appToken)
        if (appAccount.isNotBlank()) {
            val fallbackOrigins = (RoomRegistry.knownOrigins(app) + HOME_SERVER)
                .filter { RoomRegistry.isTrustedOrigin(app, it) }
            for (origin in fallbackOrigins) {
                val key = RoomRegistry.serverKey(origin)
                if (key !in stamped) stamped[key] = appAccount
            }
        }

        val editor = prefs.edit()
        for ((key, account) in stamped) {
            // An owner already recorded is never overwritten here.
            if (!prefs.contains(KEY_OWNER + key)) {
                editor.putString(KEY_OWNER + key, account)
                fingerprints[key]?.let { editor.putString(KEY_TOKEN + key, it) }
            }
        }
        // The version is written in the same editor as the owners, so both land together.
        editor.putInt(KEY_VERSION, VERSION).apply()

        android.util.Log.i(TAG, "legacy: owners recorded from the stored tokens for ${stamped.size} server(s)")
        // Bumping epoch changes every gen and genAll, so any snapshot taken before migration is
        // stale.
        epoch++
        android.util.Log.i(TAG, "legacy: first run of the owner-tagged build -- $cleared server-derived stores cleared once, nobody signed out")
    }

    /** First 8 bytes of the token's SHA-256 in hex: a fingerprint, not the token. */
    private fun fingerprint(token: String): String {
        // A blank token has the fingerprint "", which noteAnswer never treats as a token change.
        if (token.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        // Eight bytes become 16 lowercase hex characters. Locale.ROOT keeps the digits ASCII in
        // every locale.
        return digest.take(8).joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    /**
     * Logs say only whether an account is present, never its value.
     */
    private fun short(a: String) = if (a.isBlank()) "-" else "set"

    // ---- the tear-down ---------------

    // True while the sinks run for a change to a signed-in account.
    @Volatile private var switchingNow = false

    private fun onAccountChanged(app: Context, server: String, old: String, now: String, token: String, via: String) {
        // The host is normalised for listeners and sink scope; stays "" for an every-server
        // change.
        val host = if (server.isBlank()) "" else RoomRegistry.normaliseUrl(server)
        val preferences = prefs(app)
        // Other signed-in servers whose recorded owner is not the new account.
        val sessionOrigins = if (server.isNotBlank() && now.isNotBlank()) {
            // Other servers count only if they have a session and a recorded owner that is not the
            // new account. A missing owner gives null, which does not equal true.
            val incomingKey = RoomRegistry.serverKey(server)
            WikPrefs.sessionOrigins(app).filter { origin ->
                val key = RoomRegistry.serverKey(origin)
                key != incomingKey && preferences.getString(KEY_OWNER + key, null)?.let { it != now } == true
            }
        } else emptyList()
        // App-wide when signing out, when the changing server is trusted, or when any affected
        // other server is trusted.
        val appWide = server.isBlank() || RoomRegistry.isTrustedOrigin(app, server) ||
            sessionOrigins.any { RoomRegistry.isTrustedOrigin(app, it) }
        // App-wide bumps epoch, which invalidates every server. Otherwise only this server's
        // counter moves; the other affected servers move on the next line.
        if (appWide) epoch++ else gens.merge(RoomRegistry.serverKey(server), 1L, Long::plus)
        for (origin in sessionOrigins) gens.merge(RoomRegistry.serverKey(origin), 1L, Long::plus)

        // Hold the prefs sends before anything is cleared; [releasePrefs] lifts it.
        val editor = preferences.edit().putBoolean(if (appWide) KEY_HELD_ALL else KEY_HELD + RoomRegistry.serverKey(server), true)
        // Each affected other server is held too, all in one apply.
        for (origin in sessionOrigins) editor.putBoolean(KEY_HELD + RoomRegistry.serverKey(origin), true)
        editor.apply()

        // For example, a change at an untrusted server X that also affects server Y gives the
        // scope [X normalised, Y normalised]. An app-wide change gives [""].
        val scope = if (appWide) listOf("") else listOf(host) + sessionOrigins.map { RoomRegistry.normaliseUrl(it) }

        // Each live listener hears once per scope entry; one listener's exception neither stops
        // the others nor the tear-down.
        fun speak() {
            for (weak in listeners) {
                val l = weak.get() ?: continue
                for (s in scope) {
                    try { l.onAccountChanged(s, appWide) }
                    catch (e: Exception) { android.util.Log.w(TAG, "listener: $e") }
                }
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) speak() else main.post { speak() }

        // Cancels by serverKey of the changing host and the affected servers, or every flight when
        // app-wide.
        cancelFlights(if (appWide) setOf("") else
            (listOf(host) + sessionOrigins).map { RoomRegistry.serverKey(it) }.toSet(), via)

        // Only a change to a signed-in account runs the rooms-list sink with switching semantics.
        // The finally resets the flag even if a sink loop throws.
        switchingNow = now.isNotBlank()
        var cleared = 0
        try {
            for (sink in SINKS) {
                // appWideOnly sinks hold data that is not per server, so a per-server change
                // leaves them alone.
                if (sink.appWideOnly && !appWide) continue
                for (s in scope) {
                    // Failures are isolated per sink and scope entry; cleared counts the
                    // successful pairs.
                    try {
                        sink.clear(app, s, appWide)
                        cleared++
                    } catch (e: Exception) {
                        Log.w(TAG, "clear failed: ${sink.name}: ${e.javaClass.simpleName}")
                    }
                }
            }
        } finally {
            switchingNow = false
        }

        // The app session of the previous account stops its pushes at the
        // servers that carried it.
        val before = WikPrefs.getJwtToken(app)
        // Runs only when app-wide and the app JWT before the change differs from the new token.
        if (appWide && before.isNotBlank() && before != token) {
            // Affected other servers are skipped because the loop below ends their sessions.
            val members = sessionOrigins.map { RoomRegistry.serverKey(it) }.toSet()
            // The changing server joins the candidates only if its own server token is not the new
            // token.
            val rawServer = if (server.isNotBlank() && WikPrefs.getServerToken(app, server) != token)
                RoomRegistry.serverKey(server) else ""
            // Candidates are known origins, the home server and possibly the changing server. They
            // are filtered to those that may carry the old app session and de-duplicated by
            // serverKey.
            for (fpHost in (RoomRegistry.knownOrigins(app) + HOME_SERVER +
                if (rawServer.isBlank()) emptyList() else listOf(server))
                .filter { RoomRegistry.mayCarryAppSession(app, it, before) }
                .distinctBy { RoomRegistry.serverKey(it) }) {
                if (RoomRegistry.serverKey(fpHost) in members) continue
                if (RoomRegistry.serverKey(fpHost) == RoomRegistry.serverKey(server)) {
                    if (rawServer.isBlank()) continue
                } else if (now.isNotBlank() &&
                    preferences.getString(KEY_OWNER + RoomRegistry.serverKey(fpHost), null) == now) {
                    continue
                }
                // The previous app JWT is passed so push deletion acts for the account that
                // carried it.
                try { WikPush.onAuthRefused(app, fpHost, true, before) }
                catch (e: Exception) { android.util.Log.w(TAG, "push delete not started: ${e.javaClass.simpleName}") }
            }
        }

        // The other servers' sessions belong to the previous account: they end.
        for (origin in sessionOrigins) {
            // Each affected server loses its push, its server token and, if trusted, the old app
            // session it refused.
            val why = "account changed at " + RoomRegistry.hostOf(server)
            try { WikPush.onAuthRefused(app, origin, true) }
            catch (e: Exception) { android.util.Log.w(TAG, "push delete not started: ${e.javaClass.simpleName}") }
            WikPrefs.removeServerToken(app, origin, why)
            if (before.isNotBlank() && before != token && RoomRegistry.isTrustedOrigin(app, origin)) {
                WikPrefs.dropRefusedSession(app, origin, before, why)
            }
        }

        // Logs presence flags and counts only, never account values.
        android.util.Log.i(TAG, "account changed at " +
            (if (server.isBlank()) "every server" else RoomRegistry.hostOf(server)) +
            " via=$via old=${short(old)} new=${short(now)} appWide=$appWide stores=$cleared " +
            "sessions_ended=${sessionOrigins.size}")
    }

    // ---- which servers this signed-out user keeps ----------------------

    private fun afterSignOutAdoption(app: Context, now: String, via: String) {
        val p = prefs(app)
        // Claims are consumed once, whether or not the new account is a different one.
        val claims = p.getString(KEY_SIGNED_OUT, "")?.split(",")?.filter { it.isNotBlank() }.orEmpty()
        if (claims.isEmpty()) return
        p.edit().remove(KEY_SIGNED_OUT).apply()
        // KeptServers decides from the signed-out fingerprints and the new account's fingerprint
        // whether this is a different person.
        if (!KeptServers.isSwitchAfterSignOut(claims, OfferedServers.fingerprint(now))) {
            android.util.Log.i(TAG, "signed in again as the account that signed out (via=$via): the kept rooms stay")
            return
        }
        android.util.Log.i(TAG, "a different account signed in after a sign-out (via=$via): kept servers keep their default rooms only")
        // A different account keeps only what KeptServers allows under switching, across every
        // server.
        forgetRegistry(app, "", keepForgotten = true, switching = true)
    }

    private fun nearbyOrigin(app: Context, origin: String): Boolean {
        val key = RoomRegistry.serverKey(origin)
        // True when any nearby room lists the origin. If the registry cannot be loaded, the result
        // is false, so noteAnswer treats the origin as not nearby.
        return try { RoomRegistry.load(app).any { it.isNearby && it.serverUrls.any { u -> RoomRegistry.serverKey(u) == key } } }
        catch (e: Exception) { false }
    }

    /**
     * Removes the rooms-list entries a server answered for [filterServer]
     * ("" for every server), except those [KeptServers] keeps, and unless
     * [keepForgotten], the forgotten-room marks of that server.
     */
    private fun forgetRegistry(ctx: Context, filterServer: String, keepForgotten: Boolean = false, switching: Boolean = false) {
        // A blank key matches every server in onServer.
        val key = if (filterServer.isBlank()) "" else RoomRegistry.serverKey(filterServer)
        // A blank key matches every server.
        fun onServer(url: String) = key.isBlank() || RoomRegistry.serverKey(url) == key
        // KeptServers is seeded before any entry is judged by it.
        KeptServers.seedOnce(ctx)
        val all = RoomRegistry.load(ctx)
        val remaining = all.filter {
            // Nearby rooms and rooms without a server room id are always kept.
            if (it.isNearby || it.serverRoomId.isBlank()) return@filter true
            // Rooms on other servers are kept; KeptServers decides the rest, given whether any of
            // the room's URLs is kept.
            if (!it.serverUrls.any { u -> onServer(u) }) return@filter true
            KeptServers.keepsEntry(it, it.serverUrls.any { u -> KeptServers.isKept(ctx, u) }, switching)
        }
        // Counts the server rooms on the filtered servers that KeptServers let stay.
        val keptRooms = remaining.count { r ->
            !r.isNearby && r.serverRoomId.isNotBlank() && r.serverUrls.any { u -> onServer(u) }
        }
        if (keptRooms > 0) {
            Log.i(TAG, "rooms list: $keptRooms entries of kept servers stay" +
                (if (switching) " (switch: default rooms only)" else ""))
        }
        // The registry is saved only when an entry was actually removed.
        if (remaining.size != all.size) {
            RoomRegistry.save(ctx, remaining)
            val keptIds = remaining.map { it.id }.toSet()
            val removedHosts = all.filter { it.id !in keptIds }
                .flatMap { it.serverUrls }
                .filter { onServer(it) }
                .map { RoomRegistry.hostOf(it) }
                .distinct()
            for (host in removedHosts) {
                android.util.Log.i("WikOrigin", "origin removed host=$host by=forgetRegistry")
            }
        }
        // Forgotten marks begin with a server before '|'; marks on the filtered servers go unless
        // keepForgotten is set.
        val forgot = WikPrefs.getForgottenRoomsJson(ctx)
        if (forgot.isNotBlank() && !keepForgotten) {
            val left = try {
                val arr = JSONArray(forgot)
                (0 until arr.length()).map { arr.optString(it, "") }
                    .filter { it.isNotBlank() && !onServer(it.substringBefore('|')) }
            } catch (e: Exception) {
                // Unparsable JSON leaves no marks, so "" is written.
                emptyList()
            }
            WikPrefs.setForgottenRoomsJson(ctx, if (left.isEmpty()) "" else JSONArray(left).toString())
        }
        // Logs the count of entries removed and the filtered host.
        android.util.Log.i(TAG, "rooms list: ${all.size - remaining.size} server room entries removed on " +
            if (key.isBlank()) "every server" else RoomRegistry.hostOf(key))
    }

    // ---- internals ------------------------------------------------------

    /** The trimmed "wallet" claim of a JWT's payload, or "" when it cannot be read. */
    private fun claimOf(token: String): String {
        return try {
            // A JWT needs exactly three dot-separated parts; anything else gives "".
            val parts = token.split(".")
            if (parts.size != 3) return ""
            // The payload is decoded as unpadded base64url. Any decoding or JSON failure falls to
            // the catch, which returns "".
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            JSONObject(payload).optString("wallet", "").trim()
        } catch (e: Exception) { "" }
    }
}
