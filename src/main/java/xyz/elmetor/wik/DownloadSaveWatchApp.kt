/*
 * Polls one DownloadManager row of the app's own every 500 ms and mirrors it into a
 * DownloadProgress until it ends or the deadline passes. The loop keeps running while an install
 * is attached even if the progress is no longer wanted, so an update download is still followed to
 * its end. With an install, the end is taken through p.claim() so that only one of this watch and
 * a cancel acts on it. A finished update then goes to DownloadSave.handOver and a failed one to
 * DownloadSave.failUpdate.
 */
package xyz.elmetor.wik

import android.app.DownloadManager
import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Watch one of Wik's own DownloadManager downloads, polling its row every
 * 500 ms until it ends, the watch is no longer wanted, or the deadline
 * passes. A finished app update is handed over for install.
 */
internal suspend fun watchAppDownload(
    p: DownloadProgress, install: DownloadSave.Install?, deadline: Long, dm: DownloadManager, id: Long, app: Context, label: String,
) {
    while ((p.wanted || install != null) && System.currentTimeMillis() < deadline) {
        // An unreadable row is retried after the usual pause rather than ending the watch;
        // cancellation is rethrown first because it is also an Exception.
        val st = try { DownloadSave.state(dm, id) } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("WikDownload", "app download id=$id unreadable: $e")
            delay(500); continue
        }
        // A missing row or a total of 0 or less gives 0; e.g. st.total -1 becomes 0L.
        val total = if (st != null && st.total > 0) st.total else 0L
        when {
            st == null -> {
                Log.i("WikDownload", "app download id=$id is gone (removed outside Wik) -- NOT a success")
                p.finish(tr(R.string.download_removed_label), false)
                break                  // removed outside Wik: not reported as saved
            }
            st.status == DownloadManager.STATUS_SUCCESSFUL -> {
                Log.i("WikDownload", "app download id=$id successful: ${st.got} B")
                if (install != null) {
                    // Hand over only if this watch claims the end; a cancel
                    // may have taken it already.
                    if (p.claim()) DownloadSave.handOver(app, dm, id, label, install, p) else
                        Log.i("WikDownload", "app download id=$id: the end was taken by a cancel -- no install")
                } else p.finish(tr(R.string.download_saved_format, label), true)
                break
            }
            st.status == DownloadManager.STATUS_FAILED -> {
                Log.i("WikDownload", "app download id=$id failed: reason=${st.reason}")
                // With no install, or when the claim fails, the failure is reported through finish
                // instead.
                if (install != null && p.claim())
                    DownloadSave.failUpdate(app, p, tr(R.string.apps_update_failed_format, label))
                else p.finish(tr(R.string.download_failed_format, label), false)
                break
            }
            st.status == DownloadManager.STATUS_PAUSED -> {
                p.at(st.got, total, paint = false)
                p.note(tr(R.string.download_waiting_label))
            }
            else -> p.at(st.got, total)
        }
        delay(500)
    }
    // Acts only once the deadline has passed, and p.claim() keeps it off a download whose end
    // another path already took. A loop left earlier because the progress was no longer wanted
    // does nothing here.
    if (System.currentTimeMillis() >= deadline && p.claim()) {
        Log.w("WikDownload", "app download id=$id: not finished after 3600000 ms -- no longer watched")
        if (install != null) DownloadSave.failUpdate(app, p, tr(R.string.apps_update_failed_format, label))
        else p.close(true)
    }
    Log.i("WikDownload", "app download id=$id no longer watched")
}
