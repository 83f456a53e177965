package xyz.elmetor.wik

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.SeekBar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSeekBar
import org.robolectric.shadows.ShadowWebView

/** A YouTube link in a room: its card plays the film inline, muted first, seeks and goes full screen, and starts by itself as the autoplay setting says. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EmbedTest.Page::class])
class EmbedTest {
    @get:Rule val hub = HubStub()

    /**
     * The player page's script, as it answers the scripts the app runs in it (Robolectric's WebView
     * runs none): each script naming a key of [answers] gets its value, a while later.
     */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            ran += script
            val said = answers.entries.firstOrNull { script.contains(it.key) }?.value ?: return
            Handler(Looper.getMainLooper()).post { callback?.onReceiveValue("\"$said\"") }
        }

        companion object {
            val ran = mutableListOf<String>()
            val answers = linkedMapOf("window.__wikState)" to "1", "window.__wikMuted)" to "true", "window.__wikTime)" to "30|240")
        }
    }

    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList()

    private fun drag(s: SeekBar): SeekBar.OnSeekBarChangeListener = Shadow.extract<ShadowSeekBar>(s).onSeekBarChangeListener

    /** Half a second of the page playing: the app reads its state twice a second. */
    private fun plays() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /** The room screen opened again as its row opens it, the one before it closed; its cards are drawn anew. */
    private fun again(room: MainActivity): MainActivity {
        val next = AppFlow.launch(room.intent) as MainActivity
        room.finish()
        AppFlow.waitFor("the room's socket") { AppFlow.find(next.window.decorView, "Wik stand-in") != null }
        return next
    }

    /** The players in the YouTube card of [room], once the card is drawn. */
    private fun players(room: MainActivity): List<WebView> {
        val open = tr(R.string.card_open_in_format, "YouTube")
        AppFlow.waitFor("the video's card") { AppFlow.find(room.window.decorView, open) != null }
        plays()
        val card = generateSequence(AppFlow.find(room.window.decorView, open)) { it.parent as? View }.first { it.id == R.id.linkCard }
        return all(card.findViewById(R.id.cardMediaTop), WebView::class.java)
    }

    /** The autoplay mode is kept in memory for the process, which the class's tests share: each test starts with it off. */
    @After fun autoplayOff() = DisplayPrefs.setAutoplayVideos(AppFlow.app, "off")

    @Test
    fun aYouTubeCardStartsMutedByItselfOnlyAsTheAutoplaySettingSaysAndNotOnceItsPersonStoppedIt() {
        var room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(hub.stub.url)))
        all(room.window.decorView, EditText::class.java).first().setText("look https://youtu.be/dQw4w9WgXcQ")
        all(room.window.decorView, View::class.java).first { it.contentDescription == tr(R.string.chat_send_cd) }.performClick()
        // Off, as a new phone has it, and "unmetered" on the phone's mobile link: the card waits for a tap.
        assertTrue(players(room).isEmpty())
        DisplayPrefs.setAutoplayVideos(AppFlow.app, "unmetered")
        room = again(room)
        assertTrue(players(room).isEmpty())
        // Always: the card on screen starts by itself, without sound.
        DisplayPrefs.setAutoplayVideos(AppFlow.app, "always")
        room = again(room)
        val web = players(room).single()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("autoplay=1&mute=1"))
        // Its person's first tap gives it sound, the second stops it; it then stays stopped.
        val card = generateSequence(web as View) { it.parent as? View }.first { it.id == R.id.linkCard }
        card.performClick()
        card.performClick()
        assertTrue(all(card, WebView::class.java).isEmpty())
        room = again(room)
        assertTrue(players(room).isEmpty())
    }

    @Test
    fun aYouTubeCardPlaysInlineMutedFirstSeeksAndGoesFullScreen() {
        val room = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(hub.stub.url)))
        val root = room.window.decorView
        all(root, EditText::class.java).first().setText("look https://youtu.be/dQw4w9WgXcQ")
        all(root, View::class.java).first { it.contentDescription == tr(R.string.chat_send_cd) }.performClick()
        val open = tr(R.string.card_open_in_format, "YouTube")
        AppFlow.waitFor("the video's card") { AppFlow.find(root, open) != null }
        val card = generateSequence(AppFlow.find(root, open)) { it.parent as? View }.first { it.id == R.id.linkCard }
        val box = card.findViewById<ViewGroup>(R.id.cardMediaTop)
        fun control(desc: Int) = all(box, View::class.java).first { it.contentDescription == tr(desc) }
        // Videos' sound is turned down to nothing on the card's volume slider before playing.
        control(R.string.voice_volume_cd).performClick()
        val slider = shadowOf(AppFlow.app).latestPopupWindow.contentView.findViewById<SeekBar>(R.id.sbVoiceVolume)
        drag(slider).onProgressChanged(slider, 0, true)
        control(R.string.video_play_cd).performClick()
        val web = all(box, WebView::class.java).single()
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals(WikWebView.YT_PAGE_ORIGIN + "/", page.baseUrl)
        assertTrue(page.data.contains("https://www.youtube.com/embed/dQw4w9WgXcQ?playsinline=1&rel=0&enablejsapi=1&autoplay=1&mute=1"))
        // The page says it plays, at 30 s of 240: the play control turns to pause, the seek bar shows, the screen stays on.
        plays()
        AppFlow.waitFor("the film running") { all(box, View::class.java).any { it.contentDescription == tr(R.string.video_pause_cd) } }
        val seek = all(card, FilmSeekBar::class.java).single()
        assertEquals(240_000, seek.max)
        assertEquals(30_000, seek.progress)
        assertTrue(room.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        drag(seek).onStartTrackingTouch(seek)
        seek.progress = 60_000
        drag(seek).onStopTrackingTouch(seek)
        assertTrue(Page.ran.last().contains("func:'seekTo',args:[60.000,true]"))
        // Full screen turns the sound on, and the page's own full screen goes over the room.
        control(R.string.video_full_screen_label).performClick()
        assertTrue(Page.ran.any { it.contains("func:'unMute'") })
        assertTrue(Page.ran.last().contains("requestFullscreen"))
        val film = View(room)
        shadowOf(web).webChromeClient.onShowCustomView(film, object : WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() {}
        })
        assertTrue(film.parent === room.findViewById<View>(android.R.id.content))
        room.onBackPressedDispatcher.onBackPressed()
        assertTrue(film.parent == null)
    }
}
