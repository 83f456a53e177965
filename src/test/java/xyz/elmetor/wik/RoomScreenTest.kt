/*
 * Drives the room screen end to end under Robolectric against two local WikStub servers: one acts
 * as the hub, and the other is the user's own server, reached under another host name. Each test
 * starts from openRoom, which signs in, taps the server's room in the home list and waits until
 * the room's socket has named the room. The test then acts on views found by walking the view tree
 * (all, row, action) and checks both the screen and the server's state, which is read only under
 * stub.lock through posts, postOf and posted. startStub and stopStub start and stop both servers
 * and the wik.hub property around every test. startedScreen takes the next started screen of a
 * given class, and Picked serves generated PNG bytes as a picked file.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The room screen, opened from the rooms list of the home screen, on the user's own server (a
 * stand-in server apart from the hub's).
 */
@RunWith(RobolectricTestRunner::class)
class RoomScreenTest {
    /**
     * Its url goes into the wik.hub system property, so the app treats this server as the hub.
     */
    private lateinit var hub: wikstub.WikStub
    /**
     * The user's own server; tests read and change its rooms, posts, members and wall only while
     * holding stub.lock.
     */
    private lateinit var stub: wikstub.WikStub

    /** The own server's origin: another host name than the hub's. */
    private lateinit var server: String

    /**
     * The hub is started and its url set as wik.hub before the own server starts and before any
     * sign-in runs.
     */
    @Before fun startStub() {
        hub = wikstub.WikStub("hub").start()
        System.setProperty("wik.hub", hub.url)
        stub = wikstub.WikStub().start()
        // Only the host is swapped, so a URL whose host is localhost keeps its scheme and port but
        // now names ROOM; the home list later shows that host as the room's name, which roomRow
        // matches.
        server = stub.url.replace("localhost", ROOM)
        // The metered-link test later replaces the active network with a mobile one itself.
        AppFlow.onWifi()
    }

    /**
     * Teardown runs in reverse order: the app flow is closed before the property is cleared and
     * the two servers are stopped, with the hub stopped last.
     */
    @After fun stopStub() {
        AppFlow.close()
        System.clearProperty("wik.hub")
        stub.stop()
        hub.stop()
    }

    /** From the start: sign in to one's own server, finish the setup, tap its room in the rooms list. */
    private fun openRoom(): MainActivity {
        // Signs in to the own server with own = true and goes on to the home screen.
        val home = AppFlow.home(AppFlow.signIn(server, own = true))
        val root = home.window.decorView
        // The server's own room is named by its host until its socket gives its name.
        fun roomRow() = all(root, android.widget.TextView::class.java).filter { it.text == ROOM && it.isShown }
            .firstNotNullOfOrNull { t -> generateSequence(t as View) { it.parent as? View }.firstOrNull { it.isLongClickable } }
        // roomRow looks for a shown TextView whose text equals ROOM, then climbs its parents to
        // the first long-clickable view, which is the whole list row; the search is repeated on
        // every poll because the list fills in asynchronously.
        AppFlow.waitFor("the server's room in the list") { roomRow() != null }
        // The click makes the home activity start the room screen; Robolectric only records that
        // start, so AppFlow.launch at the next step brings the screen up from the recorded intent.
        roomRow()!!.performClick()
        val room = AppFlow.launch(shadowOf(home).nextStartedActivity) as MainActivity
        // The room's socket names the room when it is signed in.
        AppFlow.waitFor("the room's socket") { AppFlow.find(root(room), "Wik stand-in") != null }
        return room
    }

    /**
     * The window's decor view is the root that every view search in these tests starts from.
     */
    private fun root(a: Activity): View = a.window.decorView

    /**
     * Collects matching views depth-first in preorder, so a parent comes before its children. For
     * example, with View::class.java it returns the whole tree with the root first, and first { }
     * picks the outermost view that matches.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList()

    /** Types [text] in the composer and taps send. */
    private fun send(a: MainActivity, text: String) {
        // The first EditText in the tree is taken to be the composer.
        all(root(a), EditText::class.java).first().setText(text)
        // Send is found by its content description rather than by an id.
        all(root(a), View::class.java).first { it.contentDescription == tr(R.string.chat_send_cd) }.performClick()
    }

    /** The post row that shows [text], scrolled into view, or null. */
    private fun row(a: Activity, text: String): View? {
        // Only the shown RecyclerView whose adapter is a MessageAdapter holds the chat rows.
        val list = all(root(a), RecyclerView::class.java).first { it.adapter is MessageAdapter && it.isShown }
        // Position -1 checks the rows already laid out without scrolling; after that each adapter
        // position is scrolled to in turn. For example, with three items it tries -1, 0, 1 and 2,
        // which makes four lookups.
        for (at in listOf(-1) + (0 until list.adapter!!.itemCount)) {
            if (at >= 0) {
                list.scrollToPosition(at)
                // Robolectric draws no frames, so the list is measured and laid out at its current
                // size to make it bind the rows at the new position.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
            }
            // A position whose rows do not show the text moves the loop on to the next position.
            var v: View? = AppFlow.find(list, text) ?: continue
            // Climbs from the matching view to the list's direct child, which is the row's item
            // view. The list stays scrolled to where the text was found.
            while (v != null && v.parent !is RecyclerView) v = v.parent as? View
            return v
        }
        // The text is in no row at any position.
        return null
    }

