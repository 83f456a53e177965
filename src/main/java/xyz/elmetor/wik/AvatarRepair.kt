/*
 * Replaces my avatar on a non-hub server with the hub's picture when the server's picture proves
 * to be another account's face. Sightings enter through note(), which queues other accounts'
 * upload ids in pending after a trust check. maybe() runs the value-only gates of
 * whyNotBeforeBytes and starts at most one compare() per server. compare() fetches both pictures,
 * hashes pending uploads to learn whose face the server's picture is, and takes the verdict from
 * whyNotWithBytes. Learned SHA-to-account records persist in shared preferences; the other maps
 * and sets are in-memory state shared across coroutines.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AvatarRepair {
    private const val TAG = "WikIdentity"
    private const val FACES = "wik_foreign_faces"
    /**
     * learn() trims this map to FACES_MAX - 1 entries before it adds a new key, so the stored map
     * never passes 512.
     */
    private const val FACES_MAX = 512
    private val HUB get() = WikConstants.hubOrigin("https://hub.example")

    // The per-server daily bound on repair attempts.
    const val PER_DAY = 3

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others; the IO dispatcher
     * suits the blocking fetches and preference reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // servers with a comparison in flight -- one pass per server at a time.
    internal val busy: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Bounds pending, and also the tried and failed sets in hashPending.
     */
    private const val PENDING_MAX = 512
    /**
     * 10 * 60 * 1000 = 600,000 ms, so a trust answer is reused for ten minutes.
     */
    private const val TRUST_TTL_MS = 10 * 60 * 1000L
    /**
     * A single compare() fetches at most 64 pending uploads, newest first.
     */
    private const val FETCH_PER_CHECK = 64
    // how long a finished comparison of the same (server, here, hub) values is not redone
    private const val RECHECK_MS = 6 * 3600 * 1000L
    /**
     * rerunQueued stays true until this delay ends, so a burst of admissions within 3 s collapses
     * into one re-run.
     */
    private const val RERUN_DELAY_MS = 3000L
    /**
     * Insertion order of the LinkedHashSet makes first() the oldest sighting, which is evicted
     * first.
     */
    private const val SEEN_MAX = 1024

    // upload id -> (origin, account it was seen for), waiting to be fetched and hashed
    private val pending = LinkedHashMap<String, Pair<String, String>>()
    // ids already fetched, or whose one retry after a failed fetch is spent
    private val tried = LinkedHashSet<String>()
    // ids whose fetch failed once
    private val failed = LinkedHashSet<String>()
    // "origin|id|account" sightings already passed on to admit()
    private val seen = LinkedHashSet<String>()

    // server key -> (trusted, when it was looked up)
    private val trust = ConcurrentHashMap<String, Pair<Boolean, Long>>()

    // server key -> a comparison held as "divergent, provenance unknown", re-asked
    // when new pending ids are admitted
    internal val divergent = ConcurrentHashMap<String, Waiting>()
    // server key -> (origin, named) of a comparison waiting for the hub's picture
    private val waitingHub = ConcurrentHashMap<String, Pair<String, String>>()
    // "key|here|hub" -> when that comparison was last made
    private val checkedAt = ConcurrentHashMap<String, Long>()
    // one delayed re-run of the divergent comparisons at a time
    internal val rerunQueued = AtomicBoolean(false)

    /** A held comparison: what the verdict will be recomputed against. */
    internal class Waiting(val origin: String, val named: String, val sha: String)

    /**
     * Keys are "server|value|message", so the same reason for the same picture value is logged
     * only once.
     */
    private val said: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Why a repair can NOT be attempted before any bytes are fetched, or null
     *  when it may proceed. */
    internal fun whyNotBeforeBytes(server: String, hub: String, ownerHere: String?,
                                   ownerHub: String?, named: String, heardHere: String?,
                                   heardHub: String?, pickOwedToHub: Boolean,
                                   fixedValue: String?, today: Int,
                                   noRouteValue: String?): String? {
        // A blank server key is refused with the same reason as the hub, and maybe() treats that
        // reason as a hub sighting.
        if (server.isBlank() || server == hub) return "it is the hub"
        val owner = ownerHere ?: ""
        if (owner.isBlank()) return "its account is not known"
        if (named.isNotBlank() && named != owner) return "it named another account"
        // A null hub owner becomes "", which can never equal the non-blank owner checked above.
        if ((ownerHub ?: "") != owner) return "the hub is not known to be the same account"
        // customIconId returning null means the value is not a custom upload, so there is nothing
        // to compare.
        if (IconPackManager.customIconId(heardHere) == null) return "it holds no picture of me"
        if (heardHub == null) return "the hub's picture of me is not heard yet"
        if (IconPackManager.customIconId(heardHub) == null) return "the hub holds no picture of me"
        if (pickOwedToHub) return "a picture picked here is still owed to the hub"
        // Both values are compared trimmed, so a value this server was already repaired over is
        // not repaired a second time.
        if (fixedValue != null && fixedValue == (heardHere ?: "").trim()) return "already repaired over this value"
        if (noRouteValue != null && noRouteValue == (heardHere ?: "").trim()) return "it has no /me/avatar (404 for this value)"
        // Int.MAX_VALUE is checked before the bound; otherwise today counts attempts, so 2 lets
        // the repair go ahead and 3 blocks it.
        if (today == Int.MAX_VALUE) return "the bound's record is unreadable or later than now (held, fail safe)"
        if (today >= PER_DAY) return "the bound (${PER_DAY} in 24 h) is reached"
        return null
    }

    /** The verdict once the pictures' SHAs are known, or null when the repair
     *  may go ahead. */
    internal fun whyNotWithBytes(owner: String, shaHere: String?, shaHub: String?,
                                 foreignHere: String?, foreignHub: String?,
                                 fileTag: String?, fileSha: String?): String? {
        // Unreadable pictures are ruled out before equality, so "same" is only returned for two
        // real hashes.
        if (shaHub == null) return "the hub's picture could not be read"
        if (shaHere == null) return "its picture could not be read"
        // compare() treats "same" as a finished check with nothing to do, not as a refusal.
        if (shaHere == shaHub) return "same"
        // If the hub's own picture is already known as someone else's face, writing it would only
        // copy the wrong face.
        if (foreignHub != null && foreignHub != owner) return "the hub's own picture of me is another account's face"
        // the picture here is known to be another account's face, either from
        // a fetched upload or from the own file's tag
        val another = foreignHere != null && foreignHere != owner
        // Example: owner "alice", fileTag "bob" and fileSha equal to shaHere make this true; a tag
        // naming the owner or a different SHA leaves it false.
        val fileNamed = !fileTag.isNullOrBlank() && fileTag != owner && fileSha != null && fileSha == shaHere
        // A repair goes ahead only when at least one source proves the picture here is foreign; a
        // bare difference is held.
        if (!another && !fileNamed)
            return "divergent, provenance unknown"
        return null
    }

    /** A picture value was seen for [account] on [origin]: remember its upload
     *  id so its bytes can later tell whose face it is. */
    fun note(context: Context, origin: String, value: String?, account: String?) {
        val a = (account ?: "").trim()
        // Sightings without an account or origin are dropped before any work is queued.
        if (a.isBlank() || origin.isBlank()) return
        val id = IconPackManager.customIconId(value) ?: return
        val entry = "$origin|$id|$a"
        val added = synchronized(seen) {
            if (seen.add(entry)) {
                // The set is trimmed back to SEEN_MAX inside the same lock that added the entry.
                while (seen.size > SEEN_MAX) seen.remove(seen.first())
                true
            } else false
        }
        // A repeated sighting stops here, so admit() runs once per origin, id and account.
        if (!added) return
        // The coroutine holds only the application context, never the caller's possibly
        // short-lived context.
        val app = context.applicationContext
        scope.launch {
            try {
                admit(app, origin, id, a)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can stop; any other error is logged by
                // class name only.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "avatar repair index: ${e.javaClass.simpleName}")
            }
        }
    }

    private fun admit(ctx: Context, origin: String, id: String, account: String) {
        // Uploads from an untrusted origin are never queued for fetching.
        if (!trusted(ctx, origin)) return
        val ownerHere = AccountScope.ownerOf(ctx, origin) ?: ""
        val ownerHub = AccountScope.ownerOf(ctx, HUB) ?: ""
        // only uploads of accounts other than mine are worth hashing
        if (ownerHere.isBlank() || ownerHub.isBlank() || account == ownerHere || account == ownerHub) return
        synchronized(pending) {
            // An id already tried, or already pending for the same account, is left where it is.
            if (tried.contains(id) || pending[id]?.second == account) return
            // Removing before putting moves the id to the end of the insertion order, since put on
            // an existing key keeps its old place.
            pending.remove(id)
            pending[id] = origin to account
            // The oldest ids are dropped first once more than 512 are waiting.
            while (pending.size > PENDING_MAX) pending.remove(pending.keys.first())
        }
        // compareAndSet lets only the first caller queue a re-run; later callers see true and
        // skip.
        if (divergent.isNotEmpty() && rerunQueued.compareAndSet(false, true)) {
            scope.launch {
                delay(RERUN_DELAY_MS)
                // The flag is cleared before the loop, so admissions made during the re-run can
                // queue another one.
                rerunQueued.set(false)
                // Each held comparison goes back through maybe(), so every gate is re-checked and
                // a server that is busy is skipped.
                for ((_, w) in divergent) maybe(ctx, w.origin, w.named)
            }
        }
    }

    private fun trusted(ctx: Context, origin: String): Boolean {
        // Answers are cached per server key, so origins that share a key share one answer.
        val key = RoomRegistry.serverKey(origin)
        val now = System.currentTimeMillis()
        val cached = trust[key]
        // Both true and false answers are reused; a lookup at time t stands until t + 600,000 ms.
        if (cached != null && now - cached.second < TRUST_TTL_MS) return cached.first
        val ok = RoomRegistry.isTrustedOrigin(ctx, origin)
        trust[key] = ok to now
        return ok
    }

    /** A room's avatar just resolved: repair it if it is a picture of someone
     *  else on this server. Gen-checked before the write so an account switched
     *  mid-repair writes nothing. [named] is the account the sighting was about. */
    fun maybe(context: Context, origin: String, named: String) {
        // The account generation is captured now and checked again just before the write.
        val gen = AccountScope.gen(origin)
        val app = context.applicationContext
        val key = RoomRegistry.serverKey(origin)
        val hubKey = RoomRegistry.serverKey(HUB)
        val state = DisplayPrefs.avatarRepairState(app, origin)
        val owner = AccountScope.ownerOf(app, origin) ?: ""
        val reason = whyNotBeforeBytes(key, hubKey, owner, AccountScope.ownerOf(app, HUB),
            named.trim(), state.heardHere, state.heardHub, state.pickOwedToHub, state.fixedValue, state.today,
            state.noRouteValue)
        if (reason == "it is the hub") {
            // the hub's picture may just have arrived: wake the servers that waited on it
            val parked = waitingHub.entries.toList()
            waitingHub.clear()
            for ((_, v) in parked) maybe(app, v.first, v.second)
            return
        }
        if (reason != null) {
            // The message is keyed by the heard value, so each refusal logs once per picture
            // value.
            sayOnce(key, state.heardHere ?: "", "avatar repair not done on ${RoomRegistry.hostOf(origin)}: $reason")
            // A server refused on value checks is no longer held as divergent.
            divergent.remove(key)
            // Only servers waiting for the hub's picture are parked; every other refusal drops any
            // earlier parking.
            if (reason == "the hub's picture of me is not heard yet") waitingHub[key] = origin to named
            else waitingHub.remove(key)
            return
        }
        waitingHub.remove(key)
        // When a comparison for this server is already running, this sighting is dropped rather
        // than queued.
        if (!busy.add(key)) return  // one pass per server at a time
        val here = (state.heardHere ?: "").trim()
        val hub = (state.heardHub ?: "").trim()
        scope.launch {
            try {
                compare(app, origin, key, owner, named, here, hub, gen)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "avatar repair on ${RoomRegistry.hostOf(origin)} failed " +
                    "(${e.javaClass.simpleName}) -- nothing written")
            } finally {
                // busy is released whether compare() returns, throws or is cancelled.
                busy.remove(key)
            }
        }
    }

    /** The comparison proper, for a sighting that cleared maybe()'s value-only
     *  checks: fetch both pictures, compare them and, when allowed, write the
     *  hub's picture to this server. */
    private suspend fun compare(app: android.content.Context, origin: String,
                                key: String, owner: String, named: String,
                                here: String, hub: String, gen: Long) {
        val server = RoomRegistry.hostOf(origin)
        // A comparison is identified by the server and both picture values, so a new value on
        // either side forces a fresh check.
        val comparedKey = "$key|$here|$hub"
        val now = System.currentTimeMillis()
        val pendingEmpty = synchronized(pending) { pending.isEmpty() }
        // The same triple is skipped for 6 h (21,600,000 ms) unless pending uploads could now
        // identify the picture.
        checkedAt[comparedKey]?.let { if (now - it < RECHECK_MS && pendingEmpty) return@compare }
        // Either fetch may return null, which whyNotWithBytes turns into an unreadable-picture
        // reason.
        val hubBytes = bytesFrom(HUB, hub)
        val hereBytes = bytesFrom(origin, here)
        val shaHub = hubBytes?.let { sha(it) }
        val shaHere = hereBytes?.let { sha(it) }

        // the pictures differ and nobody is known for the one here: hash pending
        // uploads, newest first, until one turns out to be it
        if (shaHub != null && shaHere != null && shaHub != shaHere && foreignOf(app, shaHere) == null) {
            // The reversed copy puts the newest ids first, and the lock is held only to take the
            // copy.
            val ids = synchronized(pending) { pending.keys.toList().asReversed() }
            for (id in ids.take(FETCH_PER_CHECK)) {
                // A failing id yields null and the loop moves on; cancellation still propagates.
                val shaElse = try { hashPending(app, id) } catch (e: CancellationException) { throw e }
                    catch (_: Exception) { null }
                // hashPending has just stored this SHA's account, so foreignOf below now finds who
                // the picture here belongs to.
                if (shaElse != null && shaElse == shaHere) break
            }
        }
        val (fileTag, fileBytes) = DisplayPrefs.avatarOwnFile(app)

        val reason = whyNotWithBytes(owner, shaHere, shaHub,
            foreignOf(app, shaHere), foreignOf(app, shaHub), fileTag, fileBytes?.let { sha(it) })
        // The time is stored even for held verdicts, so they too are not recomputed within
        // RECHECK_MS.
        checkedAt[comparedKey] = now
        if (reason == "same") {
            sayOnce(key, here, "avatar repair: $server holds the hub's picture of me " +
                "($here = $hub) -- nothing to do")
            divergent.remove(key)
            return
        }
        if (reason != null) {
            sayOnce(key, here, "avatar repair not done on $server: $reason ($here)")
            // Only the unknown-provenance case is held, with shaHere kept so a later re-run can be
            // made against it.
            if (reason == "divergent, provenance unknown" && shaHere != null)
                divergent[key] = Waiting(origin, named, shaHere)
            else divergent.remove(key)
            return
        }
        divergent.remove(key)
        // A null verdict needs shaHub, so hubBytes is set here; the elvis only satisfies the type.
        val bytes = hubBytes ?: return

        // If the account changed since maybe() began, nothing is written.
        if (AccountScope.isStale(origin, gen, "avatar repair")) return
        // This is called before the write, so it runs even when repairAvatar returns null.
        DisplayPrefs.avatarRepairAttempt(app, origin)
        // A null result ends the pass without marking the value as repaired.
        val avatar = WikApi.repairAvatar(app, origin, bytes, gen, here) ?: return
        DisplayPrefs.avatarRepaired(app, origin, here)
        Log.i(TAG, "avatar repaired on $server: its picture of me ($here) was " +
            "another account's face -- the hub's picture ($hub, bytes=${bytes.size}, " +
            "fetched from the hub) written there, avatar=$avatar")
    }

    /** The bytes of a picture value, fetched from the given origin. */
    private fun bytesFrom(origin: String, value: String): ByteArray? {
        // Values that are not custom uploads have no id and give null without a fetch.
        val id = IconPackManager.customIconId(value) ?: return null
        return AvatarSeed.fetch(RoomRegistry.normaliseUrl(origin), id)
    }

    /**
     * Lowercase hex of SHA-256, 64 characters, used as the key in the faces map.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
        .joinToString("") { "%02x".format(it) }

    @Synchronized private fun foreignOf(app: android.content.Context, sha: String?): String? {
        if (sha == null) return null
        // Entries are stored as "account|time", so only the part before the first bar is returned.
        return app.getSharedPreferences(FACES, android.content.Context.MODE_PRIVATE)
            .getString(sha, null)?.substringBefore('|')
    }

    // records sha -> "account|time", dropping the oldest entries when full
    @Synchronized private fun learn(app: android.content.Context, sha: String, account: String) {
        val p = app.getSharedPreferences(FACES, android.content.Context.MODE_PRIVATE)
        val e = p.edit().putString(sha, "$account|${System.currentTimeMillis()}")
        // Only a new key can grow the map, so overwriting a known SHA never triggers a trim.
        if (!p.contains(sha)) {
            val all = p.all
            // Example: with 512 entries, 512 - 511 = 1 oldest is removed, and the new put brings
            // the map back to 512; entries whose time fails to parse sort as 0 and go first.
            if (all.size >= FACES_MAX) {
                all.entries
                    .sortedBy { (it.value as? String)?.substringAfterLast('|')?.toLongOrNull() ?: 0L }
                    .take(all.size - (FACES_MAX - 1)).forEach { e.remove(it.key) }
            }
        }
        // The removals and the put go out in one edit.
        e.apply()
    }

    // fetch a pending upload, hash it and record whose it is
    private fun hashPending(app: android.content.Context, id: String): String? {
        // Taking the id out before fetching keeps two callers from fetching it at once; an id
        // already taken gives null.
        val (origin, account) = synchronized(pending) { pending.remove(id) } ?: return null
        val bytes = try {
            AvatarSeed.fetch(RoomRegistry.normaliseUrl(origin), id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        synchronized(pending) {
            // a first failed fetch puts the id back for one more try
            if (bytes == null && failed.add(id)) pending[id] = origin to account
            else tried.add(id)
            while (tried.size > PENDING_MAX) tried.remove(tried.first())
            while (failed.size > PENDING_MAX) failed.remove(failed.first())
        }
        if (bytes == null) return null
        val sha = sha(bytes)
        // The face is recorded under the account the upload was seen for, which admit() ensured is
        // not mine.
        learn(app, sha, account)
        return sha
    }

    private fun sayOnce(server: String, id: String, message: String) {
        // Set.add returns false for a repeat, which suppresses the log line.
        if (said.add("$server|$id|$message")) Log.i(TAG, "$message (said once)")
    }
}
