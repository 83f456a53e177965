/*
 * Makes nearby rooms reachable over Wi-Fi Direct and finds them. prepare either starts hosting and
 * polls until the host service reports this room or a failure, or joins the host's group and
 * rewrites the room's URL to the group owner's address. A JoinAttempt listens for connection
 * changes, tries the group's name and passphrase first and the device address second, and reports
 * exactly once. The WifiP2pManager channel, joinedNet, the group watcher and the main-thread
 * handler are shared by joining and scanning. Scan repeats peer and DNS-SD service discovery every
 * 15 seconds and turns TXT records into Found values.
 */
package xyz.elmetor.wik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

/**
 * Rooms reached over Wi-Fi Direct instead of the internet: one phone hosts the room
 * through [NearbyHostService], the others join the host's group and talk to it over
 * that direct link. This object prepares such rooms, joins groups, asks the host about
 * join requests and scans for rooms advertised nearby.
 */
object NearbyDirect {

    /** A group on the nearby Wi-Fi that advertises a room: its name, icon, port and the
     *  group's name and passphrase. */
    data class Found(
        val deviceAddress: String,
        val deviceName: String,
        val name: String,
        val icon: String,
        val port: Int,
        val net: String,
        val pass: String,
        val host: String,
    )

    // ---------------- permissions and checks ----------------

    /** "Nearby Wi-Fi devices" on Android 13 and later, fine location before that. */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Every permission from permissions() must be granted. That is a single check on Android 13
     * and later, and fine location before that.
     */
    fun hasPermissions(context: Context): Boolean = permissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * When no WifiManager can be obtained, Wi-Fi is treated as on. Only Wi-Fi that is known to be
     * disabled stops prepare.
     */
    fun isWifiOn(context: Context): Boolean =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.isWifiEnabled ?: true

    /** The Wi-Fi Direct network this phone has joined as a guest; "" when none. */
    @Volatile var joinedNet: String = ""
        private set

    /**
     * Whether a nearby room can be opened right now: it is hosted on this phone, or its
     * network has been joined. Rooms that are not nearby are always ready.
     */
    fun isReady(entry: RoomEntry): Boolean = when (entry.transport) {
        "nearby_host" ->
            entry.serverRoomId.isNotBlank()
                && NearbyHostService.hostingRoomId == entry.serverRoomId
        "nearby_guest" ->
            joinedNet.isNotBlank() && joinedNet == entry.nearbyNet
        else -> true
    }

    /**
     * How a person is shown: their label with the start of their wallet, or only the start
     * of the wallet when the label is blank or the same as it.
     */
    fun who(label: String, wallet: String): String {
        // For wallet "abcdef12" and label "host", the result is "host (abcde…)". With a blank
        // label, or with the label "abcde", it is "abcde…".
        val short = wallet.take(5)
        return if (label.isBlank() || label == short) "$short…" else "$label ($short…)"
    }

    /**
     * The server URL for a host reached on [address] at [port]. An IPv6 address is written
     * between square brackets, so that its colons are not read as the port separator.
     */
    fun urlFor(address: String, port: Int): String =
        if (address.contains(':')) "http://[$address]:$port" else "http://$address:$port"

