/*
 * Exercises links in the hub's room through the real chat screen. send types into the composer and
 * taps send. row waits until the stub holds the post and the chat shows it, then returns that
 * post's row in the RecyclerView. One test copies a post's link, posts it, checks that the linked
 * card appears and opens the post in its room. The other taps a link in a post and checks the
 * toast shown when nothing can open it.
 */
package xyz.elmetor.wik

import android.content.ClipboardManager
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Links posted in the hub's room: a post's copied link shows the post's card and opens it; a link nothing opens says so. */
@RunWith(RobolectricTestRunner::class)
class MessageLinkTest {
    @get:Rule val hub = HubStub()

    /**
     * Depth-first walk with each view ahead of its children; it returns every view of type T,
     * including hidden ones.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList()

    private fun send(room: MainActivity, text: String) {
        // Uses the first EditText found by the walk, taken as the composer. first() throws if the
        // screen has none.
        all(room.window.decorView, EditText::class.java).first().setText(text)
        all(room.window.decorView, View::class.java).first { it.contentDescription == tr(R.string.chat_send_cd) }.performClick()
    }

    /** The post row showing [text], once the server's copy of it is in the chat. */
    private fun row(room: MainActivity, text: String): View {
        // Waits for both the stub's copy and the text on screen, so the row is only looked up once
        // the server holds the post.
        AppFlow.waitFor("\"$text\" posted") {
            synchronized(hub.stub.lock) { hub.stub.defaultRoom().posts.any { it.optString("text") == text } } &&
                AppFlow.find(room.window.decorView, text) != null
        }
        // Climbs from the view that shows the text until it reaches the view whose parent is the
        // RecyclerView: the post's whole row.
        return generateSequence(AppFlow.find(room.window.decorView, text)) { it.parent as? View }.first { it.parent is RecyclerView }
    }

    @Test
    fun aPostsCopiedLinkShowsThePostsCardAndATapOpensItInItsRoom() {
        val room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(hub.stub.url)))
        send(room, "the tide is high")
        // Taps the first visible view in the row tagged "link"; this puts the post's link on the
        // clipboard, which the next line reads.
        all(row(room, "the tide is high"), View::class.java).first { it.tag == "link" && it.visibility == View.VISIBLE }.performClick()
        // Reads the text of the primary clip's first item.
        val link = room.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        send(room, "See $link")
        // The card's label, formatted with the room's name.
        val inRoom = tr(R.string.embed_in_room_label, "Wik stand-in")
        AppFlow.waitFor("the linked post's card") { AppFlow.find(room.window.decorView, inRoom) != null }
        AppFlow.tap(room.window.decorView, inRoom)
        var opened: Intent? = null
        AppFlow.waitFor("the post's room opened at it") {
            // Each started intent is handed over only once, so an earlier match is kept. Only
            // intents that carry a post id count.
            opened = shadowOf(room).nextStartedActivity?.takeIf { it.hasExtra(MainActivity.EXTRA_POST_ID) } ?: opened
            opened != null
        }
        val id = synchronized(hub.stub.lock) { hub.stub.defaultRoom().posts.first { it.optString("text") == "the tide is high" }.getString("id") }
        // The room must open at the id the stub gave the first post.
        assertEquals(id, opened!!.getStringExtra(MainActivity.EXTRA_POST_ID))
    }

    @Test
    fun aLinkNoAppOnThePhoneCanOpenSaysSo() {
        val room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(hub.stub.url)))
        // The text holds a URL under the stub's own address.
        val text = "tides at ${hub.stub.url}/tables/june"
        send(room, text)
        // Takes the TextView whose whole text is exactly the post.
        val tv = all(row(room, text), TextView::class.java).first { it.text.toString() == text }
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java).first().onClick(tv)
        // The toast must say that no app can open the link.
        assertEquals(tr(R.string.links_no_app_can_open_that_link_toast), ShadowToast.getTextOfLatestToast())
    }
}
