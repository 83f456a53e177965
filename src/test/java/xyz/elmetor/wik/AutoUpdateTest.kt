package xyz.elmetor.wik

import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Automatic updates of an app installed from the hub, run as WorkManager runs the worker. */
@RunWith(RobolectricTestRunner::class)
class AutoUpdateTest {
    @get:Rule val hub = HubStub()

    /** An app at version 1 under our signer; the hub offers version 2 of it. */
    private fun tool(code: Long, cert: Signature) = PackageInfo().apply {
        packageName = PKG; longVersionCode = code
        applicationInfo = ApplicationInfo().apply { packageName = PKG; targetSdkVersion = 34 }
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(cert)) }
    }

    @Test
    fun theWorkerDownloadsAHubAppsUpdateAndCommitsItToThePackageInstaller() {
        val stub = hub.stub
        AppFlow.home(AppFlow.signIn(stub.url))
        val app = AppFlow.app
        // The hub says app auto-update is on, as its room socket does.
        WikFeatures.adopt(app, stub.url, JSONObject().put("app_auto_update", true))
        val cert = Signature(byteArrayOf(1, 2, 3))
        fun hex(b: ByteArray) = WikApps.hex(MessageDigest.getInstance("SHA-256").digest(b))
        val apk = "tool build 2".toByteArray()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(tool(1, cert))
        pm.setCanRequestPackageInstalls(true)
        pm.setPackageArchiveInfo(File(File(app.cacheDir, "apk"), "$PKG-2.apk").absolutePath, tool(2, cert))
        synchronized(stub.lock) {
            stub.roomApps.apps.add(wikstub.WikStubApps.App(JSONObject().put("id", "tool-2").put("kind", "apk")
                .put("name", "Tool").put("package", PKG).put("version_code", 2).put("version_name", "2.0")
                .put("size", apk.size).put("sha256", hex(apk)).put("signer", hex(cert.toByteArray()))
                .put("app_room_id", "tool-room"), stub.rooms.values.first().id, apk))
        }
        // Installed from the hub earlier, so it is in the registry; Wik itself is in the background.
        AutoUpdateApps.register(app, stub.url, "tool-room", PKG)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo()
            .apply { pid = android.os.Process.myPid(); processName = app.packageName; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))

        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            androidx.work.DefaultWorkerFactory, { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        var result: ListenableWorker.Result? = null
        thread { result = runBlocking { AutoUpdateWorker(app, params).doWork() } }
        AppFlow.waitFor("the worker's run") { result != null }

        val session = app.packageManager.packageInstaller.mySessions.single { it.appPackageName == PKG }
        assertTrue(AutoUpdateInstall.pendingFor(app, PKG, 2))
        assertTrue(session.sessionId >= 0 && result == ListenableWorker.Result.success())
    }

    private companion object { const val PKG = "com.example.tool" }
}
