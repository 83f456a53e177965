/*
 * Cancels one of the app's own DownloadManager downloads, and its current row decides what the
 * user is told. The row is read before anything is removed, so a download that already succeeded
 * or failed is reported that way through DownloadProgress.finish. Only a download still in
 * progress is removed, closed and announced by a toast.
 */
package xyz.elmetor.wik

import android.app.DownloadManager
import android.content.Context
import android.util.Log

/**
 * The cancel path for our own downloads: reads the state first and only
 * removes a download that has not finished or failed yet.
 */
internal fun cancelAppDownload(
    dm: DownloadManager, id: Long, p: DownloadProgress, label: String, app: Context,
) {
    val st = try {
        DownloadSave.state(dm, id)
    } catch (e: Exception) {
        Log.w("WikDownload", "cancel: id=$id unreadable ($e) -- removed anyway")
        // Status -1 matches neither the successful nor the failed branch, so an unreadable row
        // ends in the removal branch.
        DownloadSave.DmState(-1, 0, 0, 0)
    }
    when {
        // The row is already gone.
        st == null -> p.finish(tr(R.string.download_removed_label), false)
        // It finished before the cancel: reported as downloaded.
        st.status == DownloadManager.STATUS_SUCCESSFUL -> {
            Log.i("WikDownload", "cancel: app download id=$id had already finished -- kept")
            p.finish(tr(R.string.download_already_finished_format, label), true)
        }
        // Failed is failed, not cancelled: say what happened.
        st.status == DownloadManager.STATUS_FAILED ->
            p.finish(tr(R.string.download_failed_format, label), false)
        else -> {
            // A throw from remove is logged and counted as 0 removed, and the progress is still
            // closed.
            val removed = try { dm.remove(id) } catch (e: Exception) {
                Log.w("WikDownload", "cancel: remove id=$id: $e"); 0
            }
            Log.i("WikDownload", "cancel: app download id=$id removed=$removed")
            // Close without the notice; the toast tells the user instead.
            p.close(true)
            DownloadSave.toast(app, tr(R.string.download_cancelled_toast))
        }
    }
}
