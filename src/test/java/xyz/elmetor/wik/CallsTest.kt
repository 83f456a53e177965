package xyz.elmetor.wik

import android.app.Notification
import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.TelecomManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Calls between the app and a second phone's socket on the stand-in: an offer rings through
 * Telecom and is answered; a push wakes the app for a call and ends it. WebRTC's native media
 * does not load on the JVM, so an answered call ends on its own media_failed path.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub
    private val nm get() = shadowOf(AppFlow.app.getSystemService(NotificationManager::class.java))
    private val telecom get() = shadowOf(AppFlow.app.getSystemService(TelecomManager::class.java))

    /** The CALL_* frames of [type] the stand-in relayed from [from]. */
    private fun relayed(type: String, from: String) =
        synchronized(stub.lock) { stub.calls.relayed.filter { it.first == type && it.second.optString("from") == from } }

    /** Signs in and opens the home screen, and with [room] the server's room; the account signed in. */
    private fun signedIn(room: Boolean): String {
        val onboarding = AppFlow.signIn(stub.url)
        val me = stub.signIn.session(WikPrefs.tokenFor(onboarding, stub.url), System.currentTimeMillis())!!.account
        val home = AppFlow.home(onboarding)
        if (room) AppFlow.openServerRoom(home)
        return me
    }

    /** The peer offers call [id]; Telecom lets the connection in and shows the ring ("Marin" calling). */
    private fun ring(peer: Peer, me: String, id: String): Pair<WikConnection, Notification> {
        assertTrue(peer.send("CALL_OFFER", JSONObject().put("call_id", id).put("to", me).put("sdp", "v=0").put("video", false)))
        AppFlow.waitFor("the app ringing back") { relayed("CALL_RINGING", me).any { it.second.optString("call_id") == id } }
        val conn = telecom.allowIncomingCall(telecom.lastIncomingCall) as WikConnection
        conn.onShowIncomingCallUi()
        AppFlow.waitFor("the ring with the caller's name") { ringNote() != null }
        return conn to ringNote()!!
    }

    private fun ringNote() = nm.allNotifications.firstOrNull {
        it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Marin" && it.deleteIntent != null
    }

    @Test
    fun anOfferRingsThroughTelecomAndIsAnsweredFromTheRing() {
        val me = signedIn(room = true)
        val (conn, note) = ring(AppFlow.peer(stub, "Marina-phone"), me, "call-1")
        assertEquals(Connection.STATE_RINGING, conn.state)
        val answer = note.actions.first { it.title == tr(R.string.call_answer_button) }.actionIntent
        Robolectric.buildService(CallService::class.java, shadowOf(answer).savedIntent).create().startCommand(0, 1)
        AppFlow.waitFor("the answered call ended by its media") {
            relayed("CALL_END", me).any { it.second.optString("reason") == "media_failed" }
        }
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        assertTrue(ringNote() == null)
        stub.admins.add(me)
        AppFlow.waitFor("the call's report in the server's call log") {
            val log = WikApi.call(AppFlow.app, stub.url, "GET", "/me/calls?account=$me").toString()
            log.contains("call_summary") && log.contains("media_failed")
        }
    }

    @Test
    fun aSecondCallerWhileACallRingsHearsTheBusySignal() {
        val me = signedIn(room = true)
        val first = AppFlow.peer(stub, "Marina-phone")
        ring(first, me, "call-3")
        val second = AppFlow.peer(stub, "Oskar-phone")
        second.send("CALL_OFFER", JSONObject().put("call_id", "call-4").put("to", me).put("sdp", "v=0").put("video", false))
        AppFlow.waitFor("the busy signal at the second caller") { second.heard("CALL_BUSY").any { it.optString("call_id") == "call-4" } }
        assertEquals(WikCall.State.RINGING, WikCall.state)
        first.send("CALL_END", JSONObject().put("call_id", "call-3").put("to", me))
        AppFlow.waitFor("the first call over") { WikCall.state == WikCall.State.IDLE && ringNote() == null }
    }

    /** In a sandbox of its own, without the earlier tests' room sockets. */
    @Config(instrumentedPackages = ["wik.place"])
    @Test
    fun callPlacedFromAPersonsWallStartsItsServiceAndEndsOnItsMedia() {
        val me = signedIn(room = true)
        AppFlow.peer(stub, "Marina-phone")
        val wall = AppFlow.launch(WallActivity.user(AppFlow.app, "Marina-phone"))
        AppFlow.waitFor("the call action") { AppFlow.find(wall.window.decorView, tr(R.string.call_place_label)) != null }
        AppFlow.tap(wall.window.decorView, tr(R.string.call_place_label))
        val started = shadowOf(AppFlow.app).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        AppFlow.waitFor("the placed call ended by its media") {
            WikCall.state == WikCall.State.IDLE && relayed("CALL_END", me).any { it.second.optString("reason") == "media_failed" }
        }
        // The service takes its start after the call ended: it still comes to the foreground, as its start asks, and stops.
        val service = shadowOf(Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get())
        assertTrue(service.lastForegroundNotification != null && service.isStoppedBySelf)
    }

    @Test
    fun aPushWakesTheAppForACallAndItsEndStopsTheRing() {
        val me = signedIn(room = false)
        val fcm = Robolectric.buildService(WikMessagingService::class.java).create().get()
        fcm.onNewToken("push-token-1")
        AppFlow.waitFor("the token registered") { synchronized(stub.lock) { stub.calls.pushTokens[me]?.containsKey("push-token-1") == true } }
        fun push(vararg kv: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage.Builder("wik@fcm.googleapis.com").setData(mapOf(*kv)).build())
        push("type" to "call", "origin" to stub.url, "call_id" to "call-2")
        AppFlow.waitFor("the wake socket") { WikPush.wakeId == "call-2" && WikPush.socketState == "AUTHENTICATED" }
        val (conn, note) = ring(AppFlow.peer(stub, "Marina-phone"), me, "call-2")
        note.deleteIntent.send()
        push("type" to "call_end", "origin" to stub.url, "call_id" to "call-2")
        AppFlow.waitFor("the call over") { WikCall.state == WikCall.State.IDLE && ringNote() == null }
        assertEquals(Connection.STATE_DISCONNECTED, conn.state)
        assertEquals("", WikPush.wakeId)
    }
}
