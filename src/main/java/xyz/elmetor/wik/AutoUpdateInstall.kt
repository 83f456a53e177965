/*
 * Installs downloaded APKs through PackageInstaller sessions and keeps the bookkeeping that lets
 * later ticks and status broadcasts agree on what became of each one. Wik's own update goes
 * through commit, which records the spawned session in AutoUpdate before committing, and onStatus,
 * which accepts only that stored session. Other apps go through commitApp, which writes a JSON
 * record keyed by session id in the same locked step that creates the session, and onAppStatus,
 * which claims that record when a final status arrives. settle and settleApps read the live
 * sessions, build an AppPlan with the pure appSettlePlan, write it in one commit under appLock,
 * and only then do the I/O side effects. The app_gone| marks hold a missing session's record for
 * ten minutes so that a late status broadcast can still claim it.
 */
package xyz.elmetor.wik

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.util.Locale
import org.json.JSONObject

/** Commits downloaded APKs through PackageInstaller sessions: Wik's own update (`commit`) and other apps
 *  (`commitApp`), keeps a record of every app session, and settles those records against the live sessions. */
internal object AutoUpdateInstall {
    private const val TAG = "WikAutoUpd"
    /**
     * Key prefixes. pending and gone are followed by a session id, the others by a package name.
     * pending holds a JSON record, gone holds the time the session was first seen missing, and
     * noted, reoffered, aborted and defect each hold one version code per package.
     */
    private const val K_PENDING = "app_pending|"
    private const val K_NOTED = "app_noted|"
    private const val K_REOFFERED = "app_reoffered|"
    private const val K_ABORTED = "app_aborted|"
    private const val K_DEFECT = "app_defect|"
    private const val K_GONE = "app_gone|"

    /**
     * One hour in milliseconds (60 × 60 × 1000). Within this window a stored own session counts as
     * in flight, and the spawned record is kept.
     */
    const val IN_FLIGHT_MS = 3_600_000L
    /**
     * Both sentinels are negative. appSettlePlan leaves a READ_UNREADABLE package undecided, while
     * READ_NOT_INSTALLED compares below any non-negative offered code, so such a record is
     * forgotten.
     */
    const val READ_NOT_INSTALLED = -1L
    const val READ_UNREADABLE = -2L

    /**
     * MANUAL keeps the downloaded copy and stores its path, so that a failed install can fall back
     * to the system installer. A WORKER copy is deleted after the commit, and a WORKER failure
     * marks the version defective in claim.
     */
    enum class Road { MANUAL, WORKER }
    /** The recorded facts about an app commit. `file` names the copy kept for a MANUAL commit, empty otherwise. */
    class Pending(val session: Int, val pkg: String, val code: Long, val versionName: String, val label: String, val road: Road, val cls: AutoUpdate.InstallClass, val at: Long, val file: String)

    /**
     * All records share one private preferences file. Going through applicationContext makes every
     * caller's context reach the same file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("wik_auto_update", Context.MODE_PRIVATE)
    /** Guards every read-modify-write of the `app_pending|` / `app_gone|` keys. */
    private val appLock = Any()

    /**
     * mySessions lists only the sessions this app created, so settling never sees another
     * installer's sessions.
     */
    internal val realSessions: (PackageInstaller) -> List<PackageInstaller.SessionInfo> = { it.mySessions }
    /** Where the sessions are read from; replaceable for tests. */
    @Volatile
    internal var sessionsOf: (PackageInstaller) -> List<PackageInstaller.SessionInfo> = realSessions

    fun commitAllowed(sdk: Int) = sdk >= 31 // setRequireUserAction exists from API 31 on
    /**
     * A record lives for one day (86,400,000 ms). A negative age, as with at = now + 5,000, falls
     * outside the range and counts as stale.
     */
    fun keepPending(ageMs: Long) = ageMs in 0 until 86_400_000L
    /**
     * A live session is spared only when it is the stored own session, the stored id is
     * non-negative, and the spawn is under an hour old. With stored 42, an age of 3,599,999 keeps
     * it and an age of 3,600,000 does not.
     */
    fun keepSession(sessionId: Int, stored: Int, ageMs: Long) = sessionId == stored && stored >= 0 && ageMs in 0 until IN_FLIGHT_MS

