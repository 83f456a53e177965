package xyz.elmetor.wik

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

/** Automatic updates of an app installed from the hub and of Wik itself, run as WorkManager runs the worker. */
@RunWith(RobolectricTestRunner::class)
class AutoUpdateTest {
    @get:Rule val hub = HubStub()

    /** An app at version 1 under our signer; the hub offers version 2 of it. */
    private fun tool(code: Long, cert: Signature) = PackageInfo().apply {
        packageName = PKG; longVersionCode = code
        applicationInfo = ApplicationInfo().apply { packageName = PKG; targetSdkVersion = 34 }
        signingInfo = signed(cert)
    }

    /** Signing info holding [cert] alone. */
    private fun signed(cert: Signature) = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(cert)) }

    /** The hex SHA-256 of [b], as entries name files and signers. */
    private fun hex(b: ByteArray) = WikApps.hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** Puts [pkg]'s build [code], the file [apk] under [cert], in the stand-in's first room as app room [appRoom]. */
    private fun offer(id: String, name: String, pkg: String, code: Long, apk: ByteArray, cert: Signature, appRoom: String) = synchronized(hub.stub.lock) {
        hub.stub.roomApps.apps.add(wikstub.WikStubApps.App(JSONObject().put("id", id).put("kind", "apk")
            .put("name", name).put("package", pkg).put("version_code", code).put("version_name", "$code")
            .put("size", apk.size).put("sha256", hex(apk)).put("signer", hex(cert.toByteArray()))
            .put("app_room_id", appRoom), hub.stub.rooms.values.first().id, apk))
    }

    @Test
    fun theWorkerDownloadsAHubAppsUpdateAndCommitsItToThePackageInstaller() {
        val stub = hub.stub
        hubFlags(AppFlow.home(AppFlow.signIn(stub.url)))
        val app = AppFlow.app
        val cert = Signature(byteArrayOf(1, 2, 3))
        val apk = "tool build 2".toByteArray()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(tool(1, cert))
        pm.setCanRequestPackageInstalls(true)
        pm.setPackageArchiveInfo(File(File(app.cacheDir, "apk"), "$PKG-2.apk").absolutePath, tool(2, cert))
        offer("tool-2", "Tool", PKG, 2, apk, cert, "tool-room")
        // Installed from the hub earlier, so it is in the registry; Wik itself is in the background.
        AutoUpdateApps.register(app, stub.url, "tool-room", PKG)

        val result = work()

        val session = app.packageManager.packageInstaller.mySessions.single { it.appPackageName == PKG }
        assertTrue(AutoUpdateInstall.pendingFor(app, PKG, 2))
        assertTrue(session.sessionId >= 0 && result == ListenableWorker.Result.success())
    }

    /**
     * Wik's own build in the Wik app room that /me names: once the hub has announced automatic
     * updates, the app's next start queues the worker, which downloads the build, checks it and
     * commits it; the installer's failed status, through the manifest's receiver, marks it defective.
     */
    @Test
    fun theWorkerUpdatesWikItselfAndAFailedInstallMarksTheBuild() {
        val stub = hub.stub
        hubFlags(AppFlow.home(AppFlow.signIn(stub.url)))
        val app = AppFlow.app
        // The app's next start, as the system starts it.
        (app as WikApplication).onCreate()
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wik_auto_update").get().single().state)
        val cert = Signature(byteArrayOf(4, 5, 6))
        val pm = shadowOf(app.packageManager)
        val own = pm.getInternalMutablePackageInfo(app.packageName)
        own.signingInfo = signed(cert)
        val next = own.longVersionCode + 1
        val apk = "wik build $next".toByteArray()
        pm.setCanRequestPackageInstalls(true)
        pm.setPackageArchiveInfo(File(File(app.cacheDir, "apk"), AutoUpdate.ownName(DownloadSave.Install(app.packageName, next, apk.size.toLong(), hex(apk)))).absolutePath,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = next; signingInfo = own.signingInfo })
        offer("wik-$next", "Wik", app.packageName, next, apk, cert, "wik-room")
        synchronized(stub.lock) { stub.release = JSONObject().put("version_code", next).put("app_room_id", "wik-room") }
        work()

        val session = app.packageManager.packageInstaller.mySessions.single { it.appPackageName == app.packageName }
        app.sendBroadcast(Intent("xyz.elmetor.wik.AUTO_UPDATE_STATUS").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.sessionId).putExtra("auto_update_code", next))
        ShadowLooper.idleMainLooper()
        assertEquals(next, AutoUpdate.defectCode(app))
    }

    /**
     * With Auto-update chosen on, the settings tab's /me naming the Wik app room subscribes the
     * account to that room's update notices at the hub; chosen off, the next visit unsubscribes it.
     */
    @Test
    fun theSettingsTabKeepsThePushSubscriptionToTheWikAppRoom() {
        val stub = hub.stub
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        hubFlags(home)
        val app = AppFlow.app
        val code = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        offer("wik", "Wik", app.packageName, code, "wik".toByteArray(), Signature(byteArrayOf(7)), "wik-room")
        synchronized(stub.lock) { stub.release = JSONObject().put("version_code", code).put("app_room_id", "wik-room") }
        // The Auto-update switch as the user left it; no screen of this build shows it.
        AutoUpdate.prefs(app).edit().putBoolean("on", true).commit()
        fun notices() = synchronized(stub.lock) { stub.roomApps.notices["wik-room"].orEmpty().toList() }
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        AppFlow.waitFor("the subscription at the hub") { notices().isNotEmpty() }
        AutoUpdate.prefs(app).edit().putBoolean("on", false).commit()
        AppFlow.tap(home.window.decorView, "\uD83C\uDFE0")
        AppFlow.tap(home.window.decorView, "\u2699\uFE0F")
        AppFlow.waitFor("the subscription dropped") { notices().isEmpty() }
    }

    /** Opens the hub's room from [home], whose socket announces automatic updates (AUTH_OK's flags). */
    private fun hubFlags(home: android.app.Activity) {
        AppFlow.openServerRoom(home)
        AppFlow.waitFor("the hub's auto-update flags") { WikFeatures.isOn("auto_update") && WikFeatures.isOn("app_auto_update") }
    }

    /** Runs the worker as WorkManager does, with Wik in the background, and returns its result. */
    private fun work(): ListenableWorker.Result {
        val app = AppFlow.app
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo()
            .apply { pid = android.os.Process.myPid(); processName = app.packageName; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        return AppFlow.work { c, p -> AutoUpdateWorker(c, p) }
    }

    private companion object { const val PKG = "com.example.tool" }
}
