/*
 * Runs the app's own network code and screens against the server held by the HubStub rule. Most
 * tests begin with signIn, which keeps the onboarding activity so AppFlow.home can continue from
 * it. Server state is seeded or read only under stub.lock. Some tests use WikApi or
 * ConnectionModule directly, without any screen, while others tap through the home screen, its
 * dialogs and the activities it starts. Each step is awaited by polling with AppFlow.waitFor.
 * Where a test expects a screen to start an activity, it reads the started intents from the
 * activity's shadow.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app's own calls against the stand-in server: wallet sign-in, room creation, the room socket. */
@RunWith(RobolectricTestRunner::class)
class StubFlowTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /**
     * Set only by signIn, so a test that uses it must call signIn first, or reading it throws.
     */
    private lateinit var onboarding: OnboardingActivity

    /** A first run's wallet step, signed in through the wallet on this phone; returns the session token. */
    private fun signIn(): String {
        onboarding = AppFlow.signIn(stub.url)
        // Sessions are stored per server URL; a blank token means none.
        return WikPrefs.tokenFor(onboarding, stub.url)
    }

    @Test
    fun walletStepSignsInToTheServerAndStoresTheSession() {
        val token = signIn()
        assertTrue(token.isNotBlank())
    }

    @Test
    fun homeScreenListsARoomCreatedThroughTheApp() {
        signIn()
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        AppFlow.createRoom(home, "Harbour")
        // A long press on the room's row in the rooms list opens its settings, where it can be left.
        AppFlow.waitFor("the room in the rooms list") { runCatching { AppFlow.press(root, "Harbour") }.isSuccess }
        AppFlow.waitFor("the room's settings") { AppFlow.find(root, tr(R.string.roomsettings_forget_this_room_label)) != null }
    }

    @Test
    fun aMessageSentOnTheSocketComesBackInTheRoomHistory() {
        val token = signIn()
        // Built by hand from the stored token, with an expiry one hour (3,600,000 ms) ahead.
        val session = AuthSession("stand-in wallet", "test phone", token, System.currentTimeMillis() + 3_600_000)
        val room = RoomInfo(stub.url, "PERSONAL", "routing_external")
        // Each socket reports into its own list; all other callbacks are ignored.
        fun socket(got: MutableList<WsMessage>) = ConnectionModule(AppFlow.app, object : ConnectionModule.Callback {
            override fun onStateChanged(state: String) {}
            override fun onMessageReceived(message: WsMessage) { got.add(message) }
            override fun onAuthExpired(reason: String) {}
            override fun onKicked(reason: String) {}
            override fun onRoomRefused(reason: String) {}
            override fun getSession() = session
            override fun getRoomInfo() = room
        })
        // waitFor reads this list while the callback adds to it, so access goes through a
        // synchronized wrapper.
        val first = Collections.synchronizedList(ArrayList<WsMessage>())
        val a = socket(first).also { it.connect("test") }
        // Sends only once authenticated; trySend must then return true.
        AppFlow.waitFor("the first socket's AUTH_OK") { a.getState() == "AUTHENTICATED" }
        assertTrue(a.trySend(WsMessage.MsgSend("hello harbour")))
        // The server echoes the sent text back as a broadcast to the sender's socket.
        AppFlow.waitFor("the message back") { first.any { it is WsMessage.MsgBroadcast && it.text == "hello harbour" } }
        a.disconnect()
        val second = Collections.synchronizedList(ArrayList<WsMessage>())
        // A second connection made after disconnecting finds the message in its AuthOk history,
        // which shows the server stored it.
        val b = socket(second).also { it.connect("test") }
        AppFlow.waitFor("the second socket's AUTH_OK") { second.any { it is WsMessage.AuthOk } }
        val history = second.filterIsInstance<WsMessage.AuthOk>().first().history
        assertTrue(history.any { it is WsMessage.HistoryItem.Message && it.text == "hello harbour" })
        b.disconnect()
    }

    @Test
    fun aServersRefusalReachesTheCallerAsItsErrorWord() {
        // The try yields null if the call returns, and the ApiError if it throws.
        val refused = try {
            WikApi.call(AppFlow.app, stub.url, "GET", "/me", bearer = "not-a-session")
            null
        } catch (e: ApiError) { e }
        // The refusal must carry both the HTTP code 401 and the error word "invalid_token".
        assertTrue(refused != null && refused.code == 401 && refused.error == "invalid_token")
    }
    @Test
    fun anInviteLinkFromOutsideTheAppJoinsItsRoom() {
        signIn()
        AppFlow.home(onboarding)
        val quay = synchronized(stub.lock) {
            // A private room whose only member, "someone", is its founder; the signed-in user is
            // not a member.
            wikstub.WikStub.Room("quay-id", "quay", "Quay", "private", "personal", "", "", emptyList(), "someone", false, System.currentTimeMillis())
                .also { it.members["someone"] = wikstub.WikStub.ROLE_FOUNDER; stub.rooms[it.id] = it }
        }
        // The link combines the stub URL's host with the code that stub.invite returns for "quay".
        val link = "https://" + RoomRegistry.hostOf(stub.url) + "/invite/" + stub.invite("quay")
        val home = AppFlow.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), AppFlow.app, CrossroadsActivity::class.java))
        AppFlow.waitFor("the join question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the room opened") {
            // generateSequence drains the started intents until none is left, and stops early at
            // the first intent for MainActivity.
            generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name }
        }
        // Two members means the user joined and "someone" is still there.
        assertTrue(synchronized(stub.lock) { "someone" in quay.members && quay.members.size == 2 })
    }

    @Test
    fun aModeratorOpensAReportFromTheSettingsTabAndClosesIt() {
        signIn()
        // Fails at once if no account is recorded for this server.
        val account = AccountScope.ownerOf(AppFlow.app, stub.url)!!
        val post = synchronized(stub.lock) {
            // The account is made an admin, and the post is published, before the home screen
            // opens.
            stub.admins.add(account)
            val r = stub.defaultRoom()
            stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "cheap coins here")
                .also { stub.publish(r, "MSG_BROADCAST", it) }
        }
        // The report is filed through the API, not through a screen.
        val report = WikApi.reportMessage(AppFlow.app, stub.url, post.getString("id"), "spam").reportId
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        // The room's socket brings the server's feature flags, review among them.
        val room = AppFlow.openServerRoom(home)
        room.finish()
        AppFlow.waitFor("the settings tab") { AppFlow.find(root, "\u2699\uFE0F") != null }
        AppFlow.tap(root, "\u2699\uFE0F")
        val moderation = tr(R.string.roomsettings_moderation_section_label)
        AppFlow.waitFor("the moderation row") { AppFlow.find(root, moderation) != null }
        AppFlow.tap(root, moderation)
        fun latest() = ShadowDialog.getLatestDialog() as? AlertDialog
        fun pick(what: String, label: String) {
            // Waits until the latest dialog's list has an item whose text starts with the label,
            // then clicks that item's position.
            AppFlow.waitFor(what) { latest()?.listView?.adapter?.let { l -> (0 until l.count).any { "${l.getItem(it)}".startsWith(label) } } == true }
            val list = latest()!!.listView
            list.performItemClick(null, (0 until list.adapter.count).first { "${list.adapter.getItem(it)}".startsWith(label) }, 0)
        }
        pick("the report in the queue", tr(R.string.msgreport_reason_spam))
        latest()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The post is looked up by the text WikReview.inert returns for it.
        AppFlow.waitFor("the reported post") { latest()?.let { AppFlow.find(it.window!!.decorView, WikReview.inert("cheap coins here")) } != null }
        // The negative button leads to the list of outcomes picked next.
        latest()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        pick("the outcomes", tr(R.string.modreview_outcome_no_action))
        AppFlow.waitFor("the queue emptied") { ShadowToast.getTextOfLatestToast() == tr(R.string.modreview_empty_toast) }
        // The first page (0) of closed reports must hold this report with outcome "no_action".
        val closed = WikApi.reviewList(AppFlow.app, stub.url, "closed", 0).getJSONArray("reports")
        assertTrue((0 until closed.length()).any { closed.getJSONObject(it).let { r -> r.getString("id") == report && r.getString("outcome") == "no_action" } })
    }
    @Test
    fun discoverFindsAHashtagAndOpensItsPosts() {
        signIn()
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            stub.publish(r, "MSG_BROADCAST", stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "meet at #quay"))
        }
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        home.findViewById<android.view.View>(R.id.tab_discover).performClick()
        // Types into the first text field and sends the search action, as the keyboard would.
        AppFlow.edits(root).first().apply { setText("quay"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) }
        // The hashtag's row under the card that names the search.
        fun row() = AppFlow.texts(root).count { it == "#quay" } >= 2
        // Two "#quay" texts must show before the tap.
        AppFlow.waitFor("the hashtag found") { row() }
        // Lists the view and every view below it, depth first.
        fun all(v: android.view.View): List<android.view.View> =
            listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // For each matching text, climbs to the nearest clickable view, which may be the text
        // itself; firstNotNullOf throws if none has one.
        all(root).filter { it is android.widget.TextView && it.text.toString() == "#quay" }
            .firstNotNullOf { t -> generateSequence(t) { it.parent as? android.view.View }.firstOrNull { it.isClickable } }.performClick()
        AppFlow.waitFor("the hashtag's page") {
            // The extra holds the tag without its "#".
            generateSequence { shadowOf(home).nextStartedActivity }.any { it.getStringExtra(MainActivity.EXTRA_HASHTAG) == "quay" }
        }
    }
    @Test
    fun oneTakesAUsernameFromTheSettingsTab() {
        signIn()
        val home = AppFlow.home(onboarding)
        val root = home.window.decorView
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the name row") { AppFlow.find(root, tr(R.string.home_your_name_title)) != null }
        AppFlow.tap(root, tr(R.string.home_your_name_title))
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(editor.window!!.decorView).first().setText("skipper")
        AppFlow.waitFor("the name free") {
            // The check waits for typing to pause.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            AppFlow.find(editor.window!!.decorView, tr(R.string.username_state_available_label)) != null
        }
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the name taken") {
            // Stays null while the lookup fails, and ends once the name belongs to the signed-in
            // account.
            runCatching { WikApi.usernameAccount(AppFlow.app, stub.url, "skipper") }.getOrNull() == AccountScope.ownerOf(AppFlow.app, stub.url)
        }
    }

    @Test
    fun aSystemAccountsDirectMessagesOpenFromItsIntent() {
        val bot = "HzBt64aDGA449Cyxvn9agUUi4Br9bcrqDGQZkoT3sLCD"
        // Registered before sign-in, with the list ["dm"].
        synchronized(stub.lock) { stub.social.systemAccounts[bot] = listOf("dm") }
        signIn()
        AppFlow.home(onboarding)
        // The screen a tap on a system account's name starts when its host keeps no DMs itself.
        val asked = AppFlow.launch(PersonOpener.dmIntent(AppFlow.app, bot))
        val me = AccountScope.ownerOf(AppFlow.app, stub.url)
        AppFlow.waitFor("its direct messages opened") {
            // The DM room is found by its pair key, the bot first and then the user.
            val dm = synchronized(stub.lock) { stub.rooms.values.firstOrNull { it.dmPair == "$bot:$me" }?.id }
            dm != null && generateSequence { shadowOf(asked).nextStartedActivity }
                .any { RoomRegistry.get(asked, it.getStringExtra(MainActivity.EXTRA_ROOM_ID).orEmpty())?.serverRoomId == dm }
        }
    }
}
