package xyz.elmetor.wik

import android.app.Notification
import android.content.DialogInterface
import android.telecom.TelecomManager
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * On-Air in a folder, from the room screen's On-Air chip: the session takes its media token from the
 * stand-in; LiveKit's native media does not load on the JVM (LiveKit.create fails), so the media room
 * never joins. Its foreground service shows the session's notification. A call's summary reaches the
 * server with its audio health, which WebRTC never measured here (the media failed).
 */
@RunWith(RobolectricTestRunner::class)
class AirTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** Picks [label] from the list of the dialog last shown. */
    private fun pick(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, i, i.toLong())
    }

    @Test
    fun goingLiveInAFolderJoinsItsSessionWhichTheNotificationLeavesAndTheEndOfTheLiveEnds() {
        val room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(stub.url)))
        val root = room.window.decorView
        AppFlow.tap(root, tr(R.string.chat_new_folder_label))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText("Stage")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the folder's chip") { AppFlow.find(root, "Stage") != null }
        AppFlow.tap(root, "Stage")
        AppFlow.tap(root, tr(R.string.common_on_air_cd))
        pick(tr(R.string.air_go_live_label))
        AppFlow.waitFor("a media token minted") { synchronized(stub.lock) { stub.air.tokens.isNotEmpty() } }
        val start = shadowOf(AppFlow.app).nextStartedService
        assertEquals("xyz.elmetor.wik.AIR_START", start.action)
        val service = Robolectric.buildService(WikAirService::class.java, start).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("Wik stand-in · Stage", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(tr(R.string.notify_air_connecting_label) + " · " + tr(R.string.notify_air_listening_label),
            note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val leave = note.actions.first { it.title == tr(R.string.notify_air_leave_button) }.actionIntent
        Robolectric.buildService(WikAirService::class.java, shadowOf(leave).savedIntent).create().startCommand(0, 2)
        AppFlow.waitFor("the session over") { !WikAir.get(room).active }
        // Joined again from the menu, the live's end at the server (LIVE_STATE) ends the session.
        AppFlow.tap(root, tr(R.string.common_on_air_cd))
        pick(tr(R.string.air_join_label))
        AppFlow.waitFor("the session joined again") { WikAir.get(room).active && synchronized(stub.lock) { stub.air.tokens.size >= 2 } }
        AppFlow.tap(root, tr(R.string.common_on_air_cd))
        pick(tr(R.string.air_end_label))
        AppFlow.waitFor("the live over at the server and here") { synchronized(stub.lock) { stub.air.live.isEmpty() } && !WikAir.get(room).active }
    }

    @Test
    fun anAnsweredCallsSummaryTakesItsAudioHealthToTheServer() {
        val onboarding = AppFlow.signIn(stub.url)
        val me = stub.signIn.session(WikPrefs.tokenFor(onboarding, stub.url), System.currentTimeMillis())!!.account
        AppFlow.openServerRoom(AppFlow.home(onboarding))
        // A second phone's socket, as the peer.
        val peer = AppFlow.peer(stub, "Marina-phone")
        peer.send("CALL_OFFER", JSONObject().put("call_id", "call-9").put("to", me).put("sdp", "v=0").put("video", false))
        val telecom = shadowOf(AppFlow.app.getSystemService(TelecomManager::class.java))
        AppFlow.waitFor("the call ringing") { telecom.lastIncomingCall != null }
        (telecom.allowIncomingCall(telecom.lastIncomingCall) as WikConnection).onAnswer()
        stub.admins.add(me)
        AppFlow.waitFor("the call's summary with its audio health in the server's call log") {
            val log = WikApi.call(AppFlow.app, stub.url, "GET", "/me/calls?account=$me").toString()
            log.contains("call_summary") && log.contains("\"audio\":{\"v\":2")
        }
    }
}
