/*
 * Keeps a registry of apps installed from hubs in private shared preferences, and runs background
 * passes that check some of them for a newer APK and hand it to the installer. runAll is the phone
 * entry point. It settles earlier installs and checks install permission and the session. It then
 * takes a non-blocking mutex, sweeps stale partial downloads and seeds hub apps at most daily.
 * Next it sends up to eight oldest-checked rows through one via a Port. one walks head, gate
 * checks, download, archive signer, a second head, the guards and the switches again, then commit,
 * and it returns an AppOutcome. runAll uses each outcome to remove a row, stamp its checkedAt, or
 * decide the fate of the per-package note that nudge held when it queued a unique worker.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Background updates for the apps Wik installed from hubs: a registry of rows, a pass that
 * checks each selected row against its room, and the held notes that pass decides on.
 */
object AutoUpdateApps {

    /**
     * Prefix of per-package preference keys, each holding one held note as JSON; settleHeld and
     * releaseStale find notes by scanning keys with this prefix.
     */
    private const val K_NOTE = "app_note|"
    /**
     * Preference key of the registry, stored as one JSON array string of row objects.
     */
    private const val K_REG = "app_registry"
    /**
     * Preference key of the time of the last seed that finished without an exception.
     */
    private const val K_SEEDED = "app_seeded_at"
    /**
     * Cache subfolder for partial downloads; fetch writes into it and sweepParts empties it of old
     * files.
     */
    private const val PART_DIR = "apk-part"

    /** A partial download untouched this long is swept. */
    const val PART_STALE_MS = 3L * 24 * 3_600_000

    /** The registry never holds more rows than this. */
    const val REGISTRY_MAX = 64

    private const val TAG = "WikAutoUpd"

    /**
     * Only ever used with tryLock in runAll, so a second concurrent pass returns at once instead
     * of waiting for the first.
     */
    private val passLock = kotlinx.coroutines.sync.Mutex()

    /** Posts a held note; replaceable so the note road can be tested. */
    @Volatile
    internal var poster: AutoUpdate.NotePoster = object : AutoUpdate.NotePoster {
        // The title is cut to 80 characters and falls back to a string resource when blank; the
        // note opens the crossroads intent for the note's ref and server.
        override fun post(ctx: Context, n: AutoUpdate.HeldNote) =
            WikNotify.note(ctx, n.kind, n.ref, n.title.take(80).ifBlank {
                tr(R.string.apps_note_update_title) },
                tr(R.string.apps_note_update_body), CrossroadsActivity.app(ctx, n.ref, n.server))
    }

    // ── facts + one test ───────────────────────────────────────────────

    data class Reg(val origin: String, val appRoom: String, val pkg: String, val checkedAt: Long)