    /** What the status receiver does with a result, so that it can be replaced in tests. */
    interface StatusSink {
        /**
         * Must be true before startConfirm is tried. Otherwise onAppStatus posts a note.
         */
        fun foreground(): Boolean
        /**
         * Returns whether the confirm activity was started. False lets the caller fall back to a
         * note.
         */
        fun startConfirm(ctx: Context, confirm: Intent): Boolean
        /** "{name} ready to install" note whose tap opens the confirm. */
        fun readyNote(ctx: Context, label: String, confirm: Intent): Boolean
        /**
         * Returns whether the note was posted. onAppStatus does not use the result.
         */
        fun updatedNote(ctx: Context, label: String, versionName: String): Boolean
        /**
         * Receives the kept MANUAL copy after a failed install.
         */
        fun fallback(ctx: Context, label: String, file: File)
    }
    /**
     * The production sink, used whenever onAppStatus gets no sink of its own.
     */
    private val realSink = object : StatusSink {
        // Needs both a host activity from VideoCompress and DownloadSave reporting the foreground.
        override fun foreground() = VideoCompress.host() != null && DownloadSave.foreground()
        override fun startConfirm(ctx: Context, confirm: Intent): Boolean {
            // The confirm is launched from the host activity. Without a host it reports false and
            // nothing starts.
            val a = VideoCompress.host() ?: return false
            return try {
                // The platform's confirm intent is opened in a task of its own.
                a.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: Exception) {
                // Any launch failure becomes false, so the caller posts the ready note instead.
                Log.w(TAG, "confirm not started: " + e.javaClass.simpleName)
                false
            }
        }
        // Returns downloadDone's result, which onAppStatus uses to decide whether to record the
        // note as posted.
        override fun readyNote(ctx: Context, label: String, confirm: Intent) =
            WikNotify.downloadDone(ctx, tr(R.string.apps_update_ready_format, label),
                tr(R.string.apps_update_tap_label), confirm)
        // Tapping this note launches Wik itself through its own package's launch intent.
        override fun updatedNote(ctx: Context, label: String, versionName: String) =
            WikNotify.downloadDone(ctx, "Wik", tr(R.string.apps_auto_updated_format, label, versionName),
                ctx.packageManager.getLaunchIntentForPackage(ctx.packageName))
        override fun fallback(ctx: Context, label: String, file: File) {
            DownloadSave.installLater(ctx, label, file)
        }
    }

