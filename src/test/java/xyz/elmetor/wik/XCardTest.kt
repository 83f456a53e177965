package xyz.elmetor.wik

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * An X post's film in a room: its card plays it inline from the film's host, which is the hub's
 * (https on port 443, as [TlsHub] serves it), and its full-screen control opens the post.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["wikstub"])
class XCardTest {
    @get:Rule val hub = TlsHub(443)

    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList()

    @Test
    fun anXPostsFilmPlaysInItsCardAndItsFullScreenControlOpensThePost() {
        val link = "https://x.com/harbourwatch/status/1790000000000000001"
        val room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(hub.stub.url)))
        val root = room.window.decorView
        all(root, EditText::class.java).first().setText("look $link")
        all(root, View::class.java).first { it.contentDescription == tr(R.string.chat_send_cd) }.performClick()
        AppFlow.waitFor("the post's card") { AppFlow.find(root, tr(R.string.card_view_post_label)) != null }
        val card = generateSequence(AppFlow.find(root, tr(R.string.card_view_post_label))) { it.parent as? View }.first { it.id == R.id.linkCard }
        fun control(desc: Int) = all(card, View::class.java).first { it.contentDescription == tr(desc) && it.isShown }
        control(R.string.voice_volume_cd)
        control(R.string.video_full_screen_label)
        control(R.string.video_play_cd).performClick()
        // The film comes from the hub's host, which stands in for X's, and runs: its seek bar shows its thirty seconds.
        val seek = all(card, FilmSeekBar::class.java).single()
        AppFlow.waitFor("the film running") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            seek.max in 29_000..31_000 && seek.progress > 0
        }
        // The controls hide while it plays; a tap on the film shows them again.
        card.findViewById<View>(R.id.cardMediaBottom).performClick()
        control(R.string.video_pause_cd)
        control(R.string.video_full_screen_label).performClick()
        val opened = shadowOf(room).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
    }
}