    /**
     * One private preferences file holds the registry, the seed time and the held notes; going
     * through applicationContext gives the same file from any context.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("wik_auto_update", Context.MODE_PRIVATE)

    /**
     * A row without origin, room or pkg makes getString throw, and then the whole registry reads
     * as empty; elements that are not objects are skipped, and a missing checked_at reads as 0.
     */
    fun registered(ctx: Context): List<Reg> = try {
        val a = JSONArray(prefs(ctx).getString(K_REG, "[]"))
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Reg(it.getString("origin"), it.getString("room"), it.getString("pkg"),
                it.optLong("checked_at", 0))
        }
    } catch (c: Exception) {
        android.util.Log.w(TAG, "registry unreadable -- read as empty: ${c.javaClass.simpleName}")
        emptyList()
    }

    /**
     * The whole array is rewritten each time, and commit writes synchronously before returning.
     */
    private fun save(ctx: Context, rows: List<Reg>) {
        val a = JSONArray()
        rows.forEach {
            a.put(JSONObject().put("origin", it.origin).put("room", it.appRoom)
                .put("pkg", it.pkg).put("checked_at", it.checkedAt))
        }
        prefs(ctx).edit().putString(K_REG, a.toString()).commit()
    }

    /**
     * The row set with the row for [pkg] replaced. A row keeps its checkedAt only when origin and
     * room are unchanged; over [REGISTRY_MAX] the oldest-checked rows fall.
     */
    fun withRow(rows: List<Reg>, origin: String, appRoom: String, pkg: String): List<Reg> {
        // Origins are normalised and trimmed of trailing slashes, so rows compare by one form of
        // the origin.
        val o = RoomRegistry.normaliseUrl(origin).trimEnd('/')
        val prev = rows.firstOrNull { it.pkg == pkg }
        val kept = rows.filter { it.pkg != pkg }
        // A changed origin or room resets checkedAt to 0, which puts the row at the front of the
        // next selection.
        val same = prev != null && prev.origin == o && prev.appRoom == appRoom
        // The new row is appended, so an unchanged row that was not last still moves to the end
        // and the list no longer equals the input.
        val list = kept + Reg(o, appRoom, pkg, if (same) prev.checkedAt else 0L)
        // Over the cap the list is sorted by checkedAt ascending and the smallest values are
        // dropped; for example, 66 rows lose the two lowest, and rows at 0 sort first.
        return if (list.size <= REGISTRY_MAX) list
        else list.sortedBy { it.checkedAt }.drop(list.size - REGISTRY_MAX)
    }

    /**
     * Locks the object's monitor, shared with unregister, touch and afterApp, so registry
     * read-modify-write steps do not interleave within the process.
     */
    @Synchronized
    fun register(ctx: Context, origin: String, appRoom: String, pkg: String) {
        // Rows with a blank key are ignored rather than stored.
        if (pkg.isBlank() || appRoom.isBlank() || origin.isBlank()) return
        if (pkg == ctx.packageName) return   // Wik itself is never a row
        val l = registered(ctx)
            val row = withRow(l, origin, appRoom, pkg)
            // Data-class list equality: when nothing changed, nothing is written.
            if (row == l) return
            save(ctx, row)
        android.util.Log.i(TAG, "registry add pkg=$pkg app=${appRoom.take(8)}${row.size}")
    }

    /**
     * A package not in the registry is a no-op; why only reaches the log.
     */
    @Synchronized
    fun unregister(ctx: Context, pkg: String, why: String) {
        val l = registered(ctx)
        if (l.none { it.pkg == pkg }) return
        save(ctx, l.filter { it.pkg != pkg })
        android.util.Log.i(TAG, "registry sweep pkg=$pkg why=$why")
    }

    /**
     * Stamps only checkedAt for pkg, which moves that row behind the others in the next selection.
     */
    @Synchronized
    private fun touch(ctx: Context, pkg: String, now: Long) {
        val l = registered(ctx)
        save(ctx, l.map { if (it.pkg == pkg) it.copy(checkedAt = now) else it })
    }

    /** The rows looked at in one pass: oldest-checked first, at most eight. */
    fun selection(rows: List<Reg>): List<Reg> =
        rows.sortedBy { it.checkedAt }.take(8)

    /** Outcomes after which the row is removed from the registry. */
    fun sweeps(o: AppOutcome): Boolean =
        o == AppOutcome.GONE || o == AppOutcome.NOT_INSTALLED || o == AppOutcome.SIGNER ||
            o == AppOutcome.NOT_THIS_APP

    /**
     * A hub origin reads the global feature flag; any other origin reads the flag scoped to that
     * origin.
     */
    fun flagAt(origin: String): Boolean =
        if (xyz.elmetor.wik.RoomRegistry.isHubOrigin(origin)) WikFeatures.isOn("app_auto_update")
        else WikFeatures.isOn("app_auto_update", origin)

    /**
     * The flag counts when it is on globally or for any registered row's origin.
     */
    fun wanted(ctx: Context): Boolean {
        val rows = registered(ctx)
        return wantedFrom(
            hands = UpdateNotice.handsApks(),
            flag = WikFeatures.isOn("app_auto_update") || rows.any { flagAt(it.origin) },
            rows = rows.size,
            anyOn = rows.any { AutoUpdate.appOn(ctx, it.pkg) },
        )
    }

    /**
     * Whether the per-app switch is shown: an APK with a package, not desk, hands and a session
     * are all required; Wik itself depends on ownAvailable, other apps on the flag.
     */
    fun rowShown(isApk: Boolean, pkg: String, desk: Boolean, hands: Boolean, signedIn: Boolean,
                 self: Boolean, ownAvailable: Boolean, flag: Boolean): Boolean =
        isApk && pkg.isNotBlank() && !desk && hands && signedIn &&
        (if (self) ownAvailable else flag)

    // ── one app, through the protocol ──────────────────────────────────

    /** Everything a pass does on the world, so the pass itself can be tested in-process. */
    interface Port {
        fun flagOn(origin: String): Boolean
        fun appOn(pkg: String): Boolean
        fun installed(pkg: String): WikApps.Installed?
        fun logInstaller(pkg: String)
        // May throw ApiError; one maps a 404 to GONE and every other failure to UNREACHABLE.
        suspend fun head(origin: String, appRoom: String): WikApps.Head
        // Version codes earlier marked defective or aborted for the package; one skips an offer
        // with the same code.
        fun defectCode(pkg: String): Long
        fun abortedCode(pkg: String): Long
        fun pendingFor(pkg: String, code: Long): Boolean
        fun freeBytes(): Long
        fun downloading(pkg: String): Boolean
        suspend fun guards(): AutoUpdate.Busy
        // Returns a checked file with a verdict; on an OK verdict the file still has to pass
        // archiveSignerMatches before commit.
        suspend fun fetch(origin: String, hostId: String, e: WikApps.Entry): DownloadSave.Checked
        /** Whether the downloaded archive is signed by a signer of the installed app. */
        fun archiveSignerMatches(have: WikApps.Installed, file: File): Boolean
        fun commit(e: WikApps.Entry, file: File): Boolean
        fun discard(file: File)
        fun markDefect(pkg: String, code: Long, why: String)
        fun canInstall(): Boolean
    }

    /**
     * BUSY is the only outcome with retry set, and that is what makes runAll return true.
     */
    enum class AppOutcome(val retry: Boolean = false) {
        FLAG_OFF, OFF_SWITCH, NOT_INSTALLED, GONE, UNREACHABLE, NOT_THIS_APP, SIGNER, NOTHING_NEWER,
        DEFECT_EARLIER, ABORTED_EARLIER, PENDING, NO_HASH, TOO_BIG, NO_SPACE, DOWNLOADING,
        BUSY(retry = true), VERIFY_UNREADABLE, VERIFY_REFUSED, ARCHIVE_SIGNER, STALE_HEAD, COMMITTED,
        COMMIT_FAILED, NO_PERMISSION,
    }

    /**
     * How a ranged download answer treats the part already on disk; rangeMode chooses it.
     */
    enum class RangeMode { APPEND, RESTART, FAIL }

    /** A part may only be kept when the head still offers the same file. */
    fun staleOk(was: WikApps.Entry, now: WikApps.Entry): Boolean =
        was.id == now.id && was.versionCode == now.versionCode &&
        was.sha256.lowercase() == now.sha256.lowercase()

    /** One row, the whole road: head, checks, download, verification, a second head, commit. */
    suspend fun one(p: Port, r: Reg): AppOutcome {
        // The cheap local checks come before any network call.
        if (!p.flagOn(r.origin)) return AppOutcome.FLAG_OFF
        if (!p.appOn(r.pkg)) return AppOutcome.OFF_SWITCH
        // A missing install yields NOT_INSTALLED, which sweeps treats as removing the row.
        val have = p.installed(r.pkg) ?: return AppOutcome.NOT_INSTALLED
        p.logInstaller(r.pkg)
        // Cancellation is rethrown so the coroutine stops instead of ending as an outcome; a 404
        // means the room is gone and the row is dropped.
        val d = try { p.head(r.origin, r.appRoom) }
                catch (c: CancellationException) { throw c }
                catch (c: ApiError) { return if (c.code == 404) AppOutcome.GONE else AppOutcome.UNREACHABLE }
                catch (c: Exception) {
                    android.util.Log.w(TAG, "apps pass pkg=${r.pkg} head: ${c.javaClass.simpleName}")
                    return AppOutcome.UNREACHABLE
                }
        val e = d.entry
        // The head must describe an APK with this very package and a host id, or the row is
        // treated as a different app.
        if (!e.isApk || e.pkg != r.pkg || d.hostId.isBlank()) return AppOutcome.NOT_THIS_APP
        // The signer from the head is compared before any download, so a signer change never costs
        // bandwidth.
        if (!WikApps.signerMatches(have, e)) return AppOutcome.SIGNER
        // A missing versionCode is treated as nothing newer.
        val code = e.versionCode ?: return AppOutcome.NOTHING_NEWER
        if (code <= have.versionCode) return AppOutcome.NOTHING_NEWER
        // Only the exact code marked earlier is skipped; a higher code offered later goes ahead.
        if (code == p.defectCode(r.pkg)) return AppOutcome.DEFECT_EARLIER
        if (code == p.abortedCode(r.pkg)) return AppOutcome.ABORTED_EARLIER
        if (p.pendingFor(r.pkg, code)) return AppOutcome.PENDING
        // Without a hash and a positive size the download cannot be verified, so it is not
        // attempted.
        if (e.sha256.isBlank() || e.size <= 0) return AppOutcome.NO_HASH
        // Downloads over 200 MB are refused.
        if (e.size > 200L * 1024 * 1024) {
            // The cap is 209,715,200 bytes; an entry of exactly that size passes, since the test
            // is strictly greater.
            android.util.Log.w(TAG,
                "apps pass pkg=${r.pkg} size=${e.size} over the cap -- not downloaded")
            return AppOutcome.TOO_BIG
        }
        if (!p.canInstall()) return AppOutcome.NO_PERMISSION
        // Room for the download and its install copy.
        if (p.freeBytes() < e.size * 2) return AppOutcome.NO_SPACE
        if (p.downloading(r.pkg)) return AppOutcome.DOWNLOADING
        // A non-null reason from busyWhy gives BUSY, which also stops the rest of the pass in run.
        if (AutoUpdate.busyWhy(p.guards()) != null) return AppOutcome.BUSY
        // A fetch exception leaves no known file, so there is nothing to discard.
        val k = try {
            p.fetch(r.origin, d.hostId, e)
        } catch (c: CancellationException) { throw c }
        catch (c: Exception) {
            android.util.Log.w(TAG, "apps pass pkg=${r.pkg} fetch: ${c.javaClass.simpleName}")
            return AppOutcome.UNREACHABLE
        }
        // UNREADABLE marks nothing, so the same version is tried again; any other non-OK verdict
        // marks the code defective, and later passes stop at DEFECT_EARLIER.
        when (k.verdict) {
            DownloadSave.Verdict.OK -> {
                              // A downloaded archive whose signer differs is deleted and its
                              // version is marked defective.
                              if (!p.archiveSignerMatches(have, k.file)) {
                    p.discard(k.file); p.markDefect(r.pkg, code, "archive_signer")
                    return AppOutcome.ARCHIVE_SIGNER
                }
            }
            DownloadSave.Verdict.UNREADABLE -> return AppOutcome.VERIFY_UNREADABLE
            else -> {
                p.markDefect(r.pkg, code, k.verdict.name.lowercase()); return AppOutcome.VERIFY_REFUSED }
        }

        // The head is read again: the verified file must still be what the room offers.
        val d2 = try { p.head(r.origin, r.appRoom) }
                 catch (c: CancellationException) { p.discard(k.file); throw c }
                 catch (c: Exception) { p.discard(k.file); return AppOutcome.UNREACHABLE }
        // staleOk compares id, versionCode and case-insensitive sha256; any change deletes the
        // verified file rather than installing it.
        if (!staleOk(e, d2.entry)) {
            p.discard(k.file)
            android.util.Log.i(TAG,
                "apps pass pkg=${r.pkg} the version changed during the download -- deleted")
            return AppOutcome.STALE_HEAD
        }
        // The guards are read again because they may have changed while the download ran.
        if (AutoUpdate.busyWhy(p.guards()) != null) {
            p.discard(k.file)
            return AppOutcome.BUSY
        }
        // The switches are read again right before the commit.
        if (!p.flagOn(r.origin) || !p.appOn(r.pkg)) { p.discard(k.file); return AppOutcome.OFF_SWITCH }
        // COMMIT_FAILED marks nothing, so the row is looked at again in a later pass.
        return if (p.commit(e, k.file)) AppOutcome.COMMITTED else AppOutcome.COMMIT_FAILED
    }

    /** The selected rows, one after another; a BUSY ends the pass. */
    suspend fun run(p: Port, rows: List<Reg>): List<Pair<Reg, AppOutcome>> {
        // Outcomes are collected in selection order, paired with their rows for runAll.
        val done = ArrayList<Pair<Reg, AppOutcome>>()
        val sel = selection(rows)
        for (r in sel) {
            val o = one(p, r)
            android.util.Log.i(TAG,
                "apps pass pkg=${r.pkg} app=${r.appRoom.take(8)} -> $o")
            done.add(r to o)
            // After BUSY the remaining selected rows get no outcome and keep their checkedAt, so
            // they come first next time.
            if (o == AppOutcome.BUSY) break
        }
        return done
    }

    // ── the pass itself, on a phone ────────────────────────────────────

    /** One full pass; true when an outcome asks for a retry. */
    suspend fun runAll(ctx: Context, now: Long = System.currentTimeMillis()): Boolean {
        val app = ctx.applicationContext
        // Earlier installs are settled before any gate, so this happens even when hands are off.
        AutoUpdateInstall.settleApps(app, now)
        if (!UpdateNotice.handsApks()) return false
        if (!AutoUpdate.canInstall(app)) {
            android.util.Log.i(TAG, "apps pass: Install unknown apps is off for Wik -- no pass")
            // Without install permission every held note is settled with NO_PERMISSION, which fate
            // maps to POST.
            settleHeld(app, AppOutcome.NO_PERMISSION, now)
            return false
        }
        if (!WikPrefs.isJwtValid(app)) {
            android.util.Log.i(TAG, "apps pass: no hub session -- later")
            return false
        }
        // A busy lock means another pass is running, and this call returns without retry.
        if (!passLock.tryLock()) {
            android.util.Log.i(TAG, "apps pass: another pass runs")
            return false
        }
        try {
            // Sweeping and seeding happen inside the lock, so two passes never seed at once.
            sweepParts(app, now)
            seed(app, now)
            val rows = registered(app)
            // An empty registry, even after seeding, ends the pass with no retry.
            if (rows.isEmpty()) return false
            var retry = false
            for ((r, o) in run(RealPort(app), rows)) {
                // Sweeping outcomes remove the row; BUSY and UNREACHABLE leave checkedAt alone, so
                // the row stays near the front; every other outcome stamps now.
                if (sweeps(o)) {
                    unregister(app, r.pkg, o.name.lowercase())
                } else if (o != AppOutcome.BUSY && o != AppOutcome.UNREACHABLE) {
                    touch(app, r.pkg, now)
                }
                if (o.retry) retry = true
                // After COMMITTED afterApp is not called here, so any held note stays in place at
                // this step.
                if (o != AppOutcome.COMMITTED) afterApp(app, r.pkg, o, now)
            }
            return retry
        } finally {
            // The lock is released on return and on any throw alike.
            passLock.unlock()
        }
    }

    /** At most once a day, the hub's own apps are taken into the registry. */
    private suspend fun seed(app: Context, now: Long) {
        // Example: a last of 0 or a time after now always seeds; last = now − 3 h skips; last =
        // now − 25 h seeds.
        val last = prefs(app).getLong(K_SEEDED, 0L)
        if (last in 1..now && now - last < 86_400_000L) return
        if (!WikFeatures.isOn("app_auto_update")) return
        // Normalised and trimmed like withRow, so the seeded origin matches rows registered
        // elsewhere.
        val hub = RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://hub.example")).trimEnd('/')
        withContext(Dispatchers.IO) {
            try {
                // Each row goes through the synchronized register; the stamp is written only when
                // all rows succeed, so a failure is retried on the next pass.
                for ((appRoom, pkg) in WikApps.hubApps(app, hub)) register(app, hub, appRoom, pkg)
                prefs(app).edit().putLong(K_SEEDED, now).commit()
            } catch (c: CancellationException) {
                throw c
            } catch (c: Exception) {
                android.util.Log.w(TAG, "apps seed: ${c.javaClass.simpleName}")
            }
        }
    }

    /** What a ranged request's answer means for the part on disk. */
    fun rangeMode(code: Int, asked: Boolean): RangeMode = when {
        // A 206 only counts when a range was asked for; a 200 is the whole body, so the part
        // restarts; every other code fails.
        code == 206 && asked -> RangeMode.APPEND
        code == 200          -> RangeMode.RESTART
        else                 -> RangeMode.FAIL
    }

    private fun sweepParts(ctx: Context, now: Long) {
        File(ctx.cacheDir, PART_DIR).listFiles()?.forEach {
            // PART_STALE_MS is 259,200,000 ms, so a part last modified three days or more ago is
            // deleted; a missing folder gives null and nothing happens.
            if (now - it.lastModified() >= PART_STALE_MS) {
                it.delete(); android.util.Log.i(TAG, "part swept ${it.name}")
            }
        }
    }

    /**
     * Starts a check now for an offered update of a registered app and holds its note;
     * false when the note should be posted right away instead.
     */
    fun nudge(ctx: Context, server: String, pkg: String, code: Long, note: AutoUpdate.HeldNote): Boolean = try {
        val app = ctx.applicationContext
        // The check only starts for a package already in the registry, with hands, the origin's
        // flag and the per-app switch on.
        if (UpdateNotice.handsApks() && flagAt(server) && AutoUpdate.shownOn(app, pkg) &&
            registered(app).any { it.pkg == pkg }) {
            // False tells the caller to post the note right away rather than hold it.
            if (!canRunNow(app)) {
                android.util.Log.i(TAG,
                    "app nudge pkg=$pkg$code: the worker cannot run now -- the note is posted")
                false
            } else {
                // The constraints match canRunNow's test; on retry the backoff grows linearly from
                // 30 minutes.
                val request = OneTimeWorkRequest.Builder(AutoUpdateWorker::class.java)
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED).setRequiresBatteryNotLow(true)
                        .build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES)
                    .build()
                // KEEP leaves an already queued or running nudge in place and drops this request,
                // while the note is still held.
                WorkManager.getInstance(app)
                    .enqueueUniqueWork("wik_auto_update_nudge", ExistingWorkPolicy.KEEP, request)
                // Any exception, including a JSONException from holdNote, lands in the catch and
                // returns false so the caller posts.
                holdNote(app, pkg, note)
                android.util.Log.i(TAG, "app nudge pkg=$pkg offered=b$code -- a check now, the note held")
                true
            }
        } else false
    } catch (c: Exception) {
        android.util.Log.w(TAG, "app nudge pkg=$pkg failed: ${c.javaClass.simpleName}")
        false
    }

    /** Whether the worker's constraints hold now: unmetered network and enough battery or power. */
    fun canRunNow(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // No active network or no capabilities counts as metered.
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        val unmetered = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // A null receiver returns the sticky battery intent without registering; missing extras
        // pass as −1, −1 and unplugged.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Example: unplugged at level 15 of 100 gives 1500 > 1500, false; level 16 passes.
        canRunFrom(unmetered, battery?.getIntExtra("level", -1) ?: -1,
            battery?.getIntExtra("scale", -1) ?: -1,
            (battery?.getIntExtra("plugged", 0) ?: 0) != 0)
    } catch (c: Exception) {
        // A failing system call counts as unable to run, so the note is posted instead.
        false
    }

    /**
     * One note per package: holding a new one overwrites the earlier note.
     */
    @Throws(JSONException::class)
    fun holdNote(ctx: Context, pkg: String, n: AutoUpdate.HeldNote) {
        val o = JSONObject().put("code", n.code).put("kind", n.kind).put("ref", n.ref)
            .put("server", n.server).put("title", n.title).put("at", n.at)
        prefs(ctx).edit().putString(K_NOTE + pkg, o.toString()).commit()
    }

    /**
     * A missing or malformed note reads as null, and afterApp then does nothing and returns null.
     */
    fun heldNote(ctx: Context, pkg: String): AutoUpdate.HeldNote? {
        try {
            val s = prefs(ctx).getString(K_NOTE + pkg, null)
            if (s != null) {
                val o = JSONObject(s)
                return AutoUpdate.HeldNote(o.getLong("code"), o.getString("kind"), o.getString("ref"),
                    o.getString("server"), o.getString("title"), o.getLong("at"))
            }
        } catch (c: Exception) {
        }
        return null
    }

    /** What becomes of a held note after an outcome; passing outcomes keep it for a day. */
    fun fate(o: AppOutcome, ageMs: Long): AutoUpdate.NoteFate = when (o) {
        // These outcomes leave nothing to tell, so the note is dropped.
        AppOutcome.NOTHING_NEWER, AppOutcome.COMMITTED, AppOutcome.PENDING -> AutoUpdate.NoteFate.DROP
        // Example: a note 23 h old is kept, one 25 h old is posted, and a negative age from a
        // future date is posted.
        AppOutcome.BUSY, AppOutcome.DOWNLOADING, AppOutcome.UNREACHABLE ->
            if (ageMs in 0 until 86_400_000L) AutoUpdate.NoteFate.KEEP else AutoUpdate.NoteFate.POST
        else -> AutoUpdate.NoteFate.POST
    }

    /**
     * Uses the same monitor as register, so posting and removing a note do not interleave with
     * registry edits.
     */
    fun afterApp(ctx: Context, pkg: String, o: AppOutcome,
                 now: Long = System.currentTimeMillis()): AutoUpdate.NoteFate? {
        synchronized(this) {
            val app = ctx.applicationContext
            val note = heldNote(app, pkg) ?: return null
            val f = fate(o, now - note.at)
            when (f) {
                AutoUpdate.NoteFate.POST -> {
                    // The note is removed before posting, so a failing poster cannot leave it to
                    // be posted twice; the failure is only logged.
                    prefs(app).edit().remove(K_NOTE + pkg).commit()
                    try {
                        poster.post(app, note)
                    } catch (c: Exception) {
                        android.util.Log.w(TAG, "held note not posted: $c")
                    }
                    android.util.Log.i(TAG, "app held note posted pkg=$pkg${note.code} after=$o")
                }
                AutoUpdate.NoteFate.DROP -> {
                    prefs(app).edit().remove(K_NOTE + pkg).commit()
                    android.util.Log.i(TAG, "app held note dropped pkg=$pkg after=$o")
                }
                // The note stays stored for a later outcome.
                AutoUpdate.NoteFate.KEEP -> {}
            }
            return f
        }
    }

    /** Applies one outcome to every held note. */
    fun settleHeld(ctx: Context, o: AppOutcome, now: Long = System.currentTimeMillis()) {
        val app = ctx.applicationContext
        val keys = try {
            // A failing read of all preferences settles no notes.
            prefs(app).all.keys.filter { it.startsWith(K_NOTE) }
        } catch (c: Exception) {
            emptyList()
        }
        // Each key is turned back into its package name for afterApp.
        for (k in keys) afterApp(app, k.removePrefix(K_NOTE), o, now)
    }

    /** Held notes older than a day, or dated in the future, are settled as a failed commit. */
    fun releaseStale(ctx: Context, why: String, now: Long = System.currentTimeMillis()) {
        val app = ctx.applicationContext
        val keys = try {
            prefs(app).all.keys.filter { it.startsWith(K_NOTE) }
        } catch (c: Exception) {
            emptyList()
        }
        for (k in keys) {
            val pkg = k.removePrefix(K_NOTE)
            val note = heldNote(app, pkg) ?: continue
            // Example: a note stamped now − 2 h is skipped; now − 25 h or any future time is
            // released.
            if (now - note.at < 86_400_000L && now >= note.at) continue
            android.util.Log.i(TAG, "app held note stale why=$why pkg=$pkg")
            // COMMIT_FAILED falls into fate's default branch, so the note is posted.
            afterApp(app, pkg, AppOutcome.COMMIT_FAILED, now)
        }
    }

    /** Unmetered, and either plugged in or above 15% battery. */
    fun canRunFrom(unmetered: Boolean, level: Int, scale: Int, plugged: Boolean): Boolean =
        unmetered && (plugged || level >= 0 && scale > 0 && level * 100 > scale * 15)

    /**
     * A negative length starts from 0, and a part longer than the file gives −1; a full part
     * returns size.
     */
    fun resumeFrom(partLen: Long, size: Long): Long = when {
        partLen < 0             -> 0
        partLen > size          -> -1  // longer than the file: not its part
        else                    -> partLen
    }

    /**
     * With no rows the pass is wanted whenever hands and the flag are on, so seeding can run;
     * otherwise at least one app's switch must be on.
     */
    fun wantedFrom(hands: Boolean, flag: Boolean, rows: Int, anyOn: Boolean): Boolean =
        hands && flag && (rows == 0 || anyOn)

    /**
     * Binds Port to the platform and the other update objects through the application context.
     */
    class RealPort(internal val app: Context) : Port {

        override fun flagOn(origin: String): Boolean = AutoUpdateApps.flagAt(origin)

        override fun appOn(pkg: String): Boolean = AutoUpdate.appOn(app, pkg)

        override fun installed(pkg: String): WikApps.Installed? = WikApps.installed(app, pkg)

        override fun logInstaller(pkg: String) {
            AutoUpdate.logInstaller(app, pkg, "run")
        }

        // The head is read on the IO dispatcher, off the caller's thread.
        override suspend fun head(origin: String, appRoom: String): WikApps.Head =
            withContext(Dispatchers.IO) { WikApps.head(app, origin, appRoom) }

        override fun defectCode(pkg: String): Long = AutoUpdateInstall.defectCode(app, pkg)

        override fun abortedCode(pkg: String): Long = AutoUpdateInstall.abortedCode(app, pkg)

        override fun pendingFor(pkg: String, code: Long): Boolean =
            AutoUpdateInstall.pendingFor(app, pkg, code)

        // Any failure reads as 0 free bytes, which one turns into NO_SPACE.
        override fun freeBytes(): Long = try {
            app.cacheDir.usableSpace
        } catch (c: Exception) {
            0L
        }

        override fun downloading(pkg: String): Boolean = AutoUpdateWorker.downloadRunning(app, pkg)

        // Delegates to the worker's guards, so the pass and the worker share one busy test.
        override suspend fun guards(): AutoUpdate.Busy = AutoUpdateWorker.RealPort(app).guards()

        override suspend fun fetch(origin: String, hostId: String, e: WikApps.Entry): DownloadSave.Checked =
            withContext(Dispatchers.IO) {
                // Downloads into the part folder and verifies the file against the entry.
                DownloadSave.fetchApk(app, origin, hostId, e, File(app.cacheDir, PART_DIR))
            }

        // Each signing certificate of the archive is hashed with StreamHash and hex-encoded, then
        // compared as strings against the installed app's signers.
        override fun archiveSignerMatches(have: WikApps.Installed, file: File): Boolean {
            val info = try {
                app.packageManager.getPackageArchiveInfo(file.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES)
            } catch (c: Exception) {
                null
            }
            // An archive that cannot be parsed yields no signers, and the check fails.
            val signers = info?.signingInfo?.apkContentsSigners ?: emptyArray<Signature>()
            val got = signers.map {
                val bytes = it.toByteArray()
                val hash = StreamHash()
                hash.feed(bytes, 0, bytes.size)
                WikApps.hex(hash.finish())
            }.toSet()
            // One shared signer is enough; an empty set never matches.
            return got.isNotEmpty() && got.any { have.signers.contains(it) }
        }

        // A negative result from commitApp means failure; a missing versionCode is passed as 0.
        override fun commit(e: WikApps.Entry, file: File): Boolean =
            AutoUpdateInstall.commitApp(app, AutoUpdateInstall.Road.WORKER, e.pkg, e.versionCode ?: 0L,
                e.versionName, e.title, file) >= 0

        // A failed delete is ignored; sweepParts later removes stale files in the part folder.
        override fun discard(file: File) {
            try {
                file.delete()
            } catch (c: Exception) {
            }
        }

        override fun markDefect(pkg: String, code: Long, why: String) {
            AutoUpdateInstall.markAppDefect(app, pkg, code, why)
        }

        override fun canInstall(): Boolean = AutoUpdate.canInstall(app)
    }
}
