/*
 * Drives the app with Robolectric against HubStub's server to check file transfers with Skipper1,
 * who shows as Skipp. Each test starts from room(), which signs in, opens the server's room and
 * waits for Skipper1's post. It then acts on the screen and checks the stub's state under its
 * lock: a file sent from the wall is held on the server, a held file's prompt saves or declines
 * it, and an attachment is saved and then opened. A direct offer from a second socket is first
 * accepted from its dialog, then declined from its notification. Most transfers also answer the
 * metered question before they go on.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Files sent to a person and received from one: held on the server, or straight between phones. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    @get:Rule val hub = HubStub()
    /**
     * A getter, so each use reads whatever stub the rule holds at that moment.
     */
    private val stub get() = hub.stub

    /** From the start: signed in, the server's room open, with a post of Skipper1's in it. */
    private fun room(): MainActivity {
        val room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(stub.url)))
        // The stub's state is changed and read only under stub.lock, here and in every check
        // below. putIfAbsent makes Skipper1 a member without changing a role already given.
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            r.members.putIfAbsent(PEER, wikstub.WikStub.ROLE_MEMBER)
            stub.publish(r, "MSG_BROADCAST", stub.newPost(r, PEER, "Skipp", "", JSONObject(), System.currentTimeMillis()).put("text", "ahoy"))
        }
        // Later steps find this row by its text "ahoy", and the sender by the name Skipp.
        AppFlow.waitFor("their post") { AppFlow.find(room.window.decorView, "ahoy") != null }
        return room
    }

    /** The dialog on screen, once one shows. */
    private fun dialog(what: String): AlertDialog {
        // Only the latest dialog is looked at, so a dialog still showing from an earlier step also
        // passes. The second prompt below guards against that with an identity check.
        AppFlow.waitFor(what) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aFileSentFromAPersonsWallIsHeldOnTheServerForThem() {
        // Registers RoomScreenTest.Picked under the authority of the content Uri that is later
        // handed back as the picked file.
        Robolectric.setupContentProvider(RoomScreenTest.Picked::class.java, "xyz.elmetor.wik.test.picked")
        val room = room()
        // Climbs from the post's text to the view whose parent is the RecyclerView, which is the
        // post's whole row.
        val row = generateSequence(AppFlow.find(room.window.decorView, "ahoy")) { it.parent as? View }.first { it.parent is RecyclerView }
        AppFlow.tap(row, "Skipp")
        var next: Intent? = null
        // Each nextStartedActivity call takes one intent off the queue. Intents before the
        // WallActivity one are dropped, and the sequence ends on null.
        AppFlow.waitFor("their wall") { generateSequence { shadowOf(room).nextStartedActivity }.firstOrNull { it.component?.className == WallActivity::class.java.name }?.also { next = it } != null }
        val wall = AppFlow.launch(next!!)
        AppFlow.waitFor("the send-a-file action") { AppFlow.find(wall.window.decorView, tr(R.string.transmit_send_file_label)) != null }
        AppFlow.tap(wall.window.decorView, tr(R.string.transmit_send_file_label))
        // The picker is not run: its request is answered with RESULT_OK and the Uri of chart.png,
        // as if the user chose it.
        val asked = shadowOf(wall).nextStartedActivityForResult
        shadowOf(wall).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://xyz.elmetor.wik.test.picked/chart.png")))
        // On this metered network the send is asked about first.
        dialog("the metered question").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val size = RoomScreenTest.Picked.png().size
        // The held entry must be addressed to Skipper1, keep the name and carry exactly as many
        // bytes as Picked.png() gives.
        AppFlow.waitFor("the file held for them") {
            synchronized(stub.lock) { stub.transfers.held.values.any { it.to == PEER && it.name == "chart.png" && it.bytes?.size == size } }
        }
        AppFlow.waitFor("the sent note") { ShadowToast.getTextOfLatestToast() == tr(R.string.transmit_title_sent_format, "chart.png") }
    }

    @Test
    fun aHeldFileIsReceivedOrDeclinedFromItsPrompt() {
        val room = room()
        // The account that prompts are addressed to; !! fails the test if the room has no owner
        // for this server.
        val me = AccountScope.ownerOf(room, stub.url)!!
        // Puts a file from Skipper1 to this account on hold, with a random id. The five bytes of
        // "ahoy!" match the declared size 5L.
        fun held(name: String) = synchronized(stub.lock) {
            wikstub.WikStubTransfers.Held(java.util.UUID.randomUUID().toString(), PEER, me, name, 5L)
                .also { stub.transfers.hold(it, "ahoy!".toByteArray(), System.currentTimeMillis()) }
        }
        val notes = held("notes.txt")
        val ask = dialog("the prompt")
        assertTrue(AppFlow.texts(ask.window!!.decorView).any { it.contains("Skipp") && it.contains("notes.txt") })
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog("the metered question").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the file saved") { ShadowToast.getTextOfLatestToast() == tr(R.string.chat_saved_to_downloads_toast_format, "notes.txt") }
        // Saving the file must have fetched it from the server.
        assertTrue(synchronized(stub.lock) { notes.fetched })
        val other = held("other.txt")
        // The first prompt may still be the latest dialog, so the wait asks for a different one
        // that is showing.
        AppFlow.waitFor("the second prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it !== ask } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Declining must both mark the transfer and drop its bytes on the server.
        AppFlow.waitFor("the file declined") { synchronized(stub.lock) { other.declined && other.bytes == null } }
    }

    @Test
    fun anAttachmentIsSavedToDownloadsAndOpenedInAnotherApp() {
        val room = room()
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            val post = stub.newPost(r, PEER, "Skipp", "", JSONObject(), System.currentTimeMillis())
            val id = post.getString("id")
            // "%PDF-1.4 chart" is 14 bytes, the size given in the item, and the download url names
            // the same id.
            stub.files[id] = "application/pdf" to "%PDF-1.4 chart".toByteArray()
            val item = JSONObject().put("id", id).put("filename", "chart.pdf").put("size", 14).put("url", "/files/download/$id").put("mime_type", "application/pdf")
            // The file's fields go on the post itself and also, as a one-item list, under items.
            for (k in listOf("filename", "size", "url", "mime_type")) post.put(k, item.get(k))
            stub.publish(r, "FILE_READY", post.put("caption", "").put("items", JSONArray().put(item)))
        }
        AppFlow.waitFor("the file") { AppFlow.find(room.window.decorView, "chart.pdf") != null }
        // The filename's parent is the line that also holds the download button.
        val line = AppFlow.find(room.window.decorView, "chart.pdf")!!.parent as android.view.ViewGroup
        (0 until line.childCount).map { line.getChildAt(it) }.first { it.contentDescription == tr(R.string.update_download_button) }.performClick()
        AppFlow.waitFor("the file saved") { ShadowToast.getTextOfLatestToast() == tr(R.string.chat_saved_to_downloads_toast_format, "chart.pdf") }
        AppFlow.tap(line, "chart.pdf")
        // Tapping the name hands the file to another app through a chooser.
        AppFlow.waitFor("the app chooser") { shadowOf(AppFlow.app).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
    }

    /** In a sandbox of its own: the process-wide transfer state is left as the held transfers before it ended it. */
    @Config(instrumentedPackages = ["wik.direct"])
    @Test
    fun aDirectTransferIsPromptedWithTheSendersNameAndEndsOnItsChannelOrDeclined() {
        // Set before the room opens, so the stub takes this test's offers as direct transfers.
        stub.transfers.direct = true
        val room = room()
        val me = AccountScope.ownerOf(room, stub.url)!!
        // The other person's phone: its own room socket on the server.
        val heard = Collections.synchronizedList(ArrayList<JSONObject>())
        val token = stub.signIn.open(PEER, PEER, System.currentTimeMillis()).first
        val peer = OkHttpClient().newWebSocket(Request.Builder().url(stub.url.replace("http", "ws") + "/ws").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { heard.add(JSONObject(text)) }
        })
        peer.send(wikstub.WikStub.frame("AUTH", JSONObject().put("token", token)))
        // Finds the latest frame of that type whose payload reason matches, and gives its payload
        // or null. The default "" matches payloads with no reason, since optString gives "" for a
        // missing key.
        fun heard(type: String, reason: String = "") = heard.lastOrNull { it.optString("type") == type && it.getJSONObject("payload").optString("reason") == reason }?.getJSONObject("payload")
        AppFlow.waitFor("their socket") { heard("AUTH_OK") != null }
        // This frame is sent twice: first to be accepted from the dialog, then to be declined from
        // the notification.
        val offer = wikstub.WikStub.frame("TRANSMIT_OFFER", JSONObject().put("to", me).put("name", "map.bin").put("size", 5))
        peer.send(offer)
        val ask = dialog("the offer")
        assertTrue(AppFlow.texts(ask.window!!.decorView).any { it.contains("Skipp") && it.contains("map.bin") })
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog("the metered question").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the accept") { heard("TRANSMIT_ACCEPT") != null }
        // The transfer id comes from the TRANSMIT_OFFERED frame the sender heard, and it ties the
        // SDP to this transfer.
        val id = heard("TRANSMIT_OFFERED")!!.getString("id")
        peer.send(wikstub.WikStub.frame("TRANSMIT_SDP", JSONObject().put("id", id).put("type", "offer").put("sdp", "v=0")))
        // WebRTC's native library does not load on the JVM: the channel fails and the sender hears so.
        AppFlow.waitFor("the end") { heard("TRANSMIT_END", "media_failed") != null }
        peer.send(offer)
        // The second offer must reach the prompted phase and post its notification.
        AppFlow.waitFor("the offer's notification") { WikTransmit.phase == WikTransmit.Phase.PROMPTED && notification() != null }
        // notification() picks the one whose first action is the decline button, so this sends the
        // decline.
        notification()!!.actions[0].actionIntent.send()
        // Matching on the reason keeps the earlier media_failed end from passing this wait.
        AppFlow.waitFor("the decline") { heard("TRANSMIT_END", "declined") != null }
        // 1000 is the WebSocket code for a normal close.
        peer.close(1000, "done")
    }

    /** The direct transfer offer's notification, once posted. */
    private fun notification() = shadowOf(AppFlow.app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { n -> n.actions?.isNotEmpty() == true && n.actions[0].title == tr(R.string.chat_dm_decline_button) }

    private companion object {
        /**
         * Used both as the member id in the room and as the name the peer's socket signs in with.
         */
        const val PEER = "Skipper1"
    }
}
