/*
 * The decisions and bookkeeping of automatic updates. run walks Wik's own update through a Port
 * (AutoUpdateWorker.RealPort on a phone) and names the Outcome; afterRun records it. The prefs
 * file "wik_auto_update", shared with AutoUpdateApps and AutoUpdateInstall, holds the switches,
 * the spawned own session, the refused and defective codes and the push road's armed keys.
 * The busy guards, the held notes of other apps and the install classes live here too.
 */
package xyz.elmetor.wik

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/** Wik's own automatic update and the shared facts of every automatic update. */
object AutoUpdate {
    private const val TAG = "WikAutoUpd"
    private const val K_ON = "on"
    private const val K_APP_ON = "app_on|"
    private const val K_SPAWNED_CODE = "spawned_code"
    private const val K_SPAWNED_SESSION = "spawned_session"
    private const val K_SPAWNED_AT = "spawned_at"
    private const val K_DEFECT = "defect_code"
    private const val K_REFUSED = "refused_code"
    private const val K_ROAD = "road|"
    private const val K_LAST = "last_outcome"

    /** Held by the push road, so two diffs never interleave their prefs reads and writes. */
    val armLock = Mutex()

    /** The one preferences file of automatic updates. */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("wik_auto_update", Context.MODE_PRIVATE)

    // ── Wik's own update ───────────────────────────────────────────────

    /** What one run of [run] ended in; [retry] asks WorkManager to try again later. */
    enum class Outcome(val retry: Boolean = false) {
        FLAG_OFF, PLATFORM, OFF_SWITCH, NO_SESSION, IN_FLIGHT, NO_OFFER, NOT_WIK, NOTHING_NEWER,
        REFUSED_EARLIER, SIGNER, BUSY(retry = true), UNREACHABLE(retry = true), VERIFY_UNREADABLE(retry = true),
        VERIFY_REFUSED, ARCHIVE_SIGNER, COMMITTED, COMMIT_FAILED,
    }

    /** The build the hub offers: package, code, name, size, hash, the host room and entry it is fetched from. */
    class Offer(val pkg: String, val code: Long, val versionName: String, val size: Long, val sha256: String,
                val hostId: String, val entryId: String, val entry: WikApps.Entry?)

    /** The busy signals read right before a download and a commit. */
    data class Busy(val importance: Int, val callLive: Boolean, val uploadBusy: Boolean, val gameRoom: Int,
                    val drafts: Int, val appUpdate: Boolean, val chat: Int)

    /** Everything [run] does on the world. */
    interface Port {
        val selfPkg: String
        val installedCode: Long
        fun flagOn(): Boolean
        fun hubFlagOn(): Boolean
        fun platformOk(): Boolean
        fun switchOn(): Boolean
        fun signedIn(): Boolean
        suspend fun armPush()
        /** True while an own session spawned earlier is still in flight. */
        fun settleSessions(): Boolean
        fun refusedCode(): Long
        fun defectCode(): Long
        suspend fun offer(): Offer?
        fun signerMatches(o: Offer): Boolean
        suspend fun fetch(o: Offer): DownloadSave.Checked
        fun archiveSignerMatches(o: Offer, file: java.io.File): Boolean
        suspend fun guards(): Busy
        fun commit(o: Offer, file: java.io.File): Boolean
        fun discard(file: java.io.File)
        fun markRefused(code: Long, why: String)
    }

