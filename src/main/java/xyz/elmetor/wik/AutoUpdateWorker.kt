/*
 * Runs one background auto-update pass for WorkManager. doWork hands a RealPort to AutoUpdate.run,
 * which makes the decisions while the port supplies every side effect: flags, hub lookups, the
 * download, signer checks, busy guards and the install commit. The outcome then goes to
 * AutoUpdate.afterRun. When nothing was committed, the app-page pass runs next. The companion
 * holds one lazily built HTTP client for fetches and the download-manager check that the busy
 * guards also use.
 */
package xyz.elmetor.wik

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Automatic updates. [AutoUpdate.run] makes every decision; this class only builds the real I/O it reaches
 *  through [RealPort] and hands the result to the shared tail. */
class AutoUpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

  override suspend fun doWork(): Result {
    val outcome = try {
      AutoUpdate.run(RealPort(applicationContext))
    } catch (e: kotlinx.coroutines.CancellationException) {
      // Rethrown so a stop from WorkManager is not swallowed by the broad catch below.
      throw e
    } catch (e: Exception) {
      // A failing decision pass ends as success, so it is not retried, and afterRun and the
      // app-page pass are skipped.
      Log.w("WikAutoUpd", "run failed: ${e.javaClass.simpleName} ${e.message}"); return Result.success()
    }
    Log.i("WikAutoUpd", "run end outcome=$outcome attempt=${runAttemptCount} build=b183")
    AutoUpdate.afterRun(applicationContext, outcome)
    // The app-page pass runs only when this run committed nothing; its failure is logged and does not ask for a retry.
    val apps = if (outcome != AutoUpdate.Outcome.COMMITTED) try {
      AutoUpdateApps.runAll(applicationContext)
    } catch (e: kotlinx.coroutines.CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.w("WikAutoUpd", "apps pass failed: ${e.javaClass.simpleName} ${e.message}"); false
    } else false
    // Retry when either the client half or the app-page pass asks for it.
    return if (outcome.retry || apps) Result.retry() else Result.success()
  }

  /** The shared HTTP client and the download-manager check. */
  companion object {
    /**
     * The call timeout covers the whole call, including the body that fetch streams through
     * verifyCopy. A download must therefore finish within 420 seconds.
     */
    val http: OkHttpClient by lazy { OkHttpClient.Builder().callTimeout(420, TimeUnit.SECONDS).build() }

    /** Is a system download of ours still pending, running or paused? Finished and failed rows are excluded by
     *  the query; whether a row is ours is read off its local URI. A download manager that cannot be read
     *  counts as no download running. */
    fun downloadRunning(app: Context, pkg: String): Boolean {
      return try {
        val dm = app.getSystemService(DownloadManager::class.java)
        val q = DownloadManager.Query()
          .setFilterByStatus(DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PENDING or DownloadManager.STATUS_PAUSED)
        val prefix = AutoUpdate.downloadPrefix(pkg)
        // With no download manager service, no download counts as running.
        if (dm == null) return false
        dm.query(q)?.use { c ->
          var busy = false
          val uriCol = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
          val lastCol = c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
          val now = System.currentTimeMillis()
          // The scan stops at the first row the four-argument isWikDownload counts as ours.
          while (!busy && c.moveToNext()) {
            val local = if (uriCol >= 0) c.getString(uriCol) else null
            // A row without a last-modified column is passed on as Long.MAX_VALUE, and the stale
            // log below never fires for it.
            val last = if (lastCol >= 0) c.getLong(lastCol) else Long.MAX_VALUE
            busy = AutoUpdate.isWikDownload(local, prefix, last, now)
            // This only logs. For example, a row of ours last touched 90 minutes ago logs "stale
            // (90 min)" while busy keeps the value the check above gave.
            if (!busy && last != Long.MAX_VALUE && now - last >= 3_600_000L && AutoUpdate.isWikDownload(local, prefix))
              Log.i("WikAutoUpd", "app page download row stale (${(now - last)/60000} min) -- not a reason to wait")
          }
          busy
        } ?: false
      } catch (e: Exception) { Log.w("WikAutoUpd", "app page download unreadable: ${e.javaClass.simpleName}"); false }
    }
  }

  /**
   * Each override is the real side of one step AutoUpdate.run asks for. Reads return defaults or
   * null on failure where noted, and the network calls run on the IO dispatcher.
   */
  class RealPort(private val app: Context) : AutoUpdate.Port {
    override val selfPkg = app.packageName
    /**
     * The trailing slash is trimmed so that paths such as "/me" and the token path join onto the
     * base with one slash.
     */
    private val hub = RoomRegistry.normaliseUrl(WikConstants.hubOrigin("https://hub.example")).trimEnd('/')
    // Falls back to build 183 when the package manager cannot be read.
    override val installedCode = try { app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode } catch (_: Exception) { 183L }

    override fun flagOn() = WikFeatures.isOn("auto_update")
    override fun hubFlagOn() = AutoUpdate.hubFlag(app)
    /**
     * Both the platform check on the SDK level and the install permission check must pass.
     */
    override fun platformOk() = AutoUpdate.platformOk(UpdateNotice.handsApks(), Build.VERSION.SDK_INT) && AutoUpdate.canInstall(app)
    override fun switchOn() = AutoUpdate.isOn(app)
    override fun signedIn() = WikPrefs.isJwtValid(app)
    // A failed push registration is logged and left for the next run.
    override suspend fun armPush() { try { AutoUpdate.syncPush(app, "worker") } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { Log.w("WikAutoUpd", "push road from the worker failed: ${e.javaClass.simpleName} -- next run") } }
    override fun settleSessions() = AutoUpdateInstall.settle(app, System.currentTimeMillis())
    override fun refusedCode() = AutoUpdate.refusedCode(app)
    override fun defectCode() = AutoUpdate.defectCode(app)

    override suspend fun offer(): AutoUpdate.Offer? = withContext(Dispatchers.IO) {
      // The /me reply is used twice: its flag is adopted first, then it names the Wik app room.
      val me = WikApi.call(app, hub, "GET", "/me")
      AutoUpdate.adoptMeFlag(app, me)
      val appRoom = UpdateNotice.release(me).appRoom
      if (appRoom.isBlank()) { Log.i("WikAutoUpd", "offer: /me names no Wik app room"); return@withContext null }
      val head = WikApps.head(app, hub, appRoom)
      val e = head.entry
      if (!e.isApk || head.hostId.isBlank()) { Log.i("WikAutoUpd", "offer: the Wik entry is not an APK upload"); return@withContext null }
      // A missing version code becomes 0.
      AutoUpdate.Offer(e.pkg, e.versionCode ?: 0L, e.versionName, e.size, e.sha256, head.hostId, e.id, e)
    }

    // Compares the installed package's signers with the ones the offer's entry lists.
    override fun signerMatches(o: AutoUpdate.Offer): Boolean {
      // No entry on the offer, or an installed package that cannot be read, means no match.
      val e = o.entry ?: return false
      val installed = WikApps.installed(app, selfPkg) ?: return false
      return WikApps.signerMatches(installed, e)
    }

    override suspend fun fetch(o: AutoUpdate.Offer): DownloadSave.Checked = withContext(Dispatchers.IO) {
      val url = hub + WikApps.token(app, hub, o.hostId, o.entryId)
      http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        val stream = resp.body!!
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        val want = DownloadSave.Install(o.pkg, o.code, o.size, o.sha256)
        // verifyCopy is given the package, code, size and SHA-256 the offer promised, and it opens
        // the body stream through the lambda.
        DownloadSave.verifyCopy(app, want, "WikAutoUpd offered=b${o.code}", AutoUpdate.ownName(want)) { stream.byteStream() }
      }
    }

    /** Signer test run on the staged file: the digests of the offered APK's signing certificates are compared
     *  with the installed package's signers, and any one in common is a match. The result is logged. */
    override fun archiveSignerMatches(o: AutoUpdate.Offer, file: java.io.File): Boolean {
      val installed = WikApps.installed(app, selfPkg) ?: return false
      val info = try {
        app.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
      } catch (_: Exception) { null }
      // Each signing certificate is hashed with StreamHash and hex-encoded. An archive that cannot
      // be parsed gives an empty set, so the match is false.
      val offered = info?.signingInfo?.apkContentsSigners.orEmpty().map { WikApps.hex(StreamHash().also { d -> it.toByteArray().let { b -> d.feed(b, 0, b.size) } }.finish()) }.toSet()
      val ok = offered.any { it in installed.signers }
      Log.i("WikAutoUpd", "archive signer offered=b${o.code} certs=${offered.size} match=$ok")
      return ok
    }

    override suspend fun guards(): AutoUpdate.Busy = withContext(Dispatchers.Main) {
      // getMyMemoryState fills in this process's importance, which goes to AutoUpdate as the first
      // busy signal.
      val mem = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
      AutoUpdate.Busy(
        importance = mem.importance,
        callLive = WikCall.snapshot().state != WikCall.State.IDLE,
        uploadBusy = WikTransmit.busy(),
        // Active upload jobs.
        gameRoom = VideoCompress.uploads.coroutineContext[Job]?.children?.count { it.isActive } ?: 0,
        drafts = AutoUpdate.Screens.drafts(),
        appUpdate = appPageUpdate(),
        // Pending writes plus pending sends.
        chat = WikWrites.count() + ConnectionModule.pendingSends(),
      )
    }

    /**
     * This is the companion's check on this app's own package, so a running system download of Wik
     * makes the worker wait.
     */
    private fun appPageUpdate() = downloadRunning(app, selfPkg)

    override fun commit(o: AutoUpdate.Offer, file: java.io.File) = AutoUpdateInstall.commit(app, o, file)

    /**
     * A delete that throws is only logged, and the run carries on.
     */
    override fun discard(file: java.io.File) { try { file.delete() } catch (e: Exception) { Log.w("WikAutoUpd", "discard: $e") } }

    /**
     * The code and reason are stored through AutoUpdate and read back later by refusedCode.
     */
    override fun markRefused(code: Long, why: String) = AutoUpdate.markRefused(app, code, why)
  }
}
