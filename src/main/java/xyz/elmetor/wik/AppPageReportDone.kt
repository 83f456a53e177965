/*
 * Sends an app report through WikApps.report and turns the outcome into one message: reported,
 * refused by the server, or not reached. The message is shown on the main thread, followed by a
 * reload.
 */
package xyz.elmetor.wik

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Sends a report off the UI thread, then shows the outcome and reloads
 *  the page on the main thread, unless the host is already gone. */
internal suspend fun AppPage.reportDone(o: String, room: String, text: String) {
    val s = try {
        val (flag, reports) = WikApps.report(host.applicationContext, o, room, text)
        Log.i("WikApps", "report app=${room.take(8)} flag=${flag ?: "-"} reports=$reports")
        tr(R.string.apps_reported_toast)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiError) {
        Log.i("WikApps", "report: ${e.code} ${e.error}")
        // For example, an ApiError fills common_not_done_format with the WikErrors.text of its
        // error field.
        tr(R.string.common_not_done_format, WikErrors.text(e.error))
    } catch (e: Exception) {
        Log.w("WikApps", "report: $e")
        tr(R.string.apps_not_reached_label)
    }
    withContext(Dispatchers.Main) {
        if (host.isFinishing || host.isDestroyed) return@withContext
        host.toast(s)
        reload()
    }
}
