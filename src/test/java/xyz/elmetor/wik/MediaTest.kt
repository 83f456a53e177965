/*
 * Drives media in a room through the real screens under Robolectric, against the stub hub held by
 * the rule. A test signs in and opens the server's room, or uses filePost to put another member's
 * file post into the stub and publish it. It then finds views by their content description, clicks
 * them and polls with AppFlow.waitFor until the screen or the stub shows the expected result.
 * Tests that play sound call players() first, so every player reports a 3 s length. Each read or
 * write of the stub's state is done under stub.lock.
 */
package xyz.elmetor.wik

import android.Manifest
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

/** Media in a room: films full screen, voice notes, the anthem. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val hub = HubStub()
    /**
     * Read through the rule on every access, so it always gives the stub the rule holds at that
     * moment.
     */
    private val stub get() = hub.stub

    /** Every sound and film the platform player is given lasts 3 s (Robolectric's player plays no bytes). */
    private fun players() = ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3000, 0) }

    /**
     * Each call runs the whole flow again: signing in at the stub's URL, the home screen, then the
     * server's room. It returns that room's activity.
     */
    private fun room(): MainActivity = AppFlow.openServerRoom(AppFlow.home(AppFlow.signIn(stub.url)))

    /**
     * Walks the tree depth first with the view itself ahead of its children, in child order. For a
     * layout holding two TextViews, asking for TextView gives those two in order. Hidden views are
     * included; each call walks the whole tree again.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList()

    /**
     * Takes the first view, in the order all gives, whose description matches exactly and which is
     * shown, so views under a hidden ancestor are skipped. It returns null when none matches,
     * which lets waitFor poll it.
     */
    private fun byDesc(root: View, desc: String): View? = all(root, View::class.java).firstOrNull { it.contentDescription == desc && it.isShown }

    /** Another member posts [name] ([mime], [bytes]) in the server's room. */
    private fun filePost(name: String, mime: String, bytes: ByteArray): String = synchronized(stub.lock) {
        // The whole post is built, its bytes stored and it is published while stub.lock is held,
        // so no other holder of the lock sees it half done.
        val r = stub.defaultRoom()
        val post = stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis())
        val id = post.getString("id")
        // Stored under the post's own id, which is also the key in the download url set on the
        // next line, so a fetch of that url finds these bytes and this MIME type.
        stub.files[id] = mime to bytes
        val item = JSONObject().put("id", id).put("filename", name).put("size", bytes.size).put("url", "/files/download/$id").put("mime_type", mime)
        // The file's fields are copied onto the post itself as well as kept in its single item.
        for (k in listOf("filename", "size", "url", "mime_type")) post.put(k, item.get(k))
        post.put("caption", "").put("items", JSONArray().put(item))
        // Published only once the post and its bytes are in place.
        stub.publish(r, "FILE_READY", post)
        // The post id is returned; the film test uses it to name the cached file.
        id
    }

    @Test
    fun aFilmOpensFullScreenKeepsTheScreenOnAndIsCachedByRanges() {
        players()
        // The pattern makes a misplaced range fail the byte comparison. 300,000 bytes is more than
        // one 256 KiB range (262,144), so at least two ranges are fetched: 262,144 then 37,856.
        val film = ByteArray(300_000) { (it * 7).toByte() }
        val room = room()
        val id = filePost("dock.mp4", "video/mp4", film)
        AppFlow.waitFor("the film's poster in the chat") { byDesc(room.window.decorView, "dock.mp4") != null }
        byDesc(room.window.decorView, "dock.mp4")!!.performClick()
        // The safe cast treats "no dialog yet" as not showing, so polling can start before the
        // player exists.
        AppFlow.waitFor("the player") { (ShadowDialog.getLatestDialog() as? Dialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(AppFlow.find(dialog.window!!.decorView, "dock.mp4") != null)
        // Checks the keep-screen-on bit within the dialog window's flags.
        assertTrue(dialog.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Once prepared, the rest of the film is fetched in 256 KiB ranges into the phone's store.
        val kept = File(File(room.cacheDir, "wik_videos"), "$id@0.data")
        // Passes only when the kept file holds every byte in order, so a partly fetched file keeps
        // the wait going.
        AppFlow.waitFor("the film on the phone") { kept.isFile && kept.readBytes().contentEquals(film) }
        byDesc(dialog.window!!.decorView, tr(R.string.chat_close_label))!!.performClick()
        AppFlow.waitFor("the player closed") { !dialog.isShowing }
    }

    /** A film the server no longer holds reads as the film's end, not as a crash of the player's thread. */
    @Test
    fun aFilmTheServerRefusesReadsAsItsEnd() {
        // The stub holds no file under "gone", so the server refuses this download.
        val film = VideoSources.open("${stub.url}/files/download/gone", null, 300_000)!!
        // A read of 16 bytes at offset 0 gives -1, the same value as the end of the stream, and
        // does not throw.
        assertEquals(-1, film.readAt(0, ByteArray(16), 0, 16))
    }

    @Test
    fun aVoiceNoteIsRecordedSentAndPlayedAndPlaybackStopsForTheNextRecording() {
        // The 3 s length set here is the "0:03" awaited once the note plays.
        players()
        // Granted before the record button is tapped.
        shadowOf(AppFlow.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val room = room()
        val root = room.window.decorView
        byDesc(root, tr(R.string.voice_record_cd))!!.performClick()
        // Robolectric's recorder writes nothing: the take's bytes are put where it records.
        val name = ShadowLog.getLogsForTag(VoiceRecorder.TAG).map { it.msg }.last { it.startsWith("recording into ") }.removePrefix("recording into ")
        File(VoiceRecorder.dirIn(room), name).writeBytes(ByteArray(2000) { 1 })
        // The clock moves 2 s between start and stop, so the take has a length.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2))
        byDesc(root, tr(R.string.voice_stop_recording_cd))!!.performClick()
        AppFlow.waitFor("the take ready") { byDesc(root, tr(R.string.voice_send_recording_cd)) != null }
        byDesc(root, tr(R.string.voice_send_recording_cd))!!.performClick()
        // Waits until the stub holds a post whose MIME type starts with "audio/".
        AppFlow.waitFor("the note on the server") { synchronized(stub.lock) { stub.defaultRoom().posts.any { it.optString("mime_type").startsWith("audio/") } } }
        val id = synchronized(stub.lock) { stub.defaultRoom().posts.first { it.optString("mime_type").startsWith("audio/") }.getString("id") }
        // The adapter must know the note under the id the server gave it before the row is looked
        // for.
        AppFlow.waitFor("the note under the server's id") { room.mAdapter.findPositionById(id) >= 0 }
        // The note's play button is taken to be a shown ImageButton whose parent has a TextView at
        // index 2, the time label. Index 3 of the same parent is the volume glyph tapped below.
        val play = { all(root, View::class.java).firstOrNull { it is android.widget.ImageButton && it.isShown && (it.parent as? ViewGroup)?.getChildAt(2) is TextView } }
        AppFlow.waitFor("the note in the chat") { play() != null }
        play()!!.performClick()
        val time = { ((play()!!.parent as ViewGroup).getChildAt(2) as TextView).text.toString() }
        // Passes once the label ends in "0:03", the 3 s that players() gives every player.
        AppFlow.waitFor("the note playing") { time().endsWith("0:03") }
        // Its volume glyph opens the playback volume popup.
        (play()!!.parent as ViewGroup).getChildAt(3).performClick()
        assertTrue(shadowOf(AppFlow.app).latestPopupWindow?.isShowing == true)
        // Starting a new recording while the note plays.
        byDesc(root, tr(R.string.voice_record_cd))!!.performClick()
        // The time label falls back to the unknown-length text, which shows playback was stopped.
        assertEquals(tr(R.string.voice_unknown_length_label), time())
        // The stop button is shown, which means the new recording did start.
        assertTrue(byDesc(root, tr(R.string.voice_stop_recording_cd)) != null)
    }

    @Test
    fun aRoomsAnthemPlaysOnEnteringAndItsFounderRemovesIt() {
        players()
        // The test stays on the home screen, where the room row lives.
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val root = home.window.decorView
        AppFlow.createRoom(home, "Harbour")
        AppFlow.waitFor("the room in the rooms list") { AppFlow.find(root, "Harbour") != null }
        // The founder's anthem, sent from another phone.
        val r = synchronized(stub.lock) { stub.rooms.values.first { it.name == "Harbour" }.also { stub.media.anthems[it.id] = wikstub.WikStubMedia.Anthem(1, ByteArray(4000) { 2 }) } }
        AppFlow.tap(root, "Harbour")
        var next: android.content.Intent? = null
        // nextStartedActivity hands each started intent over only once, so the match is kept in
        // next. generateSequence stops at the first null, and the search stops at the first
        // MainActivity intent.
        AppFlow.waitFor("the room screen") { generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }?.also { next = it } != null }
        AppFlow.launch(next!!)
        // Passes once the anthem for the visit is playing.
        AppFlow.waitFor("the anthem playing") { WikAnthem.isVisitPlaying() }
        // Pressing the room's row opens its settings, where the founder can remove the anthem.
        AppFlow.press(root, "Harbour")
        AppFlow.waitFor("the founder's settings") { AppFlow.find(root, tr(R.string.roomsettings_anthem_section_label)) != null && AppFlow.find(root, tr(R.string.common_remove_label)) != null }
        AppFlow.tap(root, tr(R.string.common_remove_label))
        // Done once the stub no longer holds an anthem for this room.
        AppFlow.waitFor("the anthem gone from the server") { synchronized(stub.lock) { r.id !in stub.media.anthems } }
    }

    @Test
    fun aPictureOpensInTheViewerWithItsBar() {
        // A 40×30 ARGB_8888 bitmap, compressed to PNG at quality 100, gives real image bytes to
        // post.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val room = room()
        filePost("quay.png", "image/png", png)
        // Waits for the image to be drawn in the chat, not only for its row to appear.
        AppFlow.waitFor("the picture in the chat") { (byDesc(room.window.decorView, "quay.png") as? ImageView)?.drawable != null }
        byDesc(room.window.decorView, "quay.png")!!.performClick()
        AppFlow.waitFor("the viewer") { (ShadowDialog.getLatestDialog() as? Dialog)?.isShowing == true }
        val viewer = ShadowDialog.getLatestDialog()
        // single() fails on zero or on more than one ZoomImageView, so the viewer must show
        // exactly one picture.
        AppFlow.waitFor("the picture in the viewer") { all(viewer.window!!.decorView, ZoomImageView::class.java).single().drawable != null }
        // The viewer's bar offers a save button.
        assertTrue(byDesc(viewer.window!!.decorView, tr(R.string.common_save_label)) != null)
        byDesc(viewer.window!!.decorView, tr(R.string.chat_close_label))!!.performClick()
        AppFlow.waitFor("the viewer closed") { !viewer.isShowing }
    }
}
