/*
 * Reports a download's progress and shows it in an UploadDialog on the current AppCompatActivity
 * once ShowRule calls show. The dialog flags are volatile because the main thread writes them from
 * dialog and lifecycle callbacks while the feeding caller reads them. The one-shot claim makes
 * finish and close mutually exclusive. A caller that already won claim passes claimed=true. A
 * lifecycle observer ties the dialog to its activity's destruction and is dropped whenever the
 * dialog goes away.
 */
package xyz.elmetor.wik

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The progress dialog for a download, built from ShowRule and UploadDialog.
 *
 * The dialog appears only when ShowRule asks for it and a screen is there to
 * show it on. Sending the dialog away or losing its screen does not stop the
 * download; only Cancel does.
 */
class DownloadProgress(
  private val title: String,
  private val onCancel: () -> Unit,
  total: Long = 0L,
  /** Custom wording for the dialog; null for the default download wording. */
  private val words: Words? = null,
) {
  /** The dialog's wording. */
  class Words(
    val start: String,
    val done: String,
    val progressRes: Int,
    val countRes: Int,
    val awakeWhy: String,
  )

  /**
   * note, finish and close post their dialog work here, so it runs on the main thread whatever the
   * caller's thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private val once = AtomicBoolean(false)

  @Volatile private var ui: UploadDialog? = null

  @Volatile private var total: Long = total

  /**
   * sent and total are kept so a dialog that appears late can start from the latest figures.
   */
  @Volatile private var sent: Long = 0L
  @Volatile private var gone = false
  @Volatile private var ended = false
  @Volatile var dismissed = false
    private set
  private var host: AppCompatActivity? = null
  private var watch: LifecycleEventObserver? = null

  /**
   * ShowRule gets the tag, the starting total, a check that is true while a dialog exists or after
   * it was sent away, and show as its callback with a reason.
   */
  private val rule =
    ShowRule(TAG, total, { ui != null || dismissed }) { why -> show(why) }

  /** False once ended, dismissed, or after the host's screen died: nothing to feed. */
  val wanted: Boolean
    get() = !ended && !dismissed && !gone

  /** Report the bytes so far and the total; [paint] also updates the dialog. */
  fun at(s: Long, t: Long, paint: Boolean = true) {
    sent = s
    total = t
    rule.at(s, t)
    if (paint) ui?.progress(s, t)
  }

  /** A line beneath the progress. */
  fun note(text: String) {
    main.post { ui?.note(text) }
  }

  /** The single end-of-run claim, shared across threads. */
  fun claim(): Boolean = once.compareAndSet(false, true)

  fun finish(text: String, ok: Boolean, claimed: Boolean = false, title: String? = null) {
    // Only the first of finish and close to claim does anything; later calls return silently.
    if (!claimed && !claim()) return
    // ended is set before posting, so wanted and show see it at once rather than after the main
    // thread runs.
    ended = true
    rule.end()
    main.post {
      // ui is read once inside the post because the dismiss callback or the lifecycle observer may
      // null it first.
      val dialog = ui
      if (dialog != null) {
        dialog.finish(text, ok, title)
        Log.i(TAG, "final line on the dialog: ok=$ok")
      }
    }
  }

  /** Close the dialog without a final line. */
  fun close(claimed: Boolean = false) {
    // This follows the same claim rule as finish, so a closed dialog never gets a final line
    // afterwards.
    if (!claimed && !claim()) return
    ended = true
    rule.end()
    main.post {
      ui?.dismiss(TAG)
      ui = null
      unwatch()
    }
  }

  /** Drop the activity observer -- a dead dialog must not pin its activity. */
  private fun unwatch() {
    watch?.let { host?.lifecycle?.removeObserver(it) }
    watch = null
    host = null
  }

  private fun show(why: String) {
    // These guards stop a second dialog and stop any dialog after the run ended, was sent away or
    // lost its screen.
    if (ended || dismissed || gone || ui != null) return
    // A host that is not an AppCompatActivity counts as no screen.
    val host = VideoCompress.host() as? AppCompatActivity
    if (host == null) {
      // Marking gone turns wanted false for good, and show never retries.
      gone = true
      Log.i(TAG, "no screen to show the download on ($why) -- its outcome comes anyway")
      return
    }
    val w = words
    val dialog =
      UploadDialog(
        host,
        title,
        w?.start ?: tr(R.string.download_starting_label),
        w?.done ?: tr(R.string.download_finishing_label),
        { sentNow: Long, totalNow: Long ->
          tr(
            w?.progressRes ?: R.string.download_progress_format,
            WikApps.sizeText(host, sentNow),
            WikApps.sizeText(host, totalNow),
          )
        },
        {
          onCancel()
          true
        },
        {},
        { received: Long ->
          tr(w?.countRes ?: R.string.download_received_format, WikApps.sizeText(host, received))
        },
        // The dialog was sent away: the download goes on, unwatched, so the
        // observer must not stay pinned to the activity.
        {
          dismissed = true
          ui = null
          unwatch()
          Log.i(TAG, "dialog sent away -- the download goes on, unwatched")
        },
        AWAKE_OWNER,
        w?.awakeWhy ?: "downloading",
      )
    // ui is set before the observer is added so ON_DESTROY can dismiss this dialog.
    ui = dialog
    // When the screen goes away the dialog goes with it; the download goes on.
    host.lifecycle.addObserver(
      LifecycleEventObserver { _, event ->
          if (event == Lifecycle.Event.ON_DESTROY) {
            Log.i(TAG, "the download's screen is gone -- the dialog with it; the download goes on")
            gone = true
            ui?.dismiss(TAG)
            ui = null
            // The references are dropped so the destroyed activity is not held.
            watch = null
            this.host = null
          }
        }
        .also {
          this.host = host
          watch = it
        },
    )
    Log.i(TAG, "dialog shown: $why")
    // The first paint uses the last reported figures instead of waiting for the next at.
    dialog.progress(sent, total)
  }

  companion object {
    const val TAG = "WikDownload"
    /** The owner name the dialog holds the device awake under. */
    const val AWAKE_OWNER = "download"
  }
}