    /** One run: the switches, the offer, the checks, the download with its verification, the commit. */
    suspend fun run(p: Port): Outcome {
        if (!p.flagOn() && !p.hubFlagOn()) return Outcome.FLAG_OFF
        if (!p.platformOk()) return Outcome.PLATFORM
        if (!p.switchOn()) return Outcome.OFF_SWITCH
        if (!p.signedIn()) return Outcome.NO_SESSION
        p.armPush()
        if (p.settleSessions()) return Outcome.IN_FLIGHT
        val o = try { p.offer() } catch (c: CancellationException) { throw c } catch (c: Exception) {
            Log.w(TAG, "offer: ${c.javaClass.simpleName}"); return Outcome.UNREACHABLE } ?: return Outcome.NO_OFFER
        if (o.pkg != p.selfPkg) return Outcome.NOT_WIK
        if (o.code <= p.installedCode) return Outcome.NOTHING_NEWER
        if (o.code == p.refusedCode() || o.code == p.defectCode()) return Outcome.REFUSED_EARLIER
        if (!p.signerMatches(o)) { p.markRefused(o.code, "signer"); return Outcome.SIGNER }
        if (busyWhy(p.guards()) != null) return Outcome.BUSY
        val k = try { p.fetch(o) } catch (c: CancellationException) { throw c } catch (c: Exception) {
            Log.w(TAG, "fetch offered=b${o.code}: ${c.javaClass.simpleName}"); return Outcome.UNREACHABLE }
        when (k.verdict) {
            DownloadSave.Verdict.OK -> if (!p.archiveSignerMatches(o, k.file)) {
                p.discard(k.file); p.markRefused(o.code, "archive_signer"); return Outcome.ARCHIVE_SIGNER }
            DownloadSave.Verdict.UNREADABLE -> return Outcome.VERIFY_UNREADABLE
            else -> { p.markRefused(o.code, k.verdict.name.lowercase()); return Outcome.VERIFY_REFUSED }
        }
        if (busyWhy(p.guards()) != null) { p.discard(k.file); return Outcome.BUSY }
        return if (p.commit(o, k.file)) Outcome.COMMITTED else Outcome.COMMIT_FAILED
    }