    /** The action of [text]'s row whose icon is [tag]. */
    private fun action(a: Activity, text: String, tag: String): View =
        all(row(a, text)!!, View::class.java).first { it.tag == tag && it.visibility == View.VISIBLE }

    /**
     * Each post is re-parsed from its string form while the lock is held, so callers get copies
     * they can read after the lock is released while the server threads change the real posts.
     */
    private fun posts(): List<JSONObject> = synchronized(stub.lock) { stub.defaultRoom().posts.map { JSONObject(it.toString()) } }

    /**
     * Matches the whole text exactly, so an edited post is found only under its new text. Returns
     * null when no post matches.
     */
    private fun postOf(text: String) = posts().firstOrNull { it.optString("text") == text }

    /** Whether [text]'s post, as the server keeps it, is shown under the server's id (not as the phone's copy awaiting its echo). */
    private fun posted(a: Activity, text: String): Boolean {
        // Returns false while the server has no post with this text.
        val id = postOf(text)?.optString("id") ?: return false
        val list = all(root(a), RecyclerView::class.java).first { it.adapter is MessageAdapter && it.isShown }
        // A position found for the server's id means the adapter holds the row under that id; the
        // row lookup also requires it to be on screen.
        return (list.adapter as MessageAdapter).findPositionById(id) >= 0 && row(a, text) != null
    }