    /**
     * Makes a nearby room reachable before it is opened: a hosted room is started on this
     * phone, a guest room joins the host's group. [onReady] is called with the room to open,
     * which may carry an updated server URL; [onError] with the reason it could not be done.
     */
    fun prepare(
        activity: Activity,
        entry: RoomEntry,
        onReady: (RoomEntry) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Rooms that are not nearby, or already ready, go straight to onReady without any
        // permission or Wi-Fi check.
        if (!entry.isNearby || isReady(entry)) { onReady(entry); return }
        val app = activity.applicationContext
        // Permissions are checked before Wi-Fi, so a phone missing both gets the permission
        // message.
        if (!hasPermissions(activity)) { onError(tr(R.string.nearby_allow_nearby_devices_for_wik_to_label)); return }
        if (!isWifiOn(activity)) { onError(tr(R.string.nearby_turn_wi_fi_on_a_nearby_label)); return }
        // The host path starts the service and then polls its state until a deadline 8 seconds
        // from now.
        if (entry.transport == "nearby_host") {
            NearbyHostService.start(app, entry.serverRoomId)
            val deadline = System.currentTimeMillis() + HOST_START_TIMEOUT_MS
            awaitHosting(entry, onReady, onError, deadline)
            return
        }
        // The device address passed is empty, so this join never falls back to the device. The
        // first refusal or the timeout ends it with an error.
        join(app, entry.nearbyNet, entry.nearbyPass, "") { url, err ->
            if (url == null) {
                onError(err ?: tr(R.string.nearby_could_not_join_the_nearby_room_label))
                return@join
            }
            // Point the room at the group owner's address, keeping the port it had.
            val current = RoomRegistry.get(app, entry.id) ?: entry
            val port = try {
                Uri.parse(current.primaryUrl).port.takeIf { it > 0 }
            } catch (_: Exception) { null }
            val fixed = if (port != null) urlFor(url, port) else current.primaryUrl
            // The URL list is replaced by the single fixed URL. The registry is written only when
            // that list actually changes.
            val updated =
                if (current.serverUrls == listOf(fixed)) current
                else current.copy(serverUrls = listOf(fixed))
            if (updated != current) RoomRegistry.upsert(app, updated)
            onReady(updated)
        }
    }

    /**
     * With the 150 ms poll in awaitHosting, this allows about 53 checks before giving up.
     */
    private const val HOST_START_TIMEOUT_MS = 8000L

    // Runs the delayed checks and timeouts on the main thread.
    private val main = Handler(Looper.getMainLooper())

    /**
     * Polls the host service's state on the main thread. lastFailure is read before hostingRoomId
     * is checked, so a room that is hosting wins over a failure recorded for it. A failure only
     * counts when it belongs to this room. The deadline is strict, so the check made exactly at
     * the deadline still polls once more.
     */
    private fun awaitHosting(
        entry: RoomEntry,
        onReady: (RoomEntry) -> Unit,
        onError: (String) -> Unit,
        deadline: Long,
    ) {
        val failure = NearbyHostService.lastFailure
        if (NearbyHostService.hostingRoomId == entry.serverRoomId) { onReady(entry); return }
        if (failure != null && failure.first == entry.serverRoomId) { onError(failure.second); return }
        if (System.currentTimeMillis() > deadline) {
            onError(tr(R.string.nearby_the_nearby_room_did_not_start_label))
            return
        }
        // Each check is re-posted to the handler instead of recursing, so the stack does not grow
        // while waiting.
        main.postDelayed({ awaitHosting(entry, onReady, onError, deadline) }, 150)
    }

