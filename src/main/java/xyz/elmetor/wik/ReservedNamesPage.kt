/*
 * Shows a server's reserved names in a chooser dialog and lets the user add or release one. open
 * stores the origin and starts a read, which fetches the listing on the IO dispatcher and hands
 * it, on the main thread, to showList. showList builds the rows and sends a tap to add or release.
 * Both of those go through write, which runs the server call off the main thread, toasts any
 * failure, refreshes the host's servers and reads again, so every change ends with a fresh list.
 * mBusy is cleared on the main thread and keeps writes to one at a time.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * A server's reserved names: the list with the taken ones marked, and the
 * page through which names are added and released.
 *
 * A dialog list: one tap on a name asks to release it, "Add a name…"
 * prompts for one. The list is re-fetched after every write.
 */
class ReservedNamesPage(private val host: CrossroadsActivity) {

    /** The server the page was opened for. */
    private var mOrigin = ""

    /**
     * The origin is set before the read starts, because read and every later write use it to reach
     * the server.
     */
    fun open(origin: String) {
        mOrigin = origin
        read { listing -> showList(listing) }
    }

    /**
     * The list: one row per name, taken ones marked and notes shown, with
     * "Add a name…" on top. Picking a name asks to release it.
     */
    private fun showList(listing: ReservedApi.Listing) {
        // Each row is the slug, then the mark, then the note: a taken name "wiki" with note
        // "staff" becomes "wiki  ●  ·  staff".
        val rows = listing.names.map { name ->
            val taken = if (name.slug in listing.taken) TAKEN_MARK else ""
            val note = if (name.note.isBlank()) "" else "  ·  ${name.note}"
            "${name.slug}${taken}$note"
        }
        // The add entry is always index 0, so a name sits one below its row index; on an empty
        // list the placeholder takes index 1.
        val items = listOf(tr(R.string.reserved_names_add_label)) +
            rows.ifEmpty { listOf(tr(R.string.reserved_names_empty_label)) }
        Log.i(TAG, "list ${RoomRegistry.hostOf(mOrigin)}: names=${listing.names.size} " +
            "taken=${listing.taken.size}")
        WikDialogs.choose(
            host,
            tr(R.string.reserved_names_title),
            items,
        ) { picked ->
            when {
                picked == 0 -> add()
                listing.names.isEmpty() -> showList(listing)  // empty placeholder tapped: show again
                else -> release(listing.names[picked - 1])
            }
        }
    }

    /** Prompts for a name to reserve. */
    private fun add() {
        WikDialogs.askText(
            host,
            tr(R.string.reserved_names_add_label),
            tr(R.string.reserved_names_add_hint),
            "",
            SLUG_MAX,
            tr(R.string.reserved_names_add_label),
            1,
        ) { raw ->
            // Trimmed and lowercased before it is sent.
            val slug = raw.trim().lowercase(Locale.ROOT)
            // Input of only spaces trims to blank and sends nothing; a name added here always gets
            // an empty note.
            if (slug.isNotBlank()) {
                write("add $slug") { ReservedApi.add(host, mOrigin, slug, "") }
            }
        }
    }

    /** Asks before releasing one name. */
    private fun release(name: ReservedApi.Name) {
        val dialog = AlertDialog.Builder(host)
            .setTitle(name.slug)
            .setPositiveButton(tr(R.string.reserved_names_remove_label)) { _, _ ->
                write("release ${name.slug}") { ReservedApi.remove(host, mOrigin, name.slug) }
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(dialog)
    }

    /**
     * One write on a background thread; a refusal is toasted, then the
     * servers are refreshed and the list is read again. A write asked for
     * while another is in flight is ignored.
     */
    private fun write(what: String, call: () -> Unit) {
        if (mBusy) {
            Log.i(TAG, "write $what ignored: one in flight")
            return
        }
        // The flag is set before the launch, so a second tap that arrives before the coroutine
        // runs is already turned away.
        mBusy = true
        host.lifecycleScope.launch(Dispatchers.IO) {
            // An empty err means success; ApiError yields the server's stated reason, and any
            // other exception is treated as the host not being reached.
            val err = try {
                call()
                ""
            } catch (e: ApiError) {
                tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.i(TAG, "write $what unreachable: ${e.javaClass.simpleName}")
                tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(mOrigin))
            }
            withContext(Dispatchers.Main) {
                // The flag is cleared before the finishing check, so it is reset even when the
                // activity is going away.
                mBusy = false
                Log.i(TAG, "write $what ${if (err.isBlank()) "done" else "refused"}")
                if (host.isFinishing || host.isDestroyed) return@withContext
                if (err.isNotBlank()) {
                    host.toast(err)
                }
                // The refresh and re-read also run after a refusal, so the list shows the server's
                // current state either way.
                host.refreshServers()
                read { listing -> showList(listing) }
            }
        }
    }

    /** One read: the listing, or a toast when the host did not answer (the callback is then skipped). */
    private fun read(then: (ReservedApi.Listing) -> Unit) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val listing = try {
                ReservedApi.list(host, mOrigin)
            } catch (e: Exception) {
                Log.i(TAG, "read ${RoomRegistry.hostOf(mOrigin)} failed: ${e.javaClass.simpleName}")
                null
            }
            withContext(Dispatchers.Main) {
                // A finishing or destroyed activity gets no toast and no new dialog.
                if (host.isFinishing || host.isDestroyed) return@withContext
                if (listing == null) {
                    host.toast(tr(R.string.topics_did_not_answer_as_its_host_toast_format,
                        RoomRegistry.hostOf(mOrigin)))
                    return@withContext
                }
                then(listing)
            }
        }
    }

    /** At most one write in flight. */
    private var mBusy = false

    companion object {
        /** The longest name the prompt accepts. */
        private const val SLUG_MAX = 40

        /** A taken row's mark. */
        private const val TAKEN_MARK = "  ●"

        private const val TAG = "WikRooms"
    }
}