    /** Keeps the periodic check queued: every six hours, on an unmetered network with battery. */
    fun schedule(ctx: Context) {
        val request = PeriodicWorkRequest.Builder(AutoUpdateWorker::class.java, 6L, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).setRequiresBatteryNotLow(true).build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("wik_auto_update", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Records the run's outcome and settles the held notes left stale. */
    fun afterRun(ctx: Context, o: Outcome) {
        prefs(ctx).edit().putString(K_LAST, o.name).apply()
        AutoUpdateApps.releaseStale(ctx, "after_run")
    }

    /** The hub's auto_update flag on the hub's own map. */
    fun hubFlag(ctx: Context): Boolean = WikFeatures.isOn("auto_update", WikConstants.hubOrigin("https://hub.example"))

    /** Adopts the flags a `/me` answer carries as the hub's map. */
    fun adoptMeFlag(ctx: Context, me: JSONObject) =
        WikFeatures.adoptCarried(ctx, WikConstants.hubOrigin("https://hub.example"), me.optJSONObject("features"), "me")

    /** A build that hands out APKs on API 31 or later, where a commit needs no user action. */
    fun platformOk(hands: Boolean, sdk: Int): Boolean = hands && AutoUpdateInstall.commitAllowed(sdk)

    /** Whether Wik may install packages ("Install unknown apps"). */
    fun canInstall(ctx: Context): Boolean = try { ctx.packageManager.canRequestPackageInstalls() } catch (_: Exception) { false }

    /** The Auto-update switch; on until the user chooses. */
    fun isOn(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ON, true)

    /** Whether the user has set the Auto-update switch. */
    fun chosen(ctx: Context): Boolean = prefs(ctx).contains(K_ON)

    fun refusedCode(ctx: Context): Long = prefs(ctx).getLong(K_REFUSED, 0L)
    fun defectCode(ctx: Context): Long = prefs(ctx).getLong(K_DEFECT, 0L)

    fun markRefused(ctx: Context, code: Long, why: String) {
        prefs(ctx).edit().putLong(K_REFUSED, code).commit()
        Log.w(TAG, "refused offered=b$code why=$why")
    }

    fun markDefect(ctx: Context, code: Long, why: String) {
        prefs(ctx).edit().putLong(K_DEFECT, code).commit()
        Log.w(TAG, "defect offered=b$code why=$why")
    }

    /** The own session committed for [code], recorded before its commit. */
    fun markSpawned(ctx: Context, code: Long, session: Int, now: Long) {
        prefs(ctx).edit().putLong(K_SPAWNED_CODE, code).putInt(K_SPAWNED_SESSION, session).putLong(K_SPAWNED_AT, now).commit()
    }

    fun clearSpawned(ctx: Context, why: String) {
        prefs(ctx).edit().remove(K_SPAWNED_CODE).remove(K_SPAWNED_SESSION).remove(K_SPAWNED_AT).commit()
        Log.i(TAG, "spawned cleared why=$why")
    }

    fun spawnedSession(ctx: Context): Int = prefs(ctx).getInt(K_SPAWNED_SESSION, -1)
    fun spawnedAt(ctx: Context): Long = prefs(ctx).getLong(K_SPAWNED_AT, 0L)
    fun spawnedCode(ctx: Context): Long = prefs(ctx).getLong(K_SPAWNED_CODE, 0L)

    /** NONE: nothing spawned; DONE: the spawned build is installed; WAIT: not yet. */
    enum class Announce { NONE, DONE, WAIT }

    /** Whether the spawned build now runs; once it does, the spawned record is cleared. */
    fun announce(ctx: Context, why: String): Announce {
        val code = spawnedCode(ctx)
        if (code <= 0L) return Announce.NONE
        if (AutoUpdateInstall.installedCodeOf(ctx, ctx.packageName) < code) return Announce.WAIT
        Log.i(TAG, "updated to b$code why=$why")
        clearSpawned(ctx, "announced")
        return Announce.DONE
    }

    // ── the busy guards and downloads ──────────────────────────────────

    /** Screens holding unsent work. */
    object Screens {
        /** The drafts open on screens; no screen keeps one yet. */
        fun drafts(): Int = 0
    }

    /** Why an update must wait now, or null: Wik in front, a call, a transfer, uploads, drafts, a download or unsent chat. */
    fun busyWhy(b: Busy): String? = when {
        b.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground"
        b.callLive -> "call"
        b.uploadBusy -> "transmit"
        b.gameRoom > 0 -> "uploads"
        b.drafts > 0 -> "drafts"
        b.appUpdate -> "app_update"
        b.chat > 0 -> "chat"
        else -> null
    }

    /** The file name stem of [pkg]'s app downloads, as WikApps names them. */
    fun downloadPrefix(pkg: String): String = Regex("[^A-Za-z0-9._-]").replace(pkg.ifBlank { "app" }, "_") + "-"

    /** Whether the download at [local] is one of ours for the prefix. */
    fun isWikDownload(local: String?, prefix: String): Boolean =
        local != null && local.substringAfterLast('/').let { it.startsWith(prefix) && it.endsWith(".apk") }

    /** As above, and last touched within the hour. */
    fun isWikDownload(local: String?, prefix: String, last: Long, now: Long): Boolean =
        isWikDownload(local, prefix) && now - last < 3_600_000L

    /** The name a verified copy of [o] is kept under. */
    fun ownName(o: DownloadSave.Install): String = downloadPrefix(o.pkg) + o.code + ".apk"

    // ── other apps ─────────────────────────────────────────────────────

    /** A push note about an offered update, held while a check runs. */
    class HeldNote(val code: Long, val kind: String, val ref: String, val server: String, val title: String, val at: Long)

    /** Posts a held note. */
    interface NotePoster { fun post(ctx: Context, n: HeldNote) }

    /** What becomes of a held note. */
    enum class NoteFate { POST, DROP, KEEP }

    /** The per-app Auto-update switch as shown; on until turned off. */
    fun shownOn(ctx: Context, pkg: String): Boolean = prefs(ctx).getBoolean(K_APP_ON + pkg, true)

    /** Whether [pkg] is updated automatically. */
    fun appOn(ctx: Context, pkg: String): Boolean = shownOn(ctx, pkg)

    /** SILENT: committed without asking; ASK: Android's own confirm. */
    enum class InstallClass { SILENT, ASK }

    /** Who installed [pkg] and who owns its updates. */
    class Source(val installing: String?, val owner: String?)

    fun sourceOf(ctx: Context, pkg: String): Source = try {
        val s = ctx.packageManager.getInstallSourceInfo(pkg)
        Source(s.installingPackageName, if (Build.VERSION.SDK_INT >= 34) s.updateOwnerPackageName else null)
    } catch (_: Exception) { Source(null, null) }

    fun logInstaller(ctx: Context, pkg: String, why: String) {
        val s = sourceOf(ctx, pkg)
        Log.i(TAG, "installer pkg=$pkg why=$why installing=${s.installing ?: "none"} owner=${s.owner ?: "none"}")
    }

    /** SILENT only for an update of an app Wik installed and owns, whose target the platform lets update without asking. */
    fun installClass(sdk: Int, pkg: String, self: String, installed: Boolean, installing: String?, owner: String?, target: Int): InstallClass =
        if (sdk >= 31 && pkg != self && installed && installing == self && (owner == null || owner == self) &&
            target >= maxOf(29, sdk - 2)) InstallClass.SILENT else InstallClass.ASK

    // ── the push road ──────────────────────────────────────────────────

    /** What one push diff did. */
    enum class Arm { OFF_FLAG, NO_SESSION, NOTHING, FRESH, UNAVAILABLE, NOT_WIK, SUBSCRIBE, UNSUBSCRIBE, HE_TURNED_OFF, CLEAR, KEEP }

    /** The hub calls of the push road. */
    interface Hub {
        /** The signed-in account, "" without a session. */
        suspend fun account(): String
        /** The Wik app room `/me` names, "" for none. */
        suspend fun appRoom(): String
        /** The package the app room serves and whether its update notices are on for us (null: not said). */
        suspend fun served(appRoom: String): Pair<String, Boolean?>
        /** Turns the notices on or off; answers the state the hub holds. */
        suspend fun set(appRoom: String, on: Boolean): Boolean
    }

    /** The hub on a phone. */
    internal class RealHub(private val app: Context) : Hub {
        private val hub = RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://hub.example")).trimEnd('/')
        override suspend fun account() = if (WikPrefs.isJwtValid(app)) WikPrefs.getWalletAddress(app) else ""
        override suspend fun appRoom() = UpdateNotice.release(WikApi.call(app, hub, "GET", "/me")).appRoom
        override suspend fun served(appRoom: String): Pair<String, Boolean?> =
            WikApps.head(app, hub, appRoom).let { it.entry.pkg to it.updateNotify }
        override suspend fun set(appRoom: String, on: Boolean) = WikApps.setUpdates(app, hub, appRoom, on)
    }

    /** Runs the push diff against [hub]. */
    suspend fun syncPush(ctx: Context, why: String, hub: Hub = RealHub(ctx.applicationContext)): Arm =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { pushOnce(ctx, hub, why, System.currentTimeMillis()) }

    /** The armed key of [account] on [origin]. */
    fun armKey(origin: String, account: String): String = "armed|" + RoomRegistry.normaliseUrl(origin).trimEnd('/') + "|" + account

    /** The part of an armed key after "armed|". */
    fun suffix(key: String): String = key.substringAfter('|')

    /** A subscription checked within six hours is fresh. */
    fun checkFresh(checkedAt: Long, now: Long): Boolean = checkedAt in 1..now && now - checkedAt < 6 * 3_600_000L

    /** Records whether push carries the update road for [key]. */
    fun road(ctx: Context, key: String, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_ROAD + suffix(key), on).apply()
    }

    /** The step of the push diff from wanted [on], the hub's [subscribed], local [armed] and [heOff]. */
    fun armStep(on: Boolean, subscribed: Boolean?, armed: Boolean, heOff: Boolean): Arm = when {
        subscribed == null -> if (on) Arm.UNAVAILABLE else if (armed) Arm.CLEAR else Arm.NOTHING
        on && heOff -> Arm.KEEP
        on && armed && !subscribed -> Arm.HE_TURNED_OFF
        on && !armed -> Arm.SUBSCRIBE
        on -> Arm.KEEP
        armed && subscribed -> Arm.UNSUBSCRIBE
        armed -> Arm.CLEAR
        else -> Arm.NOTHING
    }
}