    /**
     * Asks the host whether to let someone into the room. The dialog belongs to the
     * activity, the answer goes to [NearbyHostService].
     */
    // The activity that shows each wallet's dialog, so a dialog lost with its activity frees the wallet.
    private val shownRequests = mutableMapOf<String, WeakReference<Activity>>()
    /**
     * shownRequests is keyed by wallet, and the dismiss listener removes the key, so the same
     * wallet can be asked about again once its dialog closes. The dialog cannot be cancelled, so
     * back or an outside tap cannot close it without a decision.
     */
    fun showJoinRequest(activity: Activity, request: NearbyHostService.JoinRequest) {
        // At most one dialog per wallet at a time.
        val owner = shownRequests[request.wallet]?.get()
        val shown = owner != null && !owner.isFinishing && !owner.isDestroyed
        if (activity.isFinishing || activity.isDestroyed || shown) return
        shownRequests[request.wallet] = WeakReference(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(tr(R.string.nearby_let_them_in_title))
            .setMessage(tr(R.string.nearby_wants_to_join_whoever_you_let_body_format, who(request.label, request.wallet), request.roomName))
            .setPositiveButton(tr(R.string.nearby_let_in_button)) { _, _ -> NearbyHostService.decide(activity, request.wallet, true) }
            .setNegativeButton(tr(R.string.nearby_refuse_button)) { _, _ -> NearbyHostService.decide(activity, request.wallet, false) }
            .setOnDismissListener { shownRequests.remove(request.wallet) }
            .setCancelable(false)
            .show()
        WikDialogs.dress(dialog)
    }

    // ---------------- joining ----------------

    // One channel for the whole app, dropped when the system disconnects it.
    @Volatile private var cachedChannel: WifiP2pManager.Channel? = null

    /**
     * Join [net] with [pass] — falling back to the device at [deviceAddress] when that is
     * given — and call [cb] with the group owner's address, or with null and a reason why not.
     */
    fun join(context: Context, net: String, pass: String, deviceAddress: String, cb: (String?, String?) -> Unit) {
        val app = context.applicationContext
        // A phone that is hosting a room refuses to join another group.
        val service = NearbyHostService.hostingRoomId
        if (service.isNotBlank()) {
            cb(null, tr(R.string.nearby_this_phone_is_hosting_a_nearby_label)); return
        }
        // Both the network name and the passphrase are required, even when a device address is
        // given.
        if (net.isBlank() || pass.isBlank()) {
            cb(null, tr(R.string.nearby_this_nearby_room_has_no_wi_label)); return
        }
        val m = app.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        if (m == null) { cb(null, tr(R.string.nearby_this_phone_has_no_wi_fi_label)); return }
        val c = channel(app, m) ?: run {
            cb(null, tr(R.string.nearby_wi_fi_direct_is_not_available_label)); return
        }
        // The attempt registers its own receiver and timeout and owns them until finish runs.
        JoinAttempt(app, m, c, net, pass, deviceAddress, cb).start()
    }

    /** One join: owns the connection from first request to result and cleans up after itself. */
    private class JoinAttempt(
        private val app: Context,
        private val m: WifiP2pManager,
        private val c: WifiP2pManager.Channel,
        private val net: String,
        private val pass: String,
        private val deviceAddress: String,
        private val cb: (String?, String?) -> Unit,
    ) {
        /**
         * done makes every later callback, broadcast or timeout a no-op once the result is
         * reported. byDevice marks the fallback phase, after which credential failures are ignored
         * and any formed group is accepted.
         */
        private var done = false
        private var byDevice = false

        // Every connection change triggers a check of the connection and the group.
        private val receiver = object : BroadcastReceiver() { override fun onReceive(cx: Context, intent: Intent) { check() } }
        private val timeout = Runnable { onTimeout() }

        fun start() {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            if (Build.VERSION.SDK_INT >= 33) {
                // The receiver is registered before any request is made, so no connection change
                // is missed. Android 13 and later take the not-exported flag.
                app.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            }
            // After 30 seconds, onTimeout either falls back to the device address or ends the
            // attempt.
            main.postDelayed(timeout, 30_000)

            // Already a guest in the wanted group: only check it. In any other group:
            // leave it first, then join with the credentials.
            try {
                m.requestGroupInfo(c) { info ->
                    if (done) return@requestGroupInfo
                    if (info != null && !info.isGroupOwner && info.networkName == net) { check(); return@requestGroupInfo }
                    // The outcome of removeGroup is ignored through then, so the credentials are
                    // tried whether or not leaving succeeded.
                    if (info != null) m.removeGroup(c, then { byCredentials() }) else byCredentials()
                }
            } catch (e: SecurityException) {
                finish(null, tr(R.string.nearby_allow_nearby_devices_for_wik_to_label))
            }
        }

        private fun byCredentials() {
            if (done) return
            // Join by the group's name and passphrase.
            val config = try {
                WifiP2pConfig.Builder().setNetworkName(net).setPassphrase(pass).build()
            } catch (e: Exception) {
                // An invalid name or passphrase is rejected by the builder itself, before
                // connect() is ever reached.
                finish(null, tr(R.string.nearby_this_nearby_room_s_wi_fi_format, e.message)); return
            }
            try {
                m.connect(c, config, object : WifiP2pManager.ActionListener {
                    // Once the device phase has begun, a late refusal here is ignored; that
                    // phase's own listener reports failures.
                    override fun onFailure(r: Int) { if (!byDevice) fallBackOr(tr(R.string.nearby_wi_fi_direct_refused_to_join_format, r)) }
                    // Success only means the request was accepted. The result arrives as a
                    // connection-change broadcast that runs check.
                    override fun onSuccess() {}
                })
            } catch (e: SecurityException) { finish(null, tr(R.string.nearby_allow_nearby_devices_for_wik_to_label)) }
        }

        private fun byDeviceAddress() {
            if (done) return
            byDevice = true
            // The device phase gets its own full 30 seconds from this moment.
            main.removeCallbacks(timeout); main.postDelayed(timeout, 30_000)
            // PBC selects push-button setup. Group owner intent 0 is the lowest value on the 0 to
            // 15 scale, asking for this phone to be a client.
            val config = WifiP2pConfig().apply {
                deviceAddress = this@JoinAttempt.deviceAddress
                wps.setup = WpsInfo.PBC
                groupOwnerIntent = 0
            }
            try {
                // Any pending credential connect is cancelled first. The device connect follows
                // whether or not the cancel succeeds.
                m.cancelConnect(c, then {
                    m.connect(c, config, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {}
                        override fun onFailure(r: Int) { finish(null, tr(R.string.nearby_wi_fi_direct_could_not_reach_format, r)) }
                    })
                })
            } catch (e: SecurityException) { finish(null, tr(R.string.nearby_allow_nearby_devices_for_wik_to_label)) }
        }

        private fun fallBackOr(message: String) {
            if (done) return
            // With a blank device address, as prepare passes, or when the device phase has already
            // run, the message ends the attempt. Otherwise the device phase starts.
            if (deviceAddress.isBlank() || byDevice) { finish(null, message); return }
            byDeviceAddress()
        }

        private fun onTimeout() { fallBackOr(tr(R.string.nearby_the_host_did_not_answer_is_label)) }

        /**
         * Called on every connection change and when the phone is already in the wanted group. It
         * finishes only when this phone is a guest in a formed group that has an owner address.
         */
        private fun check() {
            if (done) return
            // The connection info says whether a group is formed, whether this phone is
            // a guest in it, and where its owner is.
            m.requestConnectionInfo(c) { info ->
                if (done || info == null || !info.groupFormed || info.isGroupOwner) return@requestConnectionInfo
                // Without an owner address yet, the attempt waits for the next broadcast or the
                // timeout.
                val addr = info.groupOwnerAddress ?: return@requestConnectionInfo
                // Make sure it is the wanted group, unless it was joined by device address.
                try {
                    m.requestGroupInfo(c) { group ->
                        if (done || group == null || (group.networkName != net && !byDevice)) return@requestGroupInfo
                        finish(addr.hostAddress, null)
                    }
                } catch (e: SecurityException) { finish(addr.hostAddress, null) }
            }
        }

        /**
         * Runs once. It stops the timeout and the receiver before calling cb, so nothing from this
         * attempt fires afterwards.
         */
        fun finish(address: String?, error: String?) {
            if (done) return
            done = true
            main.removeCallbacks(timeout)
            // Unregistering can throw if the receiver is already gone; the error is swallowed so
            // cb is still called.
            try { app.unregisterReceiver(receiver) } catch (_: Exception) {}
            // Only a failed join is cancelled: after a successful one the phone stays in the group.
            if (address == null) try { m.cancelConnect(c, quiet()) } catch (_: Exception) {}
            if (address != null) {
                joinedNet = net
                watchGroup(app, m, c)
            }
            // joinedNet is set before cb runs, so isReady is already true for the joined room
            // inside the callback.
            cb(address, error)
        }
    }

