/*
 * Runs one app upload at a time. The upload works on the IO dispatcher behind an UploadDialog that
 * shows progress and offers cancel. Each failure kind becomes a toast message. When the entry was
 * made and an icon was picked, the icon is then sent separately. A final block on the main thread
 * clears the shared job, handle and dialog fields, shows one toast and calls done. The cancel
 * method reaches the running transfer only through handle, and records the reason in why.
 */
package xyz.elmetor.wik

import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uploads an app file to the hub behind a progress dialog that can cancel it,
 * then sends the picked icon for the new entry and reports the outcome.
 */
class AppsUpload(private val host: CrossroadsActivity) {
    /** Handle of the running transfer, used to cancel it. */
    private var handle: WikApps.Handle? = null

    /** Reason given to the last cancel, logged once the upload ends. */
    private var why: String = ""

    /**
     * Non-null from launch until the final main-thread block clears it, and this is what busy
     * reports.
     */
    private var job: Job? = null
    private var dialog: UploadDialog? = null

    val busy: Boolean
        get() = job != null

    fun start(
        origin: String,
        roomKey: String,
        uri: Uri,
        maxBytes: Long,
        /** Id of the entry to add a version to, or null for a new one. */
        replaceId: String?,
        name: String?,
        description: String?,
        /** The picked picture. Only sent once the entry exists. */
        icon: ByteArray?,
        category: String?,
        categorySub: String?,
        done: (WikApps.Entry?) -> Unit,
    ) {
        // A second start while one runs only toasts and leaves the running upload's state
        // untouched.
        if (busy) {
            host.toast(tr(R.string.apps_upload_busy_toast))
            return
        }
        // Each upload gets a fresh Handle, and the coroutine keeps its own local reference, so its
        // checks still see this upload's flags after the field is cleared.
        val inputBuffering = WikApps.Handle()
        handle = inputBuffering
        why = ""
        // The dialog's cancel action goes through cancel("button"), and its last callback toasts
        // when the cancel comes too late. Progress text shows sent and total bytes as size text.
        val d = UploadDialog(
            host,
            tr(if (replaceId == null) R.string.apps_uploading_title else R.string.apps_uploading_version_title),
            tr(R.string.apps_upload_starting_label),
            tr(R.string.apps_upload_checking_label),
            { sent, total ->
                tr(
                    R.string.apps_upload_progress_format, WikApps.sizeText(host, sent),
                    WikApps.sizeText(host, total),
                )
            },
            { cancel("button") },
            { host.toast(tr(R.string.apps_upload_cancel_too_late_toast)) },
        )
        dialog = d
        job = host.lifecycleScope.launch(Dispatchers.IO) {
            var word = ""
            val made = try {
                val (fileName, size) = WikApps.fileInfo(host.applicationContext, uri)
                // The account generation is taken before the call so that isStale can tell whether
                // the account changed while the file was in flight, and a stale result is turned
                // into a failure.
                val gen = AccountScope.gen(origin)
                val r = WikApps.upload(
                    host.applicationContext, origin, roomKey, uri, size,
                    fileName, maxBytes, replaceId, name, description, category, categorySub,
                    inputBuffering,
                ) { sent, total ->
                    d.progress(sent, total)
                }
                if (AccountScope.isStale(origin, gen, "apps upload")) throw AccountScope.staleError()
                r
            } catch (e: CancellationException) {
                // Cancelling the scope does not stop the transfer itself.
                inputBuffering.cancel()
                // Rethrown so the coroutine ends as cancelled, which skips the icon step and the
                // final block.
                throw e
            } catch (e: ApiError) {
                Log.i("WikApps", "upload refused room=${roomKey.take(8)}: ${e.code} ${e.error}")
                word = tr(R.string.apps_upload_refused_format, WikErrors.text(e.error))
                null
            } catch (e: IOException) {
                // A finished body means the hub may have added the entry, so the message differs.
                // If the handle was cancelled, word stays blank and no failure toast is shown.
                if (inputBuffering.bodySent) {
                    // The whole file was sent: only the answer was lost.
                    Log.w("WikApps", "upload answer lost room=${roomKey.take(8)} (the whole file was sent): $e")
                    word = tr(R.string.apps_upload_answer_lost_format, RoomRegistry.hostOf(origin))
                } else if (!inputBuffering.cancelled) {
                    Log.w("WikApps", "upload failed room=${roomKey.take(8)}: $e")
                    word = tr(R.string.apps_upload_failed_format, RoomRegistry.hostOf(origin))
                }
                // Otherwise it was cancelled: nothing to report here.
                null
            } catch (e: Exception) {
                Log.w("WikApps", "upload failed room=${roomKey.take(8)}: $e")
                word = tr(R.string.apps_upload_failed_format, RoomRegistry.hostOf(origin))
                null
            }
            // The icon is sent apart once the entry exists on the hub; its
            // failure is reported on its own.
            var iconWhy = ""
            // The icon needs the new entry's appRoomId, so it is sent only after an upload that
            // returned a non-blank id.
            if (made != null && icon != null && made.appRoomId.isNotBlank()) {
                // The status view is changed on the main thread because this code runs on IO.
                withContext(Dispatchers.Main) {
                    d.status.text = tr(R.string.apps_upload_icon_label)
                }
                try {
                    val gen = AccountScope.gen(origin)
                    WikApps.uploadIcon(host.applicationContext, origin, made.appRoomId, icon)
                    if (AccountScope.isStale(origin, gen, "apps icon")) throw AccountScope.staleError()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiError) {
                    Log.i("WikApps", "icon after upload: ${e.code} ${e.error}")
                    iconWhy = tr(R.string.apps_icon_not_saved_format, WikErrors.text(e.error))
                } catch (e: Exception) {
                    Log.w("WikApps", "icon after upload: $e")
                    iconWhy = tr(R.string.apps_icon_not_saved_format, tr(R.string.apps_not_reached_label))
                }
            }
            // The fields are cleared before done runs, so busy is already false if done starts
            // another upload.
            withContext(Dispatchers.Main) {
                job = null
                handle = null
                dialog?.dismiss("WikApps")
                dialog = null
                when {
                    // This check comes first so that a cancelled upload shows the cancel toast
                    // rather than nothing. For example, cancel(WHY_LEFT) makes tryCancel succeed,
                    // the transfer then ends with cancelled set and no entry, and this branch
                    // picks the left-screen toast.
                    made == null && inputBuffering.cancelled -> {
                        Log.i("WikApps", "upload cancelled room=${roomKey.take(8)} why=$why -- nothing was added")
                        host.toast(
                            tr(
                                if (why == WHY_LEFT) R.string.apps_upload_cancelled_left_toast
                                else R.string.apps_upload_cancelled_toast,
                            ),
                        )
                        done(null)
                    }
                    made == null -> {
                        if (word.isNotBlank()) host.toast(word)
                        done(null)
                    }
                    else -> {
                        // An icon failure is shown instead of the plain success.
                        host.toast(iconWhy.ifBlank { tr(R.string.apps_uploaded_toast_format, made.title) })
                        done(made)
                    }
                }
            }
        }
    }

    /**
     * Tries to cancel the running upload. False when there is none, or when the
     * whole file was already sent and only its answer is awaited.
     */
    fun cancel(reason: String): Boolean {
        // A null handle means no upload is running.
        val h = handle ?: return false
        why = reason
        // why is set before trying and cleared again on refusal, so the final log names only a
        // reason whose cancel was accepted.
        return if (h.tryCancel()) {
            Log.i("WikApps", "upload cancel why=$reason")
            true
        } else {
            why = ""
            Log.i("WikApps", "upload NOT cancelled why=$reason: the whole file is with the hub, its answer is awaited")
            false
        }
    }

    /**
     * WHY_LEFT is compared in the final block to choose the left-screen cancel toast.
     */
    companion object {
        /** Cancel reason used when the user left the screen. */
        const val WHY_LEFT = "left_screen"
    }
}
