package xyz.elmetor.wik

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Drives the app as its start does: the manifest's launcher, then whatever screen it hands over to. */
object AppFlow {
    val app get() = RuntimeEnvironment.getApplication()

    fun start(): Activity {
        // FileProvider keeps each authority's folders, read under the first test's data dir, for the whole sandbox.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The phone has a wallet app, as the start's has.
        wikphone.WalletApp.install(app)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val first = launch(main.setClassName(app, info.name))
        val next = shadowOf(first).nextStartedActivity ?: return first
        return launch(next)
    }

    fun launch(i: Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i)
            .setup().also { screens.add(it) }.get()

    /** The screens launched in this test. */
    private val screens = ArrayList<org.robolectric.android.controller.ActivityController<out Activity>>()

    /**
     * Closes the screens this test left open, at its end: the next test's install runs in a new process,
     * where none of them is alive to be recreated on a new theme, counted as started or holding a socket.
     */
    fun close() = screens.onEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }.clear()

    fun step(a: OnboardingActivity): View = a.findViewById<ViewFlipper>(R.id.viewFlipper).currentView

    /** From the wallet step of a first run, the own-server link leads to the address step for an internet server. */
    fun toAddressStep(a: OnboardingActivity) {
        a.findViewById<View>(R.id.btnOwnServer).performClick()
        waitFor("server type step") { step(a).findViewById<View>(R.id.rgServerType) != null }
        a.findViewById<RadioButton>(R.id.rbVps).isChecked = true
        a.findViewById<View>(R.id.btnStep1Next).performClick()
        waitFor("address step") { step(a).findViewById<View>(R.id.etVps) != null }
    }

    /**
     * A first run's wallet step, signed in on [server] through the wallet on this phone; with [own],
     * [server] is first given as the user's own server on the address step.
     */
    fun signIn(server: String, own: Boolean = false): OnboardingActivity {
        val a = start() as OnboardingActivity
        if (own) {
            toAddressStep(a)
            a.findViewById<EditText>(R.id.etVps).setText(server)
            a.findViewById<View>(R.id.btnValidate).performClick()
            waitFor("the wallet step") { step(a).findViewById<View>(R.id.btnConnect) != null }
        }
        step(a).findViewById<View>(R.id.btnConnect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.walletRowMwa).performClick()
        waitFor("a session on the stand-in server") { WikPrefs.tokenFor(a, server).isNotBlank() }
        return a
    }

    /** The wizard's last step finishes the setup and opens the home screen. */
    fun home(onboarding: OnboardingActivity): Activity {
        onboarding.findViewById<View>(R.id.btnDone).performClick()
        waitFor("the setup to finish") { WikPrefs.isWizardComplete(onboarding) }
        return launch(shadowOf(onboarding).nextStartedActivity)
    }

    /** Runs the worker [make] gives as WorkManager runs it, off the main thread, and returns its result. */
    fun work(make: (android.content.Context, androidx.work.WorkerParameters) -> androidx.work.CoroutineWorker): androidx.work.ListenableWorker.Result {
        val params = androidx.work.WorkerParameters(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(),
            androidx.work.WorkerParameters.RuntimeExtras(), 0, 0, java.util.concurrent.Executors.newSingleThreadExecutor(),
            kotlinx.coroutines.Dispatchers.Default,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()),
            androidx.work.DefaultWorkerFactory, { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create() },
            { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create() })
        var result: androidx.work.ListenableWorker.Result? = null
        kotlin.concurrent.thread { result = kotlinx.coroutines.runBlocking { make(app, params).doWork() } }
        waitFor("the worker's run") { result != null }
        return result!!
    }

    /** [stub]'s url at its address, a server apart from the hub (which the stand-in serves at localhost). */
    fun atAddress(stub: wikstub.WikStub): String = stub.url.replace("localhost", "127.0.0.1")

    /** A second phone's room socket on the stand-in, signed in as [account] (a [Peer], apart from this phone's). */
    fun peer(stub: wikstub.WikStub, account: String): Peer =
        Peer(stub.url + "/ws", stub.signIn.open(account, account, System.currentTimeMillis()).first, "peer phone")
            .also { p -> waitFor("the peer's socket") { p.heard("AUTH_OK").isNotEmpty() } }

    /** Public rooms on [stub], one per name, founded by another account ("other") and tagged #boats. */
    internal fun publicRooms(stub: wikstub.WikStub, vararg names: String): List<wikstub.WikStub.Room> = names.map { name ->
        synchronized(stub.lock) {
            wikstub.WikStub.Room(name.lowercase(), name.lowercase(), name, "public", "personal", "en", "", listOf("boats"), "other", false, System.currentTimeMillis())
                .also { it.members["other"] = wikstub.WikStub.ROLE_FOUNDER; stub.rooms[it.id] = it }
        }
    }

    /** Opens the stand-in's own room ("localhost" in [home]'s list) once its socket has signed in. */
    fun openServerRoom(home: Activity): MainActivity {
        waitFor("the server's room") { find(home.window.decorView, "localhost") != null }
        tap(home.window.decorView, "localhost")
        val room = launch(shadowOf(home).nextStartedActivity) as MainActivity
        waitFor("the room's socket") { find(room.window.decorView, "Wik stand-in") != null }
        return room
    }

    /** Makes room [name] from the home screen's new-room page; it then stands in the rooms list. */
    fun createRoom(home: Activity, name: String) {
        val root = home.window.decorView
        val create = tr(R.string.roomcreate_title_label)
        waitFor("the create-a-room row") { find(root, create) != null }
        tap(root, create)
        waitFor("the new-room page") { find(root, tr(R.string.common_name_label)) != null }
        tap(root, tr(R.string.common_name_label))
        val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        edits(ask.window!!.decorView).first().setText(name)
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the name on the form") { find(root, name) != null }
        tap(root, tr(R.string.roomcreate_create_the_room_label))
    }

    /** The text fields under [v]. */
    fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Puts the phone on Wi-Fi, so a server on this machine counts as reachable at home. */
    fun onWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [ok] holds; background work (network, IO) gets up to 20 s. */
    fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    /** The visible texts under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first visible view under [v] showing [text]. */
    fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text?.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row or button that shows [text] under [root]: the text's nearest clickable view. */
    fun tap(root: View, text: String) {
        var v: View? = find(root, text) ?: error("no \"$text\" on screen: ${texts(root)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v) { "\"$text\" is not clickable" }.performClick()
    }

    /** Long-presses the row that shows [text] under [root]: the first one that takes a long press. */
    fun press(root: View, text: String) {
        fun all(v: View): List<View> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView && v.text?.toString() == text -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
            else -> emptyList()
        }
        val row = all(root).firstNotNullOfOrNull { t ->
            generateSequence(t) { it.parent as? View }.firstOrNull { it.isLongClickable }
        }
        checkNotNull(row) { "no long-press row shows \"$text\": ${texts(root)}" }.performLongClick()
    }
}