    /** Clears [joinedNet] once this phone is no longer a guest in a formed group. */
    private var groupWatcher: BroadcastReceiver? = null

    /**
     * At most one watcher exists. It stays registered across joins until this phone is no longer a
     * guest in a formed group. It does not compare group names, so a later join to another group
     * keeps the same watcher.
     */
    private fun watchGroup(app: Context, m: WifiP2pManager, c: WifiP2pManager.Channel) {
        if (groupWatcher != null) return
        val watcher = object : BroadcastReceiver() {
            override fun onReceive(cx: Context, intent: Intent) {
                m.requestConnectionInfo(c) { info ->
                    if (info != null && info.groupFormed && !info.isGroupOwner) return@requestConnectionInfo
                    joinedNet = ""
                    groupWatcher?.let { try { app.unregisterReceiver(it) } catch (_: Exception) {} }
                    groupWatcher = null
                }
            }
        }
        groupWatcher = watcher
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(watcher, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(watcher, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        }
    }

    /**
     * The channel is created lazily on the main looper, so its callbacks run on the main thread.
     * The disconnect listener clears the cache, so the next call initializes a fresh channel.
     */
    private fun channel(app: Context, m: WifiP2pManager): WifiP2pManager.Channel? {
        cachedChannel?.let { return it }
        val fresh = m.initialize(app, Looper.getMainLooper()) { cachedChannel = null }
        cachedChannel = fresh
        return fresh
    }

    /**
     * Runs block on both success and failure. It chains steps that must continue whatever the
     * previous result was.
     */
    private fun then(block: () -> Unit) = object : WifiP2pManager.ActionListener {
        override fun onSuccess() = block()
        override fun onFailure(reason: Int) = block()
    }

    /**
     * An ActionListener that ignores both outcomes.
     */
    private fun quiet() = then {}

    // ---------------- looking for rooms ----------------

    /**
     * Keeps looking for nearby groups that advertise a room over DNS-SD until [stop] is
     * called, and reports each one found to [onFound].
     */
    class Scan(context: Context, private val onFound: (Found) -> Unit) {
        private val app = context.applicationContext
        private val m = app.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        /**
         * The channel comes from the shared cache, so a scan and a join use the same channel.
         */
        private val c = m?.let { channel(app, it) }
        private val tick = Runnable { round() }
        private var running = false

        val available: Boolean get() = m != null && c != null

        fun start() {
            // Without a manager or a channel, start does nothing and running stays false. Only the
            // TXT record listener is used; service responses are ignored.
            val m = this.m ?: return; val c = this.c ?: return
            running = true
            m.setDnsSdResponseListeners(c, { _, _, _ -> }) { _, txt, dev ->
                val found = parse(txt, dev) ?: return@setDnsSdResponseListeners
                // Records that arrive after stop are dropped.
                if (running) onFound(found)
            }
            round()
        }

        fun stop() {
            running = false
            main.removeCallbacks(tick)
            val m = this.m ?: return; val c = this.c ?: return
            // Cleanup calls are wrapped, so stop completes even when a call throws.
            try { m.clearServiceRequests(c, quiet()) } catch (_: Exception) {}
            try { m.stopPeerDiscovery(c, quiet()) } catch (_: Exception) {}
        }

        private fun round() {
            if (!running) return
            val m = this.m ?: return; val c = this.c ?: return
            try {
                // Peer discovery runs alongside the service request chain, and its result is
                // ignored.
                m.discoverPeers(c, quiet())
                // Clear the old service request, add a fresh DNS-SD one, then discover services.
                m.clearServiceRequests(c, then {
                    m.addServiceRequest(c, WifiP2pDnsSdServiceRequest.newInstance(), then {
                        try { m.discoverServices(c, quiet()) } catch (_: SecurityException) {}
                    })
                })
            } catch (_: SecurityException) {}
            // Start a new round every 15 seconds.
            main.removeCallbacks(tick)
            main.postDelayed(tick, 15_000)
        }

        /**
         * Returns null unless the record has a numeric "p" and non-blank "s" and "k". A missing
         * "n" or "h" becomes "", and a blank or missing "i" becomes a fixed default icon. For
         * example, "p" = "abc" makes toIntOrNull return null, and the record is skipped.
         */
        private fun parse(txt: Map<String, String>?, dev: WifiP2pDevice?): Found? {
            if (txt == null || dev == null) return null
            val port = txt["p"]?.toIntOrNull() ?: return null
            val service = txt["s"]?.ifBlank { null } ?: return null
            val key = txt["k"]?.ifBlank { null } ?: return null
            return Found(
                deviceAddress = dev.deviceAddress ?: "",
                deviceName = dev.deviceName ?: "",
                name = txt["n"] ?: "",
                icon = txt["i"]?.ifBlank { null } ?: "1f4e1",
                port = port,
                net = service,
                pass = key,
                host = txt["h"] ?: "",
            )
        }
    }
}
