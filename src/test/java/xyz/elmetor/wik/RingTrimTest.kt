/*
 * Checks that a founder can trim a picked sound and have it become a room's anthem. A content
 * provider serves a six-second WAV, and an AAC encoder is added to Robolectric's codec list that
 * copies its input to its output. The retriever is told the source's length and that it has audio.
 * The test then picks the sound for the room, confirms the trim dialog and moves the clock until
 * the saved toast shows. It ends by checking that the stub holds an MP4 file and not the WAV.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Trimming a picked sound before it becomes a room's anthem. */
@RunWith(RobolectricTestRunner::class)
class RingTrimTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /** Serves one picked sound, six seconds of 8 kHz mono WAV, as a file manager would. */
    class Sound : ContentProvider() {
        companion object {
            /**
             * A 44-byte RIFF header followed by silent PCM data.
             */
            fun wav(): ByteArray {
                // 6 s × 8000 samples/s × 2 bytes = 96,000 bytes of data.
                val pcm = 6 * 8000 * 2
                // Little-endian, as WAV requires. The RIFF size is 36 + data; the format chunk
                // gives PCM, 1 channel, 8000 Hz, 16,000 bytes/s, block 2, 16 bits; the data
                // chunk's size follows.
                return ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
                    .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                    .put("data".toByteArray()).putInt(pcm).array()
            }
        }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "audio/wav"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        /**
         * Each open writes the WAV to a new temp file and opens it read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("sound", ".wav").apply { writeBytes(wav()) }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** An AAC encoder for Robolectric's codec list that hands its input on as output. */
    private fun aacEncoder() {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC })).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true).setCapabilities(caps).build())
        // Input and output buffers of 65,536 bytes.
        ShadowMediaCodec.addEncoder("test.aac.encoder", ShadowMediaCodec.CodecConfig(65536, 65536, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(i: ByteBuffer, o: ByteBuffer) { o.put(i) }
            // Its output names the stream as AAC-LC, 8 kHz mono, as a real encoder's does.
            override fun onConfigured(f: MediaFormat, s: android.view.Surface?, c: android.media.MediaCrypto?, flags: Int) =
                f.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x15, 0x88.toByte())))
        }))
    }

    @Test
    fun aFounderTrimsAPickedSoundAndItBecomesTheRoomsAnthem() {
        // Registered before the sound is picked, so the export finds an AAC encoder.
        aacEncoder()
        // Registered at the authority used by the picked URI below.
        Robolectric.setupContentProvider(Sound::class.java, "xyz.elmetor.wik.test.sound")
        val picked = Uri.parse("content://xyz.elmetor.wik.test.sound/bells.wav")
        // The retriever's metadata is keyed by this data source, the same URI the app is handed.
        val source = DataSource.toDataSource(AppFlow.app, picked)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000")
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val root = home.window.decorView
        AppFlow.createRoom(home, "Harbour")
        AppFlow.waitFor("the room in the rooms list") { AppFlow.find(root, "Harbour") != null }
        AppFlow.press(root, "Harbour")
        AppFlow.waitFor("the founder's anthem actions") { AppFlow.find(root, tr(R.string.ringtone_add_own_label)) != null }
        AppFlow.tap(root, tr(R.string.ringtone_add_own_label))
        // The picker request the app started; it is answered next with the sound's URI.
        val asked = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        AppFlow.waitFor("the trim dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The export's player runs on the clock, which stands still unless moved; Robolectric's retriever
        // reads no file, so the length of the exported cut is told to it.
        val temp = File(home.cacheDir, "media_tmp")
        val r = synchronized(stub.lock) { stub.rooms.values.first { it.name == "Harbour" } }
        // Each poll moves the clock 50 ms, so the export's player advances. It also gives every
        // file now in media_tmp a length of 6000 ms, and it stops when the saved toast shows.
        AppFlow.waitFor("the cut anthem on the server") {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            temp.listFiles().orEmpty().forEach { ShadowMediaMetadataRetriever.addMetadata(it.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000") }
            ShadowToast.getTextOfLatestToast() == tr(R.string.roomsettings_anthem_saved_toast)
        }
        // What the server holds is the exported .m4a, not the picked WAV.
        val bytes = synchronized(stub.lock) { stub.media.anthems[r.id]!!.bytes }
        // Bytes 4 to 7 are "ftyp", the first box type of an MP4 file; a WAV begins with "RIFF".
        assertEquals("ftyp", String(bytes, 4, 4))
    }
}
