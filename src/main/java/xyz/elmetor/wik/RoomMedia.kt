/*
 * The room screen's media: voice messages played in the posts (VoicePlayer), a voice note recorded
 * from the composer's microphone and sent as a file post (VoiceRecorder), a film post opened full
 * screen with its save button (VideoScreen), and the room's anthem played once on entering
 * (WikAnthem). The screen keeps one of these; its views are the microphone and the recording bar.
 */
package xyz.elmetor.wik

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.util.UUID

/**
 * The media of the room screen [activity], whose posts [adapter] draws, on the server [origin] and
 * room [roomId]; [send] posts a recorded note as a file.
 */
internal class RoomMedia(
    private val activity: MainActivity,
    adapter: MessageAdapter,
    private val origin: () -> String,
    private val roomId: () -> String,
    private val send: (Uri) -> Unit,
) {
    private val say: (String) -> Unit = { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
    private val voice = VoicePlayer(activity, { rel -> origin() + rel }, say)
    private val recorder = VoiceRecorder(activity)
    private val main = Handler(Looper.getMainLooper())

    /** This visit of the room, so its anthem plays once. */
    private val visit = UUID.randomUUID().toString()

    /** The composer's microphone: starts a note, then stops it. */
    val mic: ImageButton = ImageButton(activity).apply {
        setBackgroundColor(0)
        setImageResource(R.drawable.ic_mic_24)
        contentDescription = tr(R.string.voice_record_cd)
        setOnClickListener { if (recorder.isRecording) stopNote() else startNote() }
    }

    private val noteText = TextView(activity)
    private val noteSend = ImageButton(activity).apply {
        setBackgroundColor(0)
        setImageResource(android.R.drawable.ic_menu_send)
        contentDescription = tr(R.string.voice_send_recording_cd)
        setOnClickListener { sendNote() }
    }
    private val noteCancel = ImageButton(activity).apply {
        setBackgroundColor(0)
        setImageResource(R.drawable.ic_close_24)
        contentDescription = tr(R.string.voice_cancel_recording_cd)
        setOnClickListener { recorder.cancel(); endNote() }
    }

    /** The bar above the composer while a note is recorded or waits to be sent. */
    val noteBar: LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        addView(noteText, LinearLayout.LayoutParams(0, -2, 1f))
        addView(noteCancel)
        addView(noteSend)
    }

    /** Repaints the recording's clock while it runs. */
    private val clock = object : Runnable {
        override fun run() {
            if (!recorder.isRecording) return
            noteText.text = tr(R.string.voice_recording_format, VoiceClock.of(recorder.elapsedMs().toInt()))
            main.postDelayed(this, 500L)
        }
    }

    private val askMic = activity.registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) startNote() else say(tr(R.string.voice_microphone_needed_toast)) }

    init {
        adapter.setVoiceBinder { _, id, play, dot, time, seek -> voice.bind(id, "/files/download/$id", play, dot, time, seek) }
        adapter.setOnVideoTap { file, _ -> openFilm(file) }
    }

    /** The room was entered: its anthem plays, once for this visit. */
    fun enter() = WikAnthem.enter(activity, visit, origin(), origin(), roomId())

    /** The screen goes: playback, a recording and the anthem stop. */
    fun release() {
        voice.release()
        recorder.cancel()
        ScreenAwake.let(activity.window, "voice_note", "left")
        WikAnthem.leave("left the room")
    }

    /** Starts a note: the microphone is asked for first, and a voice message playing stops. */
    private fun startNote() {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            WikDisclose.microphone(activity, { askMic.launch(Manifest.permission.RECORD_AUDIO) }, {})
            return
        }
        if (noteBar.visibility == View.VISIBLE && !recorder.isRecording) {
            say(tr(R.string.voice_a_file_is_waiting_toast)); return
        }
        voice.pauseForRecording()
        val why = recorder.start({ held() }) { ms ->
            say(tr(R.string.voice_call_took_microphone_format, VoiceClock.of(ms.toInt()))); held()
        }
        when (why) {
            VoiceRecorder.Reason.OK -> {}
            VoiceRecorder.Reason.IN_CALL -> { say(tr(R.string.voice_refused_in_call_toast)); return }
            else -> { say(tr(R.string.voice_could_not_record_toast)); return }
        }
        ScreenAwake.hold(activity.window, "voice_note", "recording")
        mic.setImageResource(R.drawable.ic_stop_24)
        mic.contentDescription = tr(R.string.voice_stop_recording_cd)
        noteBar.visibility = View.VISIBLE
        noteSend.visibility = View.GONE
        main.post(clock)
    }

    /** Stops the note; a good take waits on the bar to be sent. */
    private fun stopNote() {
        when (recorder.stop()) {
            VoiceRecorder.Reason.OK -> held()
            VoiceRecorder.Reason.TOO_SHORT -> { say(tr(R.string.voice_too_short_toast)); endNote() }
            else -> { say(tr(R.string.voice_recording_failed_toast)); endNote() }
        }
    }

    /** The take is held: the bar offers to send it. */
    private fun held() {
        ScreenAwake.let(activity.window, "voice_note", "stopped")
        mic.setImageResource(R.drawable.ic_mic_24)
        mic.contentDescription = tr(R.string.voice_record_cd)
        noteText.text = tr(R.string.voice_ready_format, VoiceClock.of(recorder.elapsedMs().toInt()))
        noteSend.visibility = View.VISIBLE
    }

    /** Sends the held take as a file post of the room. */
    private fun sendNote() {
        val f = recorder.take() ?: return endNote()
        endNote()
        send(FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", f))
    }

    private fun endNote() {
        ScreenAwake.let(activity.window, "voice_note", "ended")
        mic.setImageResource(R.drawable.ic_mic_24)
        mic.contentDescription = tr(R.string.voice_record_cd)
        noteBar.visibility = View.GONE
    }

    /** Opens the first film of [post] full screen; its save button keeps it in Downloads. */
    private fun openFilm(post: MessageAdapter.ChatItem.File) {
        val f = post.files.firstOrNull { it.mimeType.orEmpty().startsWith("video/") } ?: return
        val url = if (f.url.startsWith("http")) f.url else origin() + f.url
        VideoScreen(activity, url, null, f.size, f.filename, null, 0, {
            DownloadSave.save(activity, activity.mHttpClient,
                listOf(DownloadSave.Item(url, f.filename, f.mimeType.orEmpty())), announce = true, size = f.size)
        }, say).show()
    }
}