    @Test
    fun aRoomOpensWithLivePostsAndKeepsItsChatOnThePhone() {
        // Checks that a sent post and a broadcast post both show, that reading is reported to the
        // server, and that both posts reopen from the phone's store.
        val room = openRoom()
        send(room, "hello harbour")
        AppFlow.waitFor("the post back from the server") { posted(room, "hello harbour") }
        // Someone else's post arrives over the room socket.
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            // The new post is published as MSG_BROADCAST to the room's open sockets, not sent
            // through the phone.
            stub.publish(r, "MSG_BROADCAST", stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "from the quay"))
        }
        AppFlow.waitFor("the live post") { row(room, "from the quay") != null }
        AppFlow.waitFor("the read marker on the server") {
            // Some member's read time must reach the live post's timestamp, which shows the phone
            // reported reading up to it.
            synchronized(stub.lock) { stub.defaultRoom().readAt.values.any { it >= postOf("from the quay")!!.getLong("ts") } }
        }
        // With the server gone, the room opens again from what the phone kept.
        stub.stop()
        // A copy of the room's own intent opens the same room again.
        val again = AppFlow.launch(Intent(room.intent))
        AppFlow.waitFor("the posts from the phone's store") { row(again, "hello harbour") != null && row(again, "from the quay") != null }
    }

    /** A room socket that the server closes is answered and dialled again, so the room stays live. */
    @Test
    fun aSocketTheServerClosesIsDialledAgain() {
        val room = openRoom()
        send(room, "before the close")
        AppFlow.waitFor("the post back from the server") { posted(room, "before the close") }
        // Takes a snapshot of the current socket keys while closing each one with code 1001;
        // onEach returns that same list, so old holds only the sockets that existed before.
        val old = synchronized(stub.lock) { stub.defaultRoom().sockets.keys.toList().onEach { it.close(1001, "going away") } }
        // The clock moves on by a few first backoffs, far short of the socket's 30 s liveness deadline.
        var moved = 0L
        AppFlow.waitFor("the room's socket dialled again") {
            // Each poll moves the clock 100 ms until 3 × RECONNECT_BASE_MS has passed; with a base
            // of 1000 ms that would be 30 polls. After that the test only waits.
            if (moved < 3 * ConnectionModule.RECONNECT_BASE_MS) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); moved += 100 }
            // Any socket key missing from the snapshot is a new connection.
            synchronized(stub.lock) { stub.defaultRoom().sockets.keys.any { it !in old } }
        }
    }

    @Test
    fun replyEditStarBookmarkReactAndDeleteReachTheServer() {
        // Works through reply, edit, star, bookmark, reaction and delete on one's own posts,
        // checking after each step that it reached the server.
        val room = openRoom()
        send(room, "first")
        AppFlow.waitFor("the first post") { posted(room, "first") }
        val first = postOf("first")!!.getString("id")
        // Reply arms the composer, so the next send carries reply_to_id set to the first post's
        // id.
        action(room, "first", "reply").performClick()
        send(room, "second")
        AppFlow.waitFor("the reply") { postOf("second")?.optString("reply_to_id") == first && row(room, "second") != null }
        // Edit loads the post's text into the composer, as the next check shows; sending it again
        // then replaces the post.
        row(room, "second")!!.findViewById<View>(R.id.btnEdit).performClick()
        assertEquals("second", all(root(room), EditText::class.java).first().text.toString())
        send(room, "second, edited")
        // The edit is confirmed both in the row and on the server under the new text.
        AppFlow.waitFor("the edit") { row(room, "second, edited") != null && postOf("second, edited") != null }
        action(room, "first", "star").performClick()
        // A filled star shows as a view tagged star_filled in the row.
        AppFlow.waitFor("the star") { row(room, "first")?.let { r -> all(r, View::class.java).any { it.tag == "star_filled" } } == true }
        action(room, "first", "bookmark").performClick()
        // Bookmarks are checked in the local BookmarkStore, keyed by server and post id.
        AppFlow.waitFor("the bookmark") { BookmarkStore.isBookmarked(room, server, first) }
        action(room, "first", "smile").performClick()
        // The reaction picker is a fragment tagged react, and it counts as open once its view
        // exists.
        AppFlow.waitFor("the reaction picker") { room.supportFragmentManager.findFragmentByTag("react")?.view != null }
        val picker = room.supportFragmentManager.findFragmentByTag("react")!!.view!!
        // The first RecyclerView in the picker that has children holds the emoji; its first child
        // is tapped.
        val emoji = all(picker, RecyclerView::class.java).first { it.childCount > 0 }.getChildAt(0)
        emoji.performClick()
        // The post's reactions object on the server has exactly one key after the tap.
        AppFlow.waitFor("the reaction on the server") { postOf("first")?.optJSONObject("reactions")?.length() == 1 }
        row(room, "first")!!.findViewById<View>(R.id.btnDelete).performClick()
        // The post must be gone from both the server and the list.
        AppFlow.waitFor("the post gone") { postOf("first") == null && row(room, "first") == null }
    }

    @Test
    fun aPickedPictureIsAskedAboutUploadedOpensInTheViewerAndCopies() {
        // With resizing set to ask, picking a picture raises a question before the upload.
        DisplayPrefs.setResizePictures(AppFlow.app, "ask")
        // Registers Picked under the authority that pick uses in its content URIs.
        Robolectric.setupContentProvider(Picked::class.java, "xyz.elmetor.wik.test.picked")
        val room = openRoom()
        send(room, "before the file")
        // Seeing the earlier post on the server shows the room's socket is working before the file
        // is picked.
        AppFlow.waitFor("the socket") { postOf("before the file") != null }
        // Text already in the composer when the file is picked becomes its caption.
        all(root(room), EditText::class.java).first().setText("a caption")
        pick(room, "harbour.png")
        AppFlow.waitFor("the resize question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The file post is looked for by filename on the server and by its caption in the list.
        AppFlow.waitFor("the file post") { posts().any { it.optString("filename") == "harbour.png" } && row(room, "a caption") != null }
        val file = posts().first { it.optString("filename") == "harbour.png" }
        // The stored size must equal the byte count of the PNG that Picked serves.
        assertEquals(Picked.png().size.toLong(), file.getLong("size"))
        // The picture's view carries the filename as its content description.
        fun picture() = all(row(room, "a caption")!!, ImageView::class.java).first { it.contentDescription == "harbour.png" }
        AppFlow.waitFor("the picture in the chat") { picture().drawable != null }
        picture().performClick()
        // Tapping the picture opens a dialog holding a ZoomImageView, which is ready once it has a
        // drawable.
        AppFlow.waitFor("the picture in the viewer") {
            all(ShadowDialog.getLatestDialog().window!!.decorView, ZoomImageView::class.java).firstOrNull()?.drawable != null
        }
        // A long press copies the picture to the clipboard.
        picture().performLongClick()
        val clipboard = room.getSystemService(android.content.ClipboardManager::class.java)
        AppFlow.waitFor("the picture on the clipboard") { clipboard.primaryClip?.getItemAt(0)?.uri != null }
        assertEquals(tr(R.string.chat_image_copied_to_clipboard_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /** Picks [name] from the test gallery in the composer. */
    private fun pick(room: MainActivity, name: String) {
        // Tapping attach starts a picker for a result; Robolectric records it and does not run it.
        all(root(room), View::class.java).first { it.contentDescription == tr(R.string.chat_attach_cd) }.performClick()
        val asked = shadowOf(room).nextStartedActivityForResult
        // Answers the recorded request as a picker would. The last path segment is what Picked
        // reports as the display name.
        shadowOf(room).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://xyz.elmetor.wik.test.picked/$name")))
    }

    @Test
    fun aFailedUploadIsMarkedAndPutsTheCaptionAndTheReplyBack() {
        // Checks that when the upload cannot reach the server, the caption and the reply target
        // come back to the composer.
        Robolectric.setupContentProvider(Picked::class.java, "xyz.elmetor.wik.test.picked")
        val room = openRoom()
        send(room, "anchor")
        AppFlow.waitFor("the post") { posted(room, "anchor") }
        action(room, "anchor", "reply").performClick()
        all(root(room), EditText::class.java).first().setText("lost caption")
        // Formatting with empty arguments and cutting at the first colon leaves the fixed words of
        // the reply banner; if the format were "Replying to %1$s: %2$s", that would be "Replying
        // to". single requires exactly one text on screen to start with them.
        val replying = AppFlow.texts(root(room)).single { it.startsWith(tr(R.string.chat_replying_to_format, "", "").substringBefore(":").trim()) }
        // The server is stopped before the pick, so the upload cannot connect.
        stub.stop()
        pick(room, "harbour.png")
        AppFlow.waitFor("the caption and the reply back") {
            all(root(room), EditText::class.java).first().text.toString() == "lost caption" &&
                AppFlow.find(root(room), replying) != null
        }
        // The toast names the server by its host, ROOM.
        assertEquals(tr(R.string.common_could_not_reach_format, ROOM), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFilmOnAMeteredLinkIsSentOnlyWhenTheUserSaysSo() {
        Robolectric.setupContentProvider(Picked::class.java, "xyz.elmetor.wik.test.picked")
        val room = openRoom()
        send(room, "before the film")
        AppFlow.waitFor("the socket") { postOf("before the film") != null }
        val cm = room.getSystemService(android.net.ConnectivityManager::class.java)
        // Makes the active network a connected mobile one, so the link counts as metered.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
            android.net.NetworkInfo.State.CONNECTED))
        pick(room, "dock.mp4")
        AppFlow.waitFor("the send-original question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        pick(room, "dock.mp4")
        AppFlow.waitFor("the question again") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the film on the server") { posts().any { it.optString("filename") == "dock.mp4" } }
        // Exactly one copy shows that the declined pick never posted.
        assertEquals(1, posts().count { it.optString("filename") == "dock.mp4" })
    }

    @Test
    fun foldersAreListedCreatedAndOpened() {
        // Creates a folder, opens it, posts in it and goes back to the main chat, checking the
        // screen and the server.
        val room = openRoom()
        send(room, "in the main chat")
        AppFlow.waitFor("the socket") { row(room, "in the main chat") != null }
        // The new-folder action asks for the name in a dialog.
        AppFlow.tap(root(room), tr(R.string.chat_new_folder_label))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        all(ask.window!!.decorView, EditText::class.java).first().setText("Boats")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the folder's chip") { AppFlow.find(root(room), "Boats") != null }
        AppFlow.tap(root(room), "Boats")
        // Once the folder is open, the main chat's post is no longer listed.
        AppFlow.waitFor("the folder open") { row(room, "in the main chat") == null }
        send(room, "about boats")
        AppFlow.waitFor("the folder's post") { row(room, "about boats") != null }
        // single requires that the server holds exactly one folder.
        val folder = synchronized(stub.lock) { stub.defaultRoom().folders.single().getString("id") }
        // A post sent while the folder is open carries that folder's id.
        assertEquals(folder, postOf("about boats")!!.getString("folder_id"))
        AppFlow.tap(root(room), tr(R.string.chat_main_folder_label))
        AppFlow.waitFor("the main chat again") { row(room, "in the main chat") != null && row(room, "about boats") == null }
        // The phone's own folder list for this server and room also holds just the new folder.
        assertEquals(listOf("Boats"), MainActivity.foldersOf(server, synchronized(stub.lock) { stub.defaultRoom().id }).map { it.name })
    }

    @Test
    fun aLinkGetsItsCardAndAMessageLinkOpensThePost() {
        // Posts a link to the own server, waits for its card, then opens a message link and checks
        // the post opens at that message.
        val room = openRoom()
        // The post links to the own server's origin, so the card's text comes from that server.
        send(room, "see ${server}/")
        AppFlow.waitFor("the link's card") { AppFlow.find(root(room), "A Wik room server.") != null }
        val post = postOf("see ${server}/")!!
        // The message link is built from the server, the post id and the post's number.
        val link = MsgLink.textFor(server, post.getString("id"), post.getLong("num"))
        // openTapped returns true when it handles the link; the callback passed in does nothing.
        assertTrue(MsgLink.openTapped(room, link) {})
        var opened: Intent? = null
        AppFlow.waitFor("the post's room opened at it") {
            // Drains one started intent per poll and keeps the first one carrying a post id; the
            // elvis keeps an earlier match once later polls find none.
            opened = shadowOf(room).nextStartedActivity?.takeIf { it.hasExtra(MainActivity.EXTRA_POST_ID) } ?: opened
            opened != null
        }
        assertEquals(post.getString("id"), opened!!.getStringExtra(MainActivity.EXTRA_POST_ID))
        val shown = AppFlow.launch(opened!!)
        // The post is found in the opened screen by its card's text.
        AppFlow.waitFor("the post with its card") { row(shown, "A Wik room server.") != null }
    }

    /** A card store left by a newer build reads as empty and keeps its version, so that build finds its cards again. */
    @Test
    fun aCardStoreFromANewerBuildIsLeftAtItsVersion() {
        val file = File(AppFlow.app.noBackupFilesDir, "wik_cards.db")
        // Sets the store's version to 2 through SQLiteDatabase.version before the app opens the
        // file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 2 }
        SqlCardBackend(AppFlow.app).use { assertNull(it.get("https://example.org/")) }
        // Reopened read-only after the backend is closed, the file must still be at version 2.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(2, it.version) }
    }

    /** A text post needs only its text and time: one that names no sender is still shown. */
    @Test
    fun aTextPostWithoutASenderLabelIsKept() {
        // A history page of one post carrying only id, text and ts.
        val page = JSONArray().put(JSONObject().put("id", "p1").put("text", "no label").put("ts", 1L))
        // Parsing keeps the post; the cast fails if it does not come back as a text message.
        assertEquals(listOf("no label"), PostWire.historyArray(page, server).map { (it as WsMessage.HistoryItem.Message).text })
    }

    @Test
    fun aMissedCallShowsAsACardAndClearingItDeletesTheBotsPost() {
        // The bot's post is added straight to the room before the room is opened, so it reaches
        // the phone with the history rather than as a live broadcast.
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            // The post is sent from CALLS_BOT and marked as a bot post, with a missed_call object
            // for a voice call.
            val p = stub.newPost(r, CALLS_BOT, "Calls", "", JSONObject(), System.currentTimeMillis())
                .put("text", "call").put("bot", true)
                .put("missed_call", JSONObject().put("at", System.currentTimeMillis()).put("video", false).put("caller", "other"))
            r.posts.add(p)
        }
        val room = openRoom()
        // Formatting with an empty argument and trimming leaves the card's fixed words.
        val words = tr(R.string.w163d_missed_call_format, "").trim()
        // The raw text call must not show while a row starting with the card's words does, so the
        // card replaces the plain text.
        AppFlow.waitFor("the missed-call card") { AppFlow.find(root(room), "call") == null && rowStarting(room, words) != null }
        rowStarting(room, words)!!.findViewById<View>(R.id.btnDelete).performClick()
        // Deleting the card removes the bot's post on the server, leaving it with no posts.
        AppFlow.waitFor("the bot's post gone") { posts().isEmpty() && rowStarting(room, words) == null }
    }

    /**
     * Finds the first shown text that starts with words, then climbs to the list's direct child;
     * returns null when no text matches.
     */
    private fun rowStarting(a: Activity, words: String): View? =
        all(root(a), android.widget.TextView::class.java).firstOrNull { it.text.startsWith(words) && it.isShown }
            ?.let { t -> generateSequence(t as View) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }

    @Test
    fun theComposerTakesTheIconPackAgainWhenItChanged() {
        // Switches the icon theme, pauses and resumes the room, and checks the send button is
        // drawn again.
        val room = openRoom()
        val sendButton = all(root(room), android.widget.ImageButton::class.java).first { it.contentDescription == tr(R.string.chat_send_cd) }
        AppFlow.waitFor("the send glyph") { sendButton.drawable != null }
        val before = sendButton.drawable
        // Picks any theme other than the current one; first throws if no other theme exists.
        IconPackPrefs.setSystemTheme(room, IconPackPrefs.SYSTEM_THEMES.first { it != IconPackPrefs.getSystemTheme(room) })
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        // Pausing and resuming through the instrumentation lets onResume see the new theme.
        instrumentation.callActivityOnPause(room)
        instrumentation.callActivityOnResume(room)
        // Compares by identity, so a newly created drawable counts as redrawn.
        AppFlow.waitFor("the redrawn glyph") { sendButton.drawable !== before }
    }

    /** Clicks the first link or tag in the words of [text]'s row. */
    private fun tapSpan(a: Activity, text: String) {
        // The TextView's whole text must equal text; its first ClickableSpan is clicked directly,
        // as a tap on that link or tag would.
        val tv = all(row(a, text)!!, TextView::class.java).first { it.text.toString() == text }
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java).first().onClick(tv)
    }

    /** The next room screen started, once one is (other screens started before it are passed over). */
    private fun started(a: Activity, what: String): Intent = startedScreen(a, MainActivity::class.java, what)

    /** A room on the server, with [member] in it, that the phone does not know yet. */
    private fun serverRoom(name: String, slug: String, member: String) = synchronized(stub.lock) {
        // The room's id is the slug with -id added. It is put in the server's rooms with member as
        // founder, and the phone is not told about it.
        wikstub.WikStub.Room(slug + "-id", slug, name, "private", "personal", "", "", emptyList(), member, false, System.currentTimeMillis())
            .also { it.members[member] = wikstub.WikStub.ROLE_FOUNDER; stub.rooms[it.id] = it }
    }

    /**
     * Checks that tapping a hashtag in a post opens a page listing the posts that carry it.
     */
    @Test
    fun aHashtagInAPostOpensThePostsCarryingIt() {
        // The hub says hashtags are on, as its room socket does on signing in.
        WikFeatures.adopt(AppFlow.app, hub.url, JSONObject().put("hashtags", true))
        val room = openRoom()
        send(room, "meet at #quay")
        AppFlow.waitFor("the post") { posted(room, "meet at #quay") }
        tapSpan(room, "meet at #quay")
        // The tag page is another MainActivity started from the room.
        val tag = AppFlow.launch(started(room, "the hashtag's page")) as MainActivity
        AppFlow.waitFor("the hashtag's posts") { AppFlow.find(root(tag), "meet at #quay") != null }
        // The tag page also shows the tag itself.
        assertTrue(AppFlow.find(root(tag), "#quay") != null)
    }

    @Test
    fun aSearchListsOnlyThePostsSayingTheWords() {
        // Sends two posts, searches for a word in only one of them, and checks the results list.
        val room = openRoom()
        send(room, "the ferry leaves at noon")
        send(room, "bring rope")
        AppFlow.waitFor("the posts") { postOf("bring rope") != null && postOf("the ferry leaves at noon") != null }
        all(root(room), View::class.java).first { it.contentDescription == tr(R.string.chat_search_cd) }.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The query is in capitals while the post is in lower case, so the search must ignore case
        // to find it.
        AppFlow.edits(ask.window!!.decorView).first().setText("FERRY")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The results count as ready once a new dialog replaces the question.
        AppFlow.waitFor("the results") { ShadowDialog.getLatestDialog() !== ask }
        val found = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // The results adapter must hold exactly the one post's text.
        assertEquals(listOf("the ferry leaves at noon"), (0 until found.count).map { found.getItem(it) })
    }

    @Test
    fun aDirectMessageRequestIsListedAndApprovedIntoItsRoom() {
        val room = openRoom()
        // The server gets a direct-message request from Skipper1 to the signed-in account, with a
        // note.
        stub.dmRequest("Skipper1", room.mMyAccount, "ahoy")
        AppFlow.tap(root(room), tr(R.string.chat_dm_rail_label))
        // The list shows the sender's first five characters with the note.
        val asks = tr(R.string.chat_dm_asks_format, "Skipp", "ahoy")
        AppFlow.waitFor("the request in the list") { AppFlow.find(root(room), asks) != null }
        // The rail shows one request pending.
        assertTrue(AppFlow.find(root(room), tr(R.string.chat_dm_rail_pending_format, 1)) != null)
        AppFlow.tap(root(room), asks)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val dm = started(room, "the direct message's room")
        // The approved room is registered on the phone with kind dm.
        assertEquals("dm", RoomRegistry.get(room, dm.getStringExtra(MainActivity.EXTRA_ROOM_ID)!!)!!.kind)
        val chat = AppFlow.launch(dm)
        // The room's title joins the first five characters of both accounts.
        AppFlow.waitFor("the direct message's room on its socket") { AppFlow.find(root(chat), "Skipp & " + room.mMyAccount.take(5)) != null }
    }

    @Test
    fun aPostIsForwardedToARoomPickedByTyping() {
        // Forwards a post to a room the phone does not know yet, chosen by typing part of its
        // name.
        val room = openRoom()
        send(room, "bring rope")
        AppFlow.waitFor("the post") { posted(room, "bring rope") }
        val quay = serverRoom("Quay", "quay", room.mMyAccount)
        action(room, "bring rope", "forward").performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Typing part of the name filters the picker down to matching rooms.
        AppFlow.edits(picker.window!!.decorView).first().setText("qua")
        val list = all(picker.window!!.decorView, ListView::class.java).first()
        // at gives the position of the row labelled Quay, or null while it is not listed.
        fun at() = (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as? RoomPick.Row)?.label == "Quay" }
        AppFlow.waitFor("the server's room in the picker") { at() != null }
        list.performItemClick(null, at()!!, 0)
        // The copy must land in the Quay room on the server.
        AppFlow.waitFor("the copy in the other room") { synchronized(stub.lock) { quay.posts.any { it.optString("text") == "bring rope" } } }
        AppFlow.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == tr(R.string.chat_forwarded_to_toast_format, "Quay") }
    }

    @Test
    fun someoneElsesPostIsReportedForReview() {
        // Reports someone else's post from its shield action and checks the confirmation.
        val room = openRoom()
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            stub.publish(r, "MSG_BROADCAST", stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "cheap coins here"))
        }
        // Waits until the row shows a visible shield action.
        AppFlow.waitFor("the report action") { row(room, "cheap coins here")?.let { r -> all(r, View::class.java).any { it.tag == "shield" && it.isShown } } == true }
        action(room, "cheap coins here", "shield").performClick()
        val reasons = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Chooses the first reason, then confirms in the next dialog.
        reasons.listView.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmation toast names the server's host.
        AppFlow.waitFor("the report sent") { ShadowToast.getTextOfLatestToast() == tr(R.string.msgreport_sent_toast_format, ROOM) }
    }

    @Test
    fun aModeratorListsOpensAndRestoresADeletedPost() {
        // Deletes one's own post as the room's founder, then restores it from the deleted-posts
        // page.
        val room = openRoom()
        // The user runs the room: posts its founder deletes are kept aside.
        synchronized(stub.lock) { stub.defaultRoom().members[room.mMyAccount] = wikstub.WikStub.ROLE_FOUNDER }
        send(room, "to be removed")
        AppFlow.waitFor("the post") { posted(room, "to be removed") }
        row(room, "to be removed")!!.findViewById<View>(R.id.btnDelete).performClick()
        AppFlow.waitFor("the post deleted") { postOf("to be removed") == null }
        val entry = RoomRegistry.get(room, room.intent.getStringExtra(MainActivity.EXTRA_ROOM_ID)!!)!!
        // The deleted-posts page opens for the room's registry entry.
        AppFlow.launch(DeletedMessagesPage.intentFor(room, entry))
        fun latest() = ShadowDialog.getLatestDialog() as? android.app.AlertDialog
        // Each deleted post is listed as A message from and its sender.
        AppFlow.waitFor("the deleted posts") { latest()?.let { AppFlow.find(it.window!!.decorView, "A message from") } != null }
        AppFlow.tap(latest()!!.window!!.decorView, "A message from")
        // Opening the post shows a positive button labelled Restore.
        AppFlow.waitFor("the post shown") { latest()?.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.text == tr(R.string.topics_restore_label) }
        latest()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Restoring asks for confirmation first; confirming brings the post back on the server.
        AppFlow.waitFor("the restore asked") { latest()?.let { AppFlow.texts(it.window!!.decorView).contains(tr(R.string.deleted_view_restore_title)) } == true }
        latest()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the post back") { postOf("to be removed") != null }
    }

    /** Someone else's post in the room, by [account]. */
    private fun othersPost(account: String, text: String) = synchronized(stub.lock) {
        // Adds the account as a member only if it has no role yet, so a founder set earlier keeps
        // that role.
        val r = stub.defaultRoom()
        r.members.putIfAbsent(account, wikstub.WikStub.ROLE_MEMBER)
        // The display name is the account's first five characters, so Skipper1 shows as Skipp.
        stub.publish(r, "MSG_BROADCAST", stub.newPost(r, account, account.take(5), "", JSONObject(), System.currentTimeMillis()).put("text", text))
    }

    @Test
    fun theWikWallShowsEveryoneElsesPostsThenOnesOwnToo() {
        // Checks that the wall's All view leaves out one's own posts, while Mine includes them
        // too.
        val room = openRoom()
        send(room, "harbour news")
        othersPost("Skipper1", "quay news")
        AppFlow.waitFor("the posts") { postOf("harbour news") != null && row(room, "quay news") != null }
        AppFlow.tap(root(room), tr(R.string.chat_wik_wall_label))
        // The wall is a MainActivity started from the room.
        val wik = AppFlow.launch(started(room, "the Wik wall")) as MainActivity
        AppFlow.tap(root(wik), tr(R.string.chat_wik_all_label))
        AppFlow.waitFor("everyone else's posts") { AppFlow.find(root(wik), "quay news") != null && AppFlow.find(root(wik), "harbour news") == null }
        AppFlow.tap(root(wik), tr(R.string.chat_wik_mine_label))
        AppFlow.waitFor("one's own posts too") { AppFlow.find(root(wik), "harbour news") != null && AppFlow.find(root(wik), "quay news") != null }
    }

    @Test
    fun onTheWikWallAPostIsReactedToBookmarkedRepliedToAndDeleted() {
        // Reacts to, bookmarks, replies to and deletes one's own post from the wall, checking each
        // step on the server.
        val room = openRoom()
        send(room, "harbour news")
        AppFlow.waitFor("the post") { postOf("harbour news") != null }
        val id = postOf("harbour news")!!.getString("id")
        AppFlow.tap(root(room), tr(R.string.chat_wik_wall_label))
        val wik = AppFlow.launch(started(room, "the Wik wall")) as MainActivity
        AppFlow.tap(root(wik), tr(R.string.chat_wik_mine_label))
        // Waits until the post's row shows a visible bookmark action.
        AppFlow.waitFor("one's post on the wall") { row(wik, "harbour news")?.let { r -> all(r, View::class.java).any { it.tag == "bookmark" && it.isShown } } == true }
        action(wik, "harbour news", "bookmark").performClick()
        AppFlow.waitFor("the bookmark") { BookmarkStore.isBookmarked(wik, server, id) }
        AppFlow.tap(root(wik), tr(R.string.chat_wik_bookmarks_label))
        // The bookmarks view lists bookmarked posts from every server.
        AppFlow.waitFor("the bookmarks of every server") { row(wik, "harbour news") != null }
        action(wik, "harbour news", "smile").performClick()
        // On the wall the reaction picker's fragment tag includes the post id.
        AppFlow.waitFor("the reaction picker") { wik.supportFragmentManager.findFragmentByTag("wall_react_$id")?.view != null }
        all(wik.supportFragmentManager.findFragmentByTag("wall_react_$id")!!.view!!, RecyclerView::class.java).first { it.childCount > 0 }.getChildAt(0).performClick()
        AppFlow.waitFor("the reaction on the server") { postOf("harbour news")?.optJSONObject("reactions")?.length() == 1 }
        action(wik, "harbour news", "reply").performClick()
        // On the wall a reply is typed in a dialog, not in the composer.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText("and more news")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The reply lands in the post's own room, pointing at the post's id.
        AppFlow.waitFor("the reply in the post's room") { postOf("and more news")?.optString("reply_to_id") == id }
        row(wik, "harbour news")!!.findViewById<View>(R.id.btnDelete).performClick()
        AppFlow.waitFor("the post gone") { postOf("harbour news") == null && row(wik, "harbour news") == null }
    }

    @Test
    fun aPersonsWallIsFollowedMessagedBlockedAndReadOnAServer() {
        // Opens another person's wall from their name, then follows, messages and blocks them and
        // reads the wall again on a chosen server.
        val room = openRoom()
        othersPost("Skipper1", "ahoy all")
        AppFlow.waitFor("their post") { row(room, "ahoy all") != null }
        // Tapping the sender's shown name opens their wall.
        AppFlow.tap(row(room, "ahoy all")!!, "Skipp")
        val wall = AppFlow.launch(startedScreen(room, WallActivity::class.java, "their wall"))
        AppFlow.waitFor("their profile") { AppFlow.find(root(wall), tr(R.string.common_follow_label)) != null }
        AppFlow.tap(root(wall), tr(R.string.common_follow_label))
        AppFlow.waitFor("followed") { AppFlow.find(root(wall), tr(R.string.common_following_label)) != null }
        AppFlow.tap(root(wall), tr(R.string.wall_message_label))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText("hello from the quay")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.tap(root(wall), tr(R.string.wall_block_button))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Once blocked, the wall offers Unblock.
        AppFlow.waitFor("blocked") { AppFlow.find(root(wall), tr(R.string.wall_unblock_label)) != null }
        // The wall is read again on a server picked from those this phone is signed in to.
        AppFlow.tap(root(wall), ROOM)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        AppFlow.waitFor("the wall read again") { AppFlow.find(root(wall), tr(R.string.wall_unblock_label)) != null }
        // The message shows in the server's direct-message list as sent by this phone.
        assertTrue(WikApi.dmList(AppFlow.app, server).any { it.note == "hello from the quay" && it.mine })
    }

    /** The next screen of [type] started from [a], once one is (other screens started before it are passed over). */
    private fun startedScreen(a: Activity, type: Class<*>, what: String): Intent {
        // Holds the match found inside the polling lambda so it can be returned afterwards.
        var next: Intent? = null
        // Drains recorded starts until one of the given class turns up. Intents passed over on the
        // way are used up, while any after the match stay for later.
        AppFlow.waitFor(what) { generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { next = it } != null }
        return next!!
    }

    @Test
    fun anAtUsernameInAPostOpensThatPersonsWall() {
        // The hub says usernames are on, as its room socket does on signing in.
        WikFeatures.adopt(AppFlow.app, hub.url, JSONObject().put("usernames", true))
        val room = openRoom()
        // The server maps the username skipper to the account Skipper1.
        synchronized(stub.lock) { stub.wall.names["skipper"] = "Skipper1" }
        othersPost("Skipper1", "ahoy")
        othersPost("Mate2xx", "ask @skipper")
        AppFlow.waitFor("the post") { row(room, "ask @skipper") != null }
        tapSpan(room, "ask @skipper")
        // The wall is started for the account the username maps to.
        assertEquals("Skipper1", startedScreen(room, WallActivity::class.java, "the person's wall").getStringExtra(WALL_ACCOUNT))
    }

    @Test
    fun thePeoplePageListsFollowingFollowersMutualAndFriends() {
        // Signs in but stays on the home screen, where the people page is reached.
        val home = AppFlow.home(AppFlow.signIn(server, own = true))
        // The account signed in on the own server.
        val me = AccountScope.ownerOf(AppFlow.app, server)!!
        othersPost("Skipper1", "ahoy")
        othersPost("Mate2xx", "hi")
        synchronized(stub.lock) {
            // me follows both accounts, only Skipper1 follows me back, and me and Mate2xx are
            // friends.
            stub.wall.follows.getOrPut(me) { LinkedHashSet() }.addAll(listOf("Skipper1", "Mate2xx"))
            stub.wall.follows.getOrPut("Skipper1") { LinkedHashSet() }.add(me)
            stub.wall.friends.add(setOf(me, "Mate2xx"))
        }
        val root = root(home)
        // The home screen's settings entry is found by its text.
        AppFlow.tap(root, "\u2699\uFE0F")
        AppFlow.waitFor("the friends row") { AppFlow.find(root, tr(R.string.people_friends_label)) != null }
        AppFlow.tap(root, tr(R.string.people_friends_label))
        fun lists(vararg names: String) = AppFlow.waitFor("${names.toList()} listed") {
            // Each of the two short names must be found exactly when it is listed in names, so
            // lists() expects neither.
            listOf("Skipp", "Mate2").all { (AppFlow.find(root, it) != null) == (it in names) }
        }
        // Chips are found by their content description.
        fun chip(word: String) = all(root, View::class.java).first { it.contentDescription == word && it.isShown }.performClick()
        // The first list shows everyone me follows: both accounts.
        lists("Skipp", "Mate2")
        chip(tr(R.string.common_followers_label))
        // Only Skipper1 follows me.
        lists("Skipp")
        chip(tr(R.string.chat_mutual_label))
        // Mutual means following both ways, and only Skipper1 does.
        lists("Skipp")
        // Friends over Mutual, then Friends alone.
        chip(tr(R.string.people_friends_label))
        // With both Friends and Mutual on, the list is empty: Mate2xx is a friend but not mutual.
        lists()
        chip(tr(R.string.chat_mutual_label))
        // Tapping Mutual again leaves Friends alone, which lists Mate2xx.
        lists("Mate2")
    }

    @Test
    fun whoIsInTheRoomIsRingedInTheirPresenceAndAFaceOpensTheirWall() {
        // Checks that one's face shows with a presence ring, that a new picture is heard, and that
        // tapping the face opens one's wall.
        val room = openRoom()
        val me = AccountScope.ownerOf(AppFlow.app, server)!!
        // The face's content description is the account's first five characters.
        fun face() = all(root(room), ImageView::class.java).firstOrNull { it.contentDescription == me.take(5) && it.isShown }
        // A foreground drawable on the face is the presence ring.
        AppFlow.waitFor("one's face, ringed online") { face()?.foreground != null }
        // Another phone of one's own puts a picture on the server; the room hears it as one's face there.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val value = WikApi.uploadAvatar(AppFlow.app, server, png)
        // The room has heard the picture once the avatar sources include the value the upload
        // returned.
        AppFlow.waitFor("the face heard") { DisplayPrefs.avatarSources(AppFlow.app).any { it.second == value } }
        face()!!.performClick()
        // The face opens one's own wall.
        assertEquals(me, startedScreen(room, WallActivity::class.java, "one's wall").getStringExtra(WALL_ACCOUNT))
    }

    /** A content provider that serves one picked picture, as a gallery would. */
    class Picked : ContentProvider() {
        companion object {
            /**
             * Every call builds a fresh 40 × 30 solid blue PNG, so every call returns the same
             * bytes and size.
             */
            fun png(): ByteArray {
                val b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            }
        }
        override fun onCreate() = true
        /**
         * The type depends only on the path's ending: .mp4 gives video/mp4 and anything else gives
         * image/png. The bytes are the same PNG either way.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/png"
        /**
         * Returns one row, with the last path segment as the display name and the PNG's length as
         * the size; the projection and selection are ignored.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, png().size.toLong())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each open writes the PNG to a new temp file and returns it read-only.
            val f = File.createTempFile("picked", ".bin").apply { writeBytes(png()) }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Writes are not supported: inserts return null, and deletes and updates change no rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private companion object {
        /**
         * The host the own server is reached under, and the name its room shows under until its
         * socket names it.
         */
        const val ROOM = "127.0.0.1"
        /** The account a wall screen is started for. */
        const val WALL_ACCOUNT = "xyz.elmetor.wik.EXTRA_WALL_ACCOUNT"
        /**
         * The account that the missed-call post is sent from.
         */
        const val CALLS_BOT = "HzBt64aDGA449Cyxvn9agUUi4Br9bcrqDGQZkoT3sLCD"
    }
}
