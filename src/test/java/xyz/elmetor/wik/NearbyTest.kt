package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Looper
import android.view.View
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Duration
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiP2pManager

/** Nearby rooms: hosting one from this phone, and finding and joining one another phone hosts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NearbyTest.P2p::class])
class NearbyTest {
    @get:Rule val hub = HubStub()
    private val app get() = AppFlow.app

    /** Wi-Fi Direct as the system answers it: every request succeeds; the DNS-SD side is kept. */
    @Implements(WifiP2pManager::class)
    class P2p : ShadowWifiP2pManager() {
        companion object {
            var channel: WifiP2pManager.Channel? = null
            var txt: WifiP2pManager.DnsSdTxtRecordListener? = null
            val advertised = mutableListOf<WifiP2pServiceInfo>()
        }
        @Implementation protected fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
        @Implementation protected fun stopPeerDiscovery(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
        @Implementation protected fun cancelConnect(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
        @Implementation protected fun clearLocalServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { advertised.clear(); l?.onSuccess() }
        @Implementation protected fun addLocalService(c: WifiP2pManager.Channel, s: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) { advertised += s; l?.onSuccess() }
        @Implementation protected fun clearServiceRequests(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
        @Implementation protected fun addServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
        @Implementation protected fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
        @Implementation protected fun setDnsSdResponseListeners(
            c: WifiP2pManager.Channel, s: WifiP2pManager.DnsSdServiceResponseListener?, t: WifiP2pManager.DnsSdTxtRecordListener?,
        ) { channel = c; txt = t }
    }

    @Before fun nearbyOn() {
        shadowOf(app).grantPermissions(*NearbyDirect.permissions())
        P2p.advertised.clear()
    }

    private fun answer(text: String) {
        val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText(text)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Types [text] in the room's composer and sends it. */
    private fun send(room: MainActivity, text: String) {
        AppFlow.edits(room.window.decorView).first().setText(text)
        all(room.window.decorView).first { it.contentDescription == tr(R.string.chat_send_cd) }.performClick()
    }

    /** Sends [text] from [room] until the phone's server keeps it: the room's socket may still be signing in there. */
    private fun sendUntilKept(room: MainActivity, roomId: String, text: String) {
        var sent = 0L
        AppFlow.waitFor("the post kept at the host") {
            stored(roomId, text) || (System.currentTimeMillis() - sent > 4000).also {
                if (it) { send(room, text); sent = System.currentTimeMillis() }
            }.let { false }
        }
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** Whether the phone's room server keeps a post of [roomId] that says [text]. */
    private fun stored(roomId: String, text: String) = NearbyStore.get(app).exportMessages(roomId).any { it.toString().contains(text) }

    /** Another phone's wallet: an Ed25519 key of its own; its address is the public key in base58. */
    private class Wallet {
        private val key = Ed25519PrivateKeyParameters(SecureRandom())
        val address: String = Base58.encode(key.generatePublicKey().encoded)
        fun sign(text: String): ByteArray = Ed25519Signer().run {
            init(true, key)
            text.toByteArray().let { update(it, 0, it.size) }
            generateSignature()
        }
    }

    /** [w] signs in at the room server at [url] as AuthModule does (a nonce, then its signature over the sign-in text); the session. */
    private fun signInAt(url: String, w: Wallet): String {
        val nonce = WikApi.call(app, url, "POST", "/auth/nonce", JSONObject().put("wallet", w.address), bearer = "").getString("nonce")
        val signature = w.sign("Sign in to Wik\nServer: ${RoomRegistry.hostOf(url)}\nNonce: $nonce")
        return WikApi.call(app, url, "POST", "/auth/verify", JSONObject().put("wallet", w.address).put("nonce", nonce)
            .put("signature", Base58.encode(signature)).put("bound", true), bearer = "").getString("token")
    }

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun hostsARoomLetsAKnockerInChatsAndStops() {
        val home = AppFlow.home(AppFlow.signIn(hub.stub.url))
        val root = home.window.decorView
        AppFlow.tap(root, tr(R.string.nearby_host_a_nearby_room_label))
        answer("Campfire")
        // The system starts the service the app asked for.
        AppFlow.waitFor("the hosting service asked for") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(NearbyHostService::class.java, shadowOf(app).nextStartedService).create()
            .startCommand(0, 1).get()
        AppFlow.waitFor("the group advertised") { later(200); P2p.advertised.isNotEmpty() }
        val hosted = NearbyStore.get(app).getRoom(NearbyHostService.hostingRoomId)!!
        val room = AppFlow.launch(shadowOf(home).nextStartedActivity) as MainActivity
        sendUntilKept(room, hosted.id, "welcome to the fire")

        // Another phone signs in at this room server, reached at its address, with its wallet and knocks; the host lets it in from the card.
        val guest = Wallet()
        val url = NearbyDirect.urlFor("127.0.0.1", hosted.port)
        val phone = Peer(url, signInAt(url, guest), "Guest phone")
        AppFlow.waitFor("the join request") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the guest in the room") { phone.heard("AUTH_OK").isNotEmpty() }
        assertTrue(phone.heard("AUTH_OK").single().getJSONArray("history").toString().contains("welcome to the fire"))
        phone.send("MSG_SEND", JSONObject().put("text", "hello from the road"))
        AppFlow.waitFor("the guest's post on the host's screen") { AppFlow.find(room.window.decorView, "hello from the road") != null }
        assertTrue(stored(hosted.id, "hello from the road"))
        assertEquals(NearbyStore.ROLE_MEMBER, NearbyStore.get(app).roleOf(hosted.id, guest.address))

        // Stop in the ongoing notification undoes it all: no group, no listing, no server.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        assertEquals("", NearbyHostService.hostingRoomId)
        assertTrue(P2p.advertised.isEmpty())
        assertTrue(runCatching { java.net.Socket("localhost", hosted.port).close() }.isFailure)
    }

    /** A guest's signature that does not hold is refused, and the nonce it spent signs no one in after it. */
    @Test
    fun aGuestWithABadSignatureIsRefused() {
        val store = NearbyStore.get(app)
        val ember = store.createRoom("Ember", "", "HostWa11etHostWa11etHostWa11etHo")
        val server = NearbyServer(app, store, ember, { _, _ -> }, {}).apply { open() }
        try {
            val url = "http://127.0.0.1:${ember.port}"
            val guest = Wallet()
            val nonce = WikApi.call(app, url, "POST", "/auth/nonce", JSONObject().put("wallet", guest.address), bearer = "").getString("nonce")
            fun verify(signature: ByteArray) = runCatching {
                WikApi.call(app, url, "POST", "/auth/verify", JSONObject().put("wallet", guest.address).put("nonce", nonce)
                    .put("signature", Base58.encode(signature)), bearer = "")
            }.exceptionOrNull() as ApiError
            val text = "Sign in to Wik\nServer: 127.0.0.1\nNonce: $nonce"
            assertEquals("invalid_signature", verify(Wallet().sign(text)).error)
            assertEquals("expired", verify(guest.sign(text)).error)
        } finally {
            server.close()
        }
    }

    /** In a sandbox of its own, without the hosting test's process-wide nearby state. */
    @Config(instrumentedPackages = ["wik.find"])
    @Test
    fun findsARoomNearbyJoinsItsGroupAndChats() {
        // Another phone hosts "Lantern"; its room server runs on this machine.
        val store = NearbyStore.get(app)
        val lantern = store.createRoom("Lantern", "", "HostWa11etHostWa11etHostWa11etHo")
        val knocks = mutableListOf<String>()
        val server = NearbyServer(app, store, lantern, { w, _ -> knocks += w }, {}).apply { open() }
        try {
            val home = AppFlow.home(AppFlow.signIn(hub.stub.url))
            val root = home.window.decorView
            val me = WikPrefs.getWalletAddress(app)
            AppFlow.tap(root, tr(R.string.nearby_find_nearby_rooms_label))
            // Wi-Fi Direct hands over the DNS-SD record the other phone advertises.
            val device = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:01"; deviceName = "Lantern phone" }
            P2p.txt!!.onDnsSdTxtRecordAvailable("Wik._wik._tcp.local.", mapOf("v" to "1", "n" to "Lantern", "i" to "",
                "p" to lantern.port.toString(), "s" to lantern.netName, "k" to lantern.passphrase, "h" to "HostW"), device)
            AppFlow.waitFor("the found room") { AppFlow.find(root, "Lantern") != null }
            val owner = InetAddress.getLoopbackAddress()
            AppFlow.tap(root, "Lantern")
            // The group forms with the other phone as its owner.
            val c = P2p.channel!!
            val p2p = shadowOf(app.getSystemService(WifiP2pManager::class.java)) as ShadowWifiP2pManager
            p2p.setConnectionInfo(c, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = false; groupOwnerAddress = owner })
            p2p.setGroupInfo(c, WifiP2pGroup().apply { networkName = lantern.netName })
            app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            AppFlow.waitFor("the room opened") { shadowOf(home).peekNextStartedActivity() != null }
            val entry = RoomRegistry.load(app).single { it.nearbyNet == lantern.netName }
            assertEquals(listOf("http://${owner.hostAddress}:${lantern.port}"), entry.serverUrls)
            val room = AppFlow.launch(shadowOf(home).nextStartedActivity) as MainActivity
            // The room's server holds no session of this phone: the room screen signs in there with the wallet and knocks.
            AppFlow.waitFor("the knock at the host") { knocks.contains(me) }
            server.decide(me, true)
            // The host phone's own socket, with the session its store mints it, as NearbyHostService does.
            val host = Peer(entry.serverUrls.single(), store.mintSession(lantern.hostWallet, System.currentTimeMillis() + 60_000), "Lantern phone")
            AppFlow.waitFor("the host's socket") { host.heard("AUTH_OK").isNotEmpty() }
            sendUntilKept(room, lantern.id, "lights on the hill")
            AppFlow.waitFor("the guest's post at the host") { host.heard("MSG_BROADCAST").any { it.optString("text") == "lights on the hill" } }
            host.send("MSG_SEND", JSONObject().put("text", "the kettle is on"))
            AppFlow.waitFor("the host's post in the chat") { AppFlow.find(room.window.decorView, "the kettle is on") != null }
            host.close()
        } finally {
            server.close()
        }
    }
}