/**
 * Another phone's room socket: a plain WebSocket of its own at [url], speaking the room protocol
 * ({type, payload} frames) and signed in with [token], apart from this phone's objects and account.
 */
class Peer(url: String, token: String, label: String) : okhttp3.WebSocketListener() {
    private val frames = java.util.concurrent.CopyOnWriteArrayList<org.json.JSONObject>()
    private val ws = okhttp3.OkHttpClient().newWebSocket(okhttp3.Request.Builder().url(url).build(), this)

    init { send("AUTH", org.json.JSONObject().put("token", token).put("device_label", label)) }

    override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { frames += org.json.JSONObject(text) }

    /** The payloads of the frames of [type] heard so far. */
    fun heard(type: String) = frames.filter { it.optString("type") == type }.map { it.getJSONObject("payload") }

    fun send(type: String, payload: org.json.JSONObject) =
        ws.send(org.json.JSONObject().put("type", type).put("payload", payload).toString())

    fun close() = ws.close(1000, "done")
}

/**
 * The stand-in server as the hub for one test: started before it, with `wik.hub` pointing at it and
 * the phone on Wi-Fi; stopped after it.
 */
class HubStub : org.junit.rules.ExternalResource() {
    lateinit var stub: wikstub.WikStub

    override fun before() {
        stub = wikstub.WikStub().start()
        System.setProperty("wik.hub", stub.url)
        AppFlow.onWifi()
    }

    override fun after() {
        AppFlow.close()
        System.clearProperty("wik.hub")
        stub.stop()
    }
}

/**
 * The stand-in as an https hub for one test, at [port] (0 picks a free one; 443 makes it the hub
 * RoomRegistry.isHubOrigin names), with a key for localhost that the JVM trusts while it runs. The
 * app's HTTP clients are made once per Robolectric sandbox, and a sandbox is shared by the classes of
 * one config: a class using this names the stand-in's package as instrumented, for a sandbox whose
 * clients are all made trusting that key.
 */
class TlsHub(private val port: Int = 0) : org.junit.rules.ExternalResource() {
    lateinit var stub: wikstub.WikStub

    override fun before() {
        trust.forEach { (k, v) -> System.setProperty(k, v) }
        val keys = java.security.KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        val km = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm())
        km.init(keys, PASS.toCharArray())
        val tls = javax.net.ssl.SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) }
        // Another test class's run may hold a fixed port a while (two classes run at once): it is asked again for up to two minutes.
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                stub = wikstub.WikStub().useHttps(tls.socketFactory).start(port)
                break
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
        System.setProperty("wik.hub", stub.url)
        AppFlow.onWifi()
    }

    override fun after() {
        AppFlow.close()
        (trust.keys + "wik.hub").forEach { System.clearProperty(it) }
        stub.stop()
    }

    private companion object {
        const val PASS = "wikwik"

        /** The hub's TLS key, for localhost, made once by the JDK's keytool. */
        val store: java.io.File by lazy {
            java.io.File.createTempFile("hub", ".p12").also {
                it.delete()
                it.deleteOnExit()
                ProcessBuilder(java.io.File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "hub",
                    "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", it.path,
                    "-storetype", "PKCS12", "-storepass", PASS).inheritIO().start().waitFor()
            }
        }

        /** The JVM's trust store settings that name it. */
        val trust get() = mapOf(
            "javax.net.ssl.trustStore" to store.path,
            "javax.net.ssl.trustStorePassword" to PASS,
            "javax.net.ssl.trustStoreType" to "PKCS12",
        )
    }
}