    /** Commits Wik's own update without asking the user. The file is deleted whatever the outcome; a failed
     *  commit abandons its session, clears the spawned record and marks the offered build as defective. */
    fun commit(ctx: Context, o: AutoUpdate.Offer, file: File): Boolean {
        // Only the application context is kept, so the status PendingIntent and the records do not
        // depend on the caller's lifetime.
        val app = ctx.applicationContext
        val installer = app.packageManager.packageInstaller
        // A refusal here leaves no session, no spawned record and no defect mark. Only the file is
        // removed.
        if (!commitAllowed(Build.VERSION.SDK_INT)) {
            Log.w(TAG, "commit refused: API " + Build.VERSION.SDK_INT + " < 31")
            try { file.delete() } catch (_: Exception) {}
            return false
        }
        // sid stays -1 until createSession returns, so the catch abandons a session only when one
        // exists.
        var sid = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // The platform rejects an APK in this session whose package differs from o.pkg.
            params.setAppPackageName(o.pkg)
            params.setSize(file.length())
            // If the platform still asks the user, STATUS_PENDING_USER_ACTION arrives. onStatus
            // treats that like any other non-success: it abandons the session, clears the spawned
            // record and marks the version defective.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            sid = installer.createSession(params)
            installer.openSession(sid).use { session ->
                session.openWrite("wik-${o.code}.apk", 0L, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out, 65536) }
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                val pi = statusIntent(app, sid, o.code)
                // the session is recorded before it is committed
                AutoUpdate.markSpawned(app, o.code, sid, System.currentTimeMillis())
                Log.i(TAG, "request session=" + sid + " offered=b" + o.code +
                    " installed=b183 params=FULL_INSTALL,USER_ACTION_NOT_REQUIRED,pkg=" + o.pkg + " bytes=" + file.length())
                // The platform now owns the session. Its result reaches AutoUpdateStatusReceiver
                // through pi.
                session.commit(pi.intentSender)
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "commit offered=b" + o.code + " session=" + sid + " failed: " + e.javaClass.simpleName + " " + e.message)
            // A failure to abandon is only logged. The spawned record is still cleared below.
            if (sid >= 0) try { installer.abandonSession(sid) } catch (a: Exception) {
                Log.w(TAG, "abandon session=" + sid + ": " + a) }
            // an uncommitted session must not hold the live-session slot
            AutoUpdate.clearSpawned(app, "commit_failed")
            // The reason carries the exception class, for example commit_IOException.
            AutoUpdate.markDefect(app, o.code, "commit_${e.javaClass.simpleName}")
            return false
        } finally {
            // finally also runs after return true, so the download is removed on success, on
            // failure and on exception alike. The committed session holds its own copy of the
            // bytes.
            try { file.delete() } catch (_: Exception) {}
        }
    }

    /**
     * The intent is explicit to Wik's package and uses the session id as request code, so each
     * session gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the code extra if an id
     * comes back.
     */
    fun statusIntent(ctx: Context, session: Int, code: Long): PendingIntent {
        val intent = Intent(ctx, AutoUpdateStatusReceiver::class.java)
            .setAction("xyz.elmetor.wik.AUTO_UPDATE_STATUS").setPackage(ctx.packageName)
            .putExtra("auto_update_code", code)
        // MUTABLE: the installer fills in the status extras
        return PendingIntent.getBroadcast(ctx, session, intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Abandons every session that is neither the own update in flight nor a young app record, settles the app
     *  records, and drops the own spawned record when no live session is left after an hour.
     *  Returns whether the own update session is still in flight. */
    fun settle(ctx: Context, now: Long): Boolean {
        val app = ctx.applicationContext
        val installer = app.packageManager.packageInstaller
        // The spawned session and its time are read outside the lock. keepSession and young both
        // use this age.
        val sid = AutoUpdate.spawnedSession(app)
        val age = now - AutoUpdate.spawnedAt(app)
        // A negative age, meaning a spawn time in the future, is not young.
        val young = age in 0 until IN_FLIGHT_MS
        // codesOf reads the records itself. A record written between this read and the lock has no
        // entry, so it gets READ_UNREADABLE and stays undecided this tick.
        val installedOf = codesOf(app) // read-back, before the lock
        var inFlight = false
        // Reading the records and the sessions, planning and writing all happen under appLock.
        // commitApp's create-and-record step and claim cannot fall between them.
        val (appSettled, sessions) = synchronized(appLock) {
            val waiting = pendingApps(app)
            // A null list means nothing is abandoned, the plan decides nothing, and the spawned
            // record is left alone.
            val sessions = try { sessionsOf(installer) } catch (e: Exception) {
                Log.w(TAG, "settle: sessions unreadable: " + e); null
            }
            // Reset inside the lock, so inFlight reflects only this reading of the sessions.
            inFlight = false
            for (s in sessions ?: emptyList()) {
                if (keepSession(s.sessionId, sid, age)) {
                    inFlight = true
                    continue
                }
                val w = waiting[s.sessionId]
                // Abandons every live session without a record, as well as one whose record is a
                // day old or more. A record made at now − 25 h has its session abandoned here and
                // is forgotten by the plan.
                if (w == null || !keepPending(now - w.at)) {
                    try { installer.abandonSession(s.sessionId); Log.i(TAG, "settle: abandoned session=" + s.sessionId) }
                    catch (e: Exception) { Log.w(TAG, "settle: abandon session=" + s.sessionId + ": " + e) }
                }
            }
            // appPackageName may be null. appSettlePlan then never counts that session as a twin.
            val plan = appSettlePlan(waiting, sessions?.map { Live(it.sessionId, it.appPackageName) },
                app.packageName, now, goneSeen(app)) { pkg ->
                installedOf[pkg] ?: READ_UNREADABLE }
            // The plan is written before the lock is released, so the next tick or claim sees it.
            commitPlan(app, waiting, plan, now)
            plan to sessions
        }
        // Clears the own spawned record only when all of these hold: the sessions were readable,
        // no own session is live, a spawned code exists, announce returns WAIT, and the spawn is
        // at least an hour old.
        if (sessions != null && !inFlight && AutoUpdate.spawnedCode(app) > 0L
            && AutoUpdate.announce(app, "settle") == AutoUpdate.Announce.WAIT && !young)
            AutoUpdate.clearSpawned(app, "no live session after an hour")
        // afterPlan logs, deletes copies, abandons sessions and reports outcomes to
        // AutoUpdateApps.
        afterPlan(app, appSettled, now, "settle") // after the lock: these may do I/O
        if (inFlight) Log.i(TAG, "settle: session=" + sid + " in flight -- nothing else now")
        // True means the stored own session is live and under an hour old.
        return inFlight
    }

    /** What one settle tick decides: sessions to abandon, records to forget or close quietly, and the
     *  `app_gone|` marks to lay and to lift. */
    class AppPlan(val abandon: List<Int>, val forget: List<Pending>,
                  val quiet: List<Pending> = emptyList(),
                  val mark: List<Int> = emptyList(),
                  val unmark: List<Int> = emptyList())
    /** Just enough of a SessionInfo for the plan. */
    class Live(val id: Int, val name: String?)

    /** The `app_gone|` marks: session → when it was first seen missing. */
    fun goneSeen(ctx: Context): Map<Int, Long> =
        prefs(ctx).all.entries
            .filter { it.key.startsWith(K_GONE) && it.value is Long }
            .mapNotNull { (it.key.removePrefix(K_GONE).toIntOrNull() ?: return@mapNotNull null) to it.value as Long }
            .toMap()

    /** The installed version code of `pkg`, READ_NOT_INSTALLED when it is missing, READ_UNREADABLE when it cannot be read. */
    fun installedCodeOf(ctx: Context, pkg: String): Long = try {
        // NameNotFoundException alone means not installed. Any other failure reads as unreadable,
        // so callers do not mistake it for an uninstall.
        ctx.packageManager.getPackageInfo(pkg, 0).longVersionCode
    } catch (_: PackageManager.NameNotFoundException) { READ_NOT_INSTALLED }
    catch (e: Exception) { Log.w(TAG, "read-back " + pkg + " unreadable: " + e.javaClass.simpleName); READ_UNREADABLE }

    /** The installed code of every pkg with a record, read once per pkg. */
    private fun codesOf(app: Context): Map<String, Long> =
        pendingApps(app).values.map { it.pkg }.toSet().associateWith { installedCodeOf(app, it) }

    /**
     * Applies every preference change of a plan through one editor. The session side effects are
     * left to afterPlan.
     */
    private fun commitPlan(app: Context, waiting: Map<Int, Pending>, p: AppPlan, now: Long) {
        val sp = prefs(app)
        val e = sp.edit()
        // The mark's value is now, the time the session was first seen missing.
        p.mark.forEach { e.putLong(K_GONE + it, now) }
        p.unmark.forEach { e.remove(K_GONE + it) }
        (p.forget + p.quiet).forEach { e.remove(K_PENDING + it.session).remove(K_GONE + it.session) }
        val cleared = (p.forget + p.quiet).map { it.session }.toSet()
        // Removes marks whose record no longer exists or was just closed, so goneSeen only holds
        // marks of live records.
        goneSeen(app).keys.forEach { if (it !in waiting.keys || it in cleared) e.remove(K_GONE + it) }
        // done holds the code reoffered per package within this plan. Take two forgotten records
        // of package p at code 7, with reoffered stored as 0. The first sets reoffered to 7, and
        // the second then finds 7 and sets aborted to 7.
        val done = HashMap<String, Long>()
        // Only forgotten records are reoffered. Quiet records count as installed.
        p.forget.forEach { reofferInto(sp, e, it, done) }
        // commit is synchronous, so the whole plan is on disk before the lock is released.
        e.commit() // one write for the whole plan
    }

    private fun afterPlan(app: Context, p: AppPlan, now: Long, who: String) {
        // Marks only log here. The record stays so that a late status can still claim it.
        p.mark.forEach { Log.i(TAG, who + ": app session=" + it + " gone -- hold-gone, waiting for its status") }
        // A record under a day old was forgotten because it went missing and read back below the
        // offered code. An older one was stale.
        p.forget.forEach { w -> release(app, w, who + " " + if (keepPending(now - w.at)) "gone, not installed -- reoffer" else "stale -- reoffer")
            AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.COMMIT_FAILED, now) }
        // gone without a status, but the installed code reads at or above the offered one
        p.quiet.forEach { w -> release(app, w, who + " gone, reads back at or above b" + w.code + " -- quiet (no status came)")
            // The installer is logged for a package that settled without a status broadcast.
            AutoUpdate.logInstaller(app, w.pkg, "settle_quiet")
            AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.COMMITTED, now) }
    }

    /** Deletes the record's copy unless `keepCopy`, and abandons its session. */
    private fun release(app: Context, w: Pending, why: String, keepCopy: Boolean = false) {
        // WORKER records store an empty path, so only a MANUAL copy is ever deleted here.
        if (!keepCopy && w.file.isNotBlank()) {
            try { File(w.file).delete() } catch (_: Exception) {}
        }
        // Abandoning a finished or unknown session throws. The error is swallowed because the
        // record is closed either way.
        try { app.packageManager.packageInstaller.abandonSession(w.session) } catch (_: Exception) {}
        Log.i(TAG, "app session=" + w.session + " forgotten why=" + why + " pkg=" + w.pkg + " offered=b" + w.code)
    }

    /** Pure decision of one settle tick. A null `live` (sessions unreadable) decides nothing.
     *  A live unrecorded session of another package is abandoned; a live record past a day is forgotten; a record
     *  missing from the live sessions is marked first and judged by its installed code only ten minutes later. */
    fun appSettlePlan(waiting: Map<Int, Pending>, live: List<Live>?, self: String, now: Long, seen: Map<Int, Long>, codeOf: (String) -> Long): AppPlan {
        // An empty list, unlike null, is readable: every record in it then counts as missing.
        if (live == null) return AppPlan(emptyList(), emptyList())
        val liveIds = live.map { it.id }.toSet()
        // Twins are live sessions with no record, a known package, and a package other than Wik's
        // own. settleApps abandons them.
        val twins = live.filter { it.id !in waiting.keys && it.name != null && it.name != self }.map { it.id }
        val quiet = ArrayList<Pending>(); val forget = ArrayList<Pending>()
        val inKeep = ArrayList<Int>(); val cancel = ArrayList<Int>()
        // Each record takes exactly one of three paths: live, first seen missing, or judged after
        // the wait.
        for (w in waiting.values) {
            if (w.session in liveIds) {
                if (!keepPending(now - w.at)) forget += w // live but older than a day
                else if (seen.containsKey(w.session)) cancel += w.session // live again: its mark is lifted
                continue
            }
            val first = seen[w.session] // when it was first seen missing, if ever
            // A first sighting is marked with the current time. A mark in the future, left by a
            // clock that moved back, is laid again with now.
            if (first == null || now < first) { inKeep += w.session; continue }
            // With the mark laid at t, now = t + 599,999 decides nothing and the mark stays. At t
            // + 600,000 the installed code decides.
            if (now - first >= 600_000L) { // missing for ten minutes: the installed code decides
                val code = codeOf(w.pkg)
                // An unreadable code waits for a later tick. With an offered code of 120, a read
                // of 120 or 121 is quiet, while 119 or READ_NOT_INSTALLED means the record is
                // forgotten and reoffered.
                if (code != READ_UNREADABLE) { if (code >= w.code) quiet += w else forget += w }
            }
        }
        // mark holds only new sightings. A record already marked and still under ten minutes is in
        // neither list, and commitPlan keeps its mark because it is still waiting.
        return AppPlan(twins, forget, quiet, mark = inKeep, unmark = cancel)
    }

    /** Settles the app records alone; returns how many sessions and records it closed. */
    fun settleApps(ctx: Context, now: Long): Int {
        val app = ctx.applicationContext
        // Any failure before the plan is written returns 0, and no session is touched.
        val plan = try {
            val installer = app.packageManager.packageInstaller
            val installedOf = codesOf(app) // read-back, before the lock
            synchronized(appLock) {
                val waiting = pendingApps(app)
                // Null sessions make appSettlePlan return an empty plan, so nothing is written.
                val live = try { sessionsOf(installer).map { Live(it.sessionId, it.appPackageName) } } catch (e: Exception) {
                    Log.w(TAG, "settleApps: sessions unreadable -- nothing touched: " + e.javaClass.simpleName); null
                }
                val p = appSettlePlan(waiting, live, app.packageName, now, goneSeen(app)) { pkg ->
                    installedOf[pkg] ?: READ_UNREADABLE }
                commitPlan(app, waiting, p, now)
                p
            }
        } catch (e: Exception) {
            Log.w(TAG, "settleApps failed: " + e.javaClass.simpleName)
            return 0
        }
        // Twins are abandoned after the lock, since abandoning is platform I/O.
        val installer = try { app.packageManager.packageInstaller } catch (_: Exception) { null }
        for (s in plan.abandon) {
            try {
                installer?.abandonSession(s)
                Log.i(TAG, "settleApps: abandoned unrecorded session=" + s)
            } catch (e: Exception) {
                Log.w(TAG, "settleApps: abandon session=" + s + ": " + e.javaClass.simpleName)
            }
        }
        afterPlan(app, plan, now, "settleApps")
        // Marks are not counted. One twin plus two forgotten records returns 3.
        return plan.abandon.size + plan.forget.size + plan.quiet.size
    }

    /**
     * Decides whether a forgotten version is offered once more or given up on. Only the editor is
     * changed, so the caller's single commit writes it.
     */
    private fun reofferInto(sp: SharedPreferences, e: SharedPreferences.Editor, w: Pending, done: HashMap<String, Long>) {
        // done comes first, so an earlier record in the same plan counts even though it is not yet
        // committed.
        val last = done[w.pkg] ?: sp.getLong(K_REOFFERED + w.pkg, 0L)
        if (last == w.code) {
            e.putLong(K_ABORTED + w.pkg, w.code) // offered twice, both times unanswered: not again
            Log.i(TAG, "app pkg=" + w.pkg + " b" + w.code + " unanswered twice -- not offered again (a newer version is)")
        } else {
            e.putLong(K_REOFFERED + w.pkg, w.code) // offered again on the next poll, once
            if (sp.getLong(K_NOTED + w.pkg, 0L) == w.code) e.remove(K_NOTED + w.pkg) // its ready note may be posted again
            Log.i(TAG, "app pkg=" + w.pkg + " b" + w.code + " unanswered -- offered once more")
        }
        // Later records of this package in the same plan see this code.
        done[w.pkg] = w.code
    }

    /** Every app record; an unreadable one is dropped with its mark. */
    fun pendingApps(ctx: Context): Map<Int, Pending> {
        val out = HashMap<Int, Pending>()
        // Every stored key is scanned and non-record keys are skipped, so each call reads the
        // whole file.
        prefs(ctx).all.forEach { (k, v) ->
            if (!k.startsWith(K_PENDING) || v !is String) return@forEach
            try {
                val j = JSONObject(v)
                // A suffix that is not an integer throws, and the entry is dropped below.
                val s = k.removePrefix(K_PENDING).toInt()
                // vn, label and file are optional and default to empty. pkg, code, road, cls and
                // at are required, and an unknown enum name throws.
                out[s] = Pending(s, j.getString("pkg"), j.getLong("code"), j.optString("vn", ""),
                    j.optString("label", ""), Road.valueOf(j.getString("road")),
                    AutoUpdate.InstallClass.valueOf(j.getString("cls")), j.getLong("at"), j.optString("file", ""))
            } catch (_: Exception) {
                Log.w(TAG, "pending " + k + " unreadable -- dropped")
                // The drop happens during a read, so callers outside appLock, such as pendingFor
                // and the PENDING path of onAppStatus, can also delete entries.
                prefs(ctx).edit().remove(k).remove(K_GONE + k.removePrefix(K_PENDING)).commit()
            }
        }
        return out
    }

    /**
     * One key per session id. A reused id overwrites the earlier record.
     */
    internal fun putPending(ctx: Context, p: Pending) {
        // commit is synchronous, so the record exists before the session's bytes are written.
        prefs(ctx).edit().putString(K_PENDING + p.session, JSONObject()
            .put("pkg", p.pkg).put("code", p.code).put("vn", p.versionName).put("label", p.label)
            .put("road", p.road.name).put("cls", p.cls.name).put("at", p.at).put("file", p.file).toString())
            .commit()
    }

    /** Whether this version of `pkg` has a recorded session. */
    fun pendingFor(ctx: Context, pkg: String, code: Long): Boolean =
        pendingApps(ctx).values.any { it.pkg == pkg && it.code == code }

    /** Drops the record and its mark, deletes its copy and abandons the session. */
    private fun forgetPending(ctx: Context, session: Int, why: String) {
        // The record is read before removal, so its copy's path is still known.
        val w = pendingApps(ctx)[session]
        prefs(ctx).edit().remove(K_PENDING + session).remove(K_GONE + session).commit()
        if (w != null && w.file.isNotBlank()) {
            try { File(w.file).delete() } catch (_: Exception) {}
        }
        // Abandon errors are swallowed, as for a session already finished.
        try { ctx.packageManager.packageInstaller.abandonSession(session) } catch (_: Exception) {}
        Log.i(TAG, "app session=" + session + " forgotten why=" + why +
            (if (w != null) " pkg=" + w.pkg + " offered=b" + w.code else ""))
    }

    /**
     * 0 when no version of pkg was given up on. Set by reofferInto and by an ABORTED claim.
     */
    fun abortedCode(ctx: Context, pkg: String): Long = prefs(ctx).getLong(K_ABORTED + pkg, 0L)

    /**
     * 0 when none is recorded. Each package keeps a single defective code.
     */
    fun defectCode(ctx: Context, pkg: String): Long = prefs(ctx).getLong(K_DEFECT + pkg, 0L)

    fun markAppDefect(ctx: Context, pkg: String, code: Long, why: String) {
        // Overwrites any earlier defect code for pkg.
        prefs(ctx).edit().putLong(K_DEFECT + pkg, code).commit()
        Log.w(TAG, "app refused pkg=" + pkg + " offered=b" + code + " why=" + why + " -- no automatic install of this version")
    }

    /** The targetSdkVersion declared in the APK, or -1 when it cannot be read. */
    fun archiveTarget(ctx: Context, file: File): Int = try {
        // -1 when the archive cannot be parsed or has no applicationInfo.
        ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0)?.applicationInfo?.targetSdkVersion ?: -1
    } catch (_: Exception) { -1 }

    /** Commits another app's APK; returns the session id, or -1 when nothing was committed.
     *  The record is written together with the session; a WORKER download is deleted whatever the outcome. */
    fun commitApp(ctx: Context, road: Road, pkg: String, code: Long, versionName: String, label: String, file: File): Int {
        val app = ctx.applicationContext
        // Throws before any session or record exists.
        require(pkg != app.packageName) { "Wik's own update is AutoUpdateInstall.commit" }
        val installer = app.packageManager.packageInstaller
        val source = AutoUpdate.sourceOf(app, pkg)
        val installed = WikApps.installed(app, pkg)
        val target = archiveTarget(app, file)
        val sdk = Build.VERSION.SDK_INT
        // The class decides below whether the user is asked, and it is stored with the record for
        // onAppStatus.
        val cls = AutoUpdate.installClass(sdk, pkg, app.packageName, installed != null,
            source.installing, source.owner, target)
        var sid = -1
        var committed = false
        try {
            try {
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(pkg)
                params.setSize(file.length())
                // Below API 31 the flag does not exist, so the platform's default applies.
                if (sdk >= 31) {
                    // Only SILENT asks for no user action. Every other class explicitly requires
                    // the user.
                    params.setRequireUserAction(if (cls == AutoUpdate.InstallClass.SILENT)
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    else PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
                // MANUAL stores the path for a later fallback, and WORKER stores an empty one.
                val kept = if (road == Road.MANUAL) file.absolutePath else ""
                // Creating the session and writing its record under one lock means a settle tick
                // never sees this session live without a record. Such a session would be abandoned
                // as unrecorded.
                val created = synchronized(appLock) {
                    val s = installer.createSession(params)
                    // at starts the one-day life that keepPending measures.
                    putPending(app, Pending(s, pkg, code, versionName, label, road, cls, System.currentTimeMillis(), kept))
                    s
                }
                sid = created
                installer.openSession(created).use { session ->
                    session.openWrite("app-$code.apk", 0L, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out, 65536) }
                        session.fsync(out)
                    }
                    Log.i(TAG, "app request session=" + created + " pkg=" + pkg + " offered=b" + code + " road=" + road +
                        " class=" + cls + " target=" + target + " installing=" + (source.installing ?: "none") +
                        " owner=" + (source.owner ?: "none") + " bytes=" + file.length())
                    // Each session's status intent carries pkg and code. onAppStatus checks them
                    // against the record.
                    session.commit(appStatusIntent(app, created, pkg, code).intentSender)
                }
                // Set only after commit returned, so finally logs "not committed" for every
                // failure path.
                committed = true
                // finally still runs after this return, so a WORKER file is deleted on success
                // too.
                return created
            } catch (e: Exception) {
                Log.w(TAG, "app commit pkg=" + pkg + " offered=b" + code + " session=" + sid + " failed: " +
                    e.javaClass.simpleName + " " + e.message)
                if (sid >= 0) {
                    // The record is dropped, so settle will not later treat this session as
                    // missing.
                    prefs(app).edit().remove(K_PENDING + sid).commit()
                    try { installer.abandonSession(sid) } catch (a: Exception) {
                        Log.w(TAG, "abandon session=" + sid + ": " + a) }
                }
            }
        } finally {
            // A MANUAL copy stays in place. Its path lives in the record, and release or
            // forgetPending removes it later.
            if (road == Road.WORKER) {
                try { file.delete() } catch (_: Exception) {}
            }
            if (!committed) Log.i(TAG, "app commit pkg=" + pkg + ": not committed, road=" + road)
        }
        // Reached only after an exception was caught.
        return -1
    }

    /**
     * This uses a different action from statusIntent. PendingIntents with the same session id as
     * request code therefore stay distinct between own and app sessions.
     */
    fun appStatusIntent(ctx: Context, session: Int, pkg: String, code: Long): PendingIntent {
        val intent = Intent(ctx, AutoUpdateStatusReceiver::class.java)
            .setAction("xyz.elmetor.wik.APP_INSTALL_STATUS").setPackage(ctx.packageName)
            .putExtra("app_install_pkg", pkg).putExtra("app_install_code", code)
        return PendingIntent.getBroadcast(ctx, session, intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    enum class AppStatus { SUCCESS, PENDING, ABORTED, CONFLICT, STORAGE, INCOMPATIBLE, BLOCKED, INVALID, FAILURE }

    /**
     * Any code not listed, including plain STATUS_FAILURE, becomes FAILURE.
     */
    fun appStatusClass(status: Int): AppStatus = when (status) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> AppStatus.PENDING
        PackageInstaller.STATUS_SUCCESS -> AppStatus.SUCCESS
        PackageInstaller.STATUS_FAILURE_BLOCKED -> AppStatus.BLOCKED
        PackageInstaller.STATUS_FAILURE_ABORTED -> AppStatus.ABORTED
        PackageInstaller.STATUS_FAILURE_INVALID -> AppStatus.INVALID
        PackageInstaller.STATUS_FAILURE_CONFLICT -> AppStatus.CONFLICT
        PackageInstaller.STATUS_FAILURE_STORAGE -> AppStatus.STORAGE
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> AppStatus.INCOMPATIBLE
        else -> AppStatus.FAILURE
    }

    /** Whether a failed MANUAL commit is handed to the system's own installer. */
    fun manualFallback(s: AppStatus) = s != AppStatus.SUCCESS && s != AppStatus.PENDING && s != AppStatus.ABORTED

    /** The install counts only when the installed code reads back as the offered one. */
    fun readBackOk(installedCode: Long?, offered: Long) = installedCode == offered

    /** Handles the status of an app session. A final status claims (removes) the record first;
     *  a result for a session without a matching record is ignored. */
    fun onAppStatus(ctx: Context, intent: Intent, sink: StatusSink = realSink) {
        val app = ctx.applicationContext
        // A missing status is taken as a failure.
        val raw = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        val sid = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val pkgExtra = intent.getStringExtra("app_install_pkg") ?: ""
        val cls = appStatusClass(raw)
        Log.i(TAG, "app result session=" + sid + " pkg=" + pkgExtra + " status=" + raw + " (" + cls + ") msg=" + msg.take(200))
        // PENDING only peeks, since the session continues and a final status will follow. A final
        // status claims under appLock, so a concurrent settle cannot forget the same record.
        val w = if (cls == AppStatus.PENDING) pendingApps(app)[sid] else claim(app, sid, pkgExtra, cls)
        // claim removes the record only when pkg matches. On a mismatch it returns the record
        // untouched, and the result is ignored here.
        if (w == null || w.pkg != pkgExtra) {
            Log.w(TAG, "app result session=" + sid + ": not a session Wik recorded -- ignored")
            return
        }
        when (cls) {
            AppStatus.PENDING -> {
                // Only logged. The platform's confirm is still shown or noted below.
                if (w.cls == AutoUpdate.InstallClass.SILENT) {
                    Log.e(TAG, "DEFECT app pkg=" + w.pkg + " offered=b" + w.code +
                        " class=SILENT but the platform asks -- Android's own confirm instead (F1)")
                }
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // With no confirm to show, the record is forgotten and the app reported failed.
                if (confirm == null) {
                    forgetPending(app, sid, "pending_without_intent")
                    AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.COMMIT_FAILED)
                    return
                }
                // A started confirm posts no note.
                if (sink.foreground() && sink.startConfirm(app, confirm)) {
                    Log.i(TAG, "app confirm started pkg=" + w.pkg)
                    AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.PENDING)
                    return
                }
                // NOTED holds the code whose note was last posted. reofferInto clears it, so a
                // reoffered version may be noted again.
                if (prefs(app).getLong(K_NOTED + w.pkg, 0L) == w.code) {
                    Log.i(TAG, "app ready note pkg=" + w.pkg + " b" + w.code + " already posted -- one per version")
                    return
                }
                // Only a posted note is recorded, so a failed post is tried again on the next
                // PENDING status.
                if (sink.readyNote(app, w.label, confirm)) {
                    prefs(app).edit().putLong(K_NOTED + w.pkg, w.code).commit()
                }
                AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.PENDING)
            }
            AppStatus.SUCCESS -> {
                // Deletes a MANUAL copy and abandons the now-finished session before the
                // read-back.
                release(app, w, "success")
                val back = WikApps.installed(app, w.pkg)?.versionCode
                // The read-back must equal the offered code. With an offer of 120, a read of 121
                // counts as COMMIT_FAILED here, whereas a quiet settle accepts it.
                val ok = readBackOk(back, w.code)
                Log.i(TAG, "app installed pkg=" + w.pkg + " offered=b" + w.code + " reads_back=b" + (back ?: -1L) + " ok=" + ok)
                AutoUpdate.logInstaller(app, w.pkg, "after_commit")
                // Only a WORKER install that reads back exactly gets the updated note.
                if (ok && w.road == Road.WORKER) sink.updatedNote(app, w.label, w.versionName)
                AutoUpdateApps.afterApp(app, w.pkg,
                    if (ok) AutoUpdateApps.AppOutcome.COMMITTED else AutoUpdateApps.AppOutcome.COMMIT_FAILED)
            }
            AppStatus.ABORTED -> {
                // claim has already stored this code as aborted, so appSettlePlan's path and
                // reoffers skip nothing further here.
                release(app, w, "aborted")
                AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.ABORTED_EARLIER)
            }
            else -> {
                val file = if (w.file.isNotBlank()) File(w.file) else null
                // A fallback needs a MANUAL record, a status other than success, pending or
                // aborted, and an existing copy.
                if (fallsBack(w, cls)) {
                    Log.w(TAG, "app install pkg=" + w.pkg + " failed (" + cls + ") -- today's system installer once (G3)")
                    // The copy is kept so the sink can install from it.
                    release(app, w, "fallback", keepCopy = true)
                    if (file != null) sink.fallback(app, w.label, file)
                } else {
                    // The reason is the lowercased status name, for example conflict.
                    release(app, w, cls.name.lowercase(Locale.ROOT))
                }
                AutoUpdateApps.afterApp(app, w.pkg, AutoUpdateApps.AppOutcome.COMMIT_FAILED)
            }
        }
    }

    /**
     * File.exists is checked at the time of the result, so a copy removed since the commit means
     * no fallback.
     */
    private fun fallsBack(p: Pending, cls: AppStatus) =
        p.road == Road.MANUAL && manualFallback(cls) && p.file.isNotBlank() && File(p.file).exists()

    /** Removes the record of a finished session and stores what the result means for the offered version. */
    private fun claim(app: Context, session: Int, pkgExtra: String, cls: AppStatus): Pending? = synchronized(appLock) {
        // Reading and removing happen under appLock, so a settle tick cannot forget this record at
        // the same moment.
        val w = pendingApps(app)[session]
        if (w != null && w.pkg == pkgExtra) {
            // A mark means settle already saw the session missing and held the record for this
            // result.
            if (prefs(app).contains(K_GONE + session)) {
                Log.i(TAG, "app result session=" + session + " receiver-after-settle -- the held record is claimed")
            }
            val e = prefs(app).edit().remove(K_PENDING + session).remove(K_GONE + session)
            // An abort records an aborted code on either road. Other failures record a defect only
            // for WORKER, and a MANUAL failure leaves no mark.
            if (cls == AppStatus.ABORTED) e.putLong(K_ABORTED + w.pkg, w.code)
            else if (cls != AppStatus.SUCCESS && w.road == Road.WORKER) e.putLong(K_DEFECT + w.pkg, w.code)
            e.commit()
        }
        w
    }

    /**
     * Any other code c becomes failure_c, which serves as the reason passed to clearSpawned and
     * markDefect.
     */
    fun statusWord(status: Int): String = when (status) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "pending_user_action"
        PackageInstaller.STATUS_SUCCESS -> "success"
        else -> "failure_$status"
    }

    /** Handles the status of Wik's own update session. */
    fun onStatus(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        val sid = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // 0 when the extra is missing.
        val code = intent.getLongExtra("auto_update_code", 0L)
        val stored = AutoUpdate.spawnedSession(app)
        val word = statusWord(status)
        Log.i(TAG, "result session=" + sid + " stored=" + stored + " offered=b" + code + " status=" + status +
            " (" + word + ") msg=" + msg.take(200) + " latency_ms=" + (System.currentTimeMillis() - AutoUpdate.spawnedAt(app)))
        // Results for any other session, such as an earlier spawn, are ignored. A missing id of -1
        // matches only when the stored session is also -1.
        if (sid != stored) {
            Log.w(TAG, "result session=" + sid + " is not the stored " + stored + " -- ignored")
            return
        }
        // Success leaves the spawned record in place.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "result success session=" + sid + " -- the new build says it (MY_PACKAGE_REPLACED)")
            return
        }
        // Every other status, pending user action included, abandons the session, clears the
        // spawned record, marks the offered code defective and ends the run as COMMIT_FAILED.
        try {
            app.packageManager.packageInstaller.abandonSession(sid)
        } catch (e: Exception) {
            Log.w(TAG, "abandon session=" + sid + ": " + e)
        }
        AutoUpdate.clearSpawned(app, word)
        AutoUpdate.markDefect(app, code, word)
        AutoUpdate.afterRun(app, AutoUpdate.Outcome.COMMIT_FAILED)
    }
}
