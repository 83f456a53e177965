/*
 * Runs the instance owner's admin views: the whitelist grid with its bulk actions, one account's
 * recent transactions, and the paged call log. Each read has the same shape. A background read
 * calls host.api against the current origin. An ApiError becomes a localized "not done" or "not
 * owner" toast, and any other exception becomes an unreachable-tunnel toast. Results go back to
 * the main thread and are shown only while the host activity is neither finishing nor destroyed.
 * Leaving the transaction list re-enters showUsers with the same users and more values.
 */
package xyz.elmetor.wik

import android.net.Uri
import android.util.Log

import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The instance owner's user management on the admin conversation: the cap grid, each user's
 * recent transactions, granting caps straight from it, and the call log viewer.
 */
internal class WhitelistAdmin(
    private val host: CrossroadsActivity,
    private val tr: (Int, Array<out Any>) -> String,
    private val origin: () -> String,
) {
    /**
     * A getter, not a stored value: every read calls origin() again, so code that needs one stable
     * origin across a background task copies it first.
     */
    private val mOrigin: String get() = origin()

    /**
     * Whitelist + caps of this instance (owner-only — the transport carries the bearer and
     * re-checks). No passphrase: "Grant" issues caps, it never needs the user's account.
     */
    fun show(users: List<UserRow>?, more: String?) {
        // Captured once so the read thread and its error messages all use the same origin, even if
        // origin() changes meanwhile.
        val o = mOrigin
        // Non-owners get nothing, not even a toast.
        if (!RoomRegistry.iOwn(o)) return
        // The network read runs on its own thread; only the final view step goes back to the UI
        // thread.
        Thread {
            // Read phase: a dead tunnel, a revoked owner or a malformed reply is said, never a crash.
            val fresh: UserList
            try {
                val (page, next) = xyz.elmetor.wik.autoPageAdmin(users != null) { c ->
                    val reply = host.api(o, "GET", "/me/users?limit=" + Timeouts.USER_PAGE + c)
                    val rows = reply.optJSONArray("users")
                        ?: throw ApiError(200, "bad_shape")
                    val nextOf = reply.optString("next", "")
                    rows.pairs(
                        UserRow::of,
                        { it.account },
                        nextOf.ifBlank { null },
                    )
                }
                // Already-loaded rows come first and distinctBy keeps the first row per account,
                // so a repeated account in the new page never replaces the row already held.
                val merged = (users.orEmpty() + page).distinctBy { it.account }
                fresh = UserList(merged, next)
                Log.i("WikAdmin", "whitelist n=${fresh.users.size}")
            } catch (e: CancellationException) {
                // Rethrown before the generic catch, which would otherwise turn a cancellation
                // into an "unreachable" toast.
                throw e
            } catch (e: ApiError) {
                Log.w("WikAdmin", "whitelist refused ${e.code} ${e.error}")
                // "not_owner" gets its own message naming the host, since the owner check at the
                // start is local and the server can still refuse.
                val msg =
                    if (e.error == "not_owner") tr(R.string.wladmin_not_owner_toast_format, RoomRegistry.hostOf(o))
                    else tr(R.string.common_not_done_format, WikErrors.text(e.error))
                // The activity may be gone by the time the read fails; toasting into a finishing
                // or destroyed activity is skipped.
                host.runOnUiThread { if (!host.isFinishing && !host.isDestroyed) host.toast(msg) }
                return@Thread
            } catch (e: Exception) {
                Log.w("WikAdmin", "whitelist unreachable: ${e.javaClass.simpleName}")
                // Says which tunnel could not be reached (the shared helper).
                val msg = HubOnly.unreachableText(e, o)
                host.runOnUiThread { if (!host.isFinishing && !host.isDestroyed) host.toast(msg) }
                return@Thread
            }
            // View phase: once, on the main thread.
            host.runOnUiThread {
                if (!host.isFinishing && !host.isDestroyed) {
                    // A non-null next token is the only signal that another page exists.
                    showUsers(fresh.users, fresh.next != null)
                }
            }
        }.startNamed("wik-whitelist")
    }

    /** Everyone (paged) as names: tap → the account's grant card; the first line installs the
     * missing caps over every device of everyone. [users] is the already-loaded list (paging
     * appends to it); [more] = there is more. */
    private fun showUsers(users: List<UserRow>, more: Boolean) {
        // Entry positions depend on which optional lines are added, so the tap handler below
        // matches most lines by their text, not by a fixed index.
        val entries: MutableList<String> = ArrayList()
        // The no-device accounts are counted separately.
        val setup = users.count { it.status == UserStatus.NO_DEVICE }
        // For example, with 10 users, 2 without a device and 3 device holders each missing at
        // least one of Caps.ALL, with = 10 − 2 − 3 = 5. Accounts of any other status also fall
        // into with.
        val summed = users.count {
            it.status == UserStatus.HAS_DEVICE && Caps.ALL.any { cap -> cap !in it.caps }
        }
        val with = users.size - setup - summed
        val actAll = tr(R.string.wladmin_all_install_line_format, with)
        // Always at index 0, which is what the i == 0 branch relies on.
        entries += actAll
        tr(R.string.wladmin_device_rename_line).let { entries += it }
        // Added only when setup > 0, so the matching branch further down can only fire when the
        // line exists.
        if (setup > 0) entries += tr(R.string.um_all_pair_line_format, setup)
        if (more) entries += tr(R.string.wladmin_more_users_line)
        WikReview.chooseSecure(
            host,
            tr(R.string.wladmin_users_title_format, users.size),
            entries,
            { i ->
                val u = users.getOrNull(i)
                // Branches are tried in order: the action lines are checked before any user row,
                // so a tap on an action line never reaches the per-user cases.
                when {
                i == 0 -> confirm(users, actAll, more) {
                    // okCaps and failed drive a three-way toast: nothing failed, everything
                    // failed, or a mix that tells the owner to repeat the action for the rest.
                    val (okCaps, failed) = host.applyRoomToEveryDevice(mOrigin)
                    host.runOnUiThread {
                        if (!host.isFinishing && !host.isDestroyed) {
                            host.toast(
                                if (failed == 0) WikErrors.text("room_capsed")
                                else if (okCaps == 0) tr(R.string.r_failed)
                                else "$okCaps ok / $failed pending — repeat to retry the failed ones",
                            )
                            // Redraws the grid with the same list, so the owner lands back where
                            // the action started.
                            showUsers(users, more)
                        }
                    }
                }
                entries.getOrNull(i) == tr(R.string.wladmin_device_rename_line) ->
                    host.ownerRewrite(mOrigin, users)
                // The text is rebuilt with the same setup count, so it matches the added line
                // exactly.
                entries.getOrNull(i) == tr(R.string.um_all_pair_line_format, setup) ->
                    UserManager(host, tr) { mOrigin }.showAllPairings(users, more)
                // Passes the loaded users so the next read appends to them; the blank second
                // argument is not read by show.
                entries.getOrNull(i) == tr(R.string.wladmin_more_users_line) -> show(users, "")
                u == null -> {}
                // Status-switched tap: no companion → go provision it; no device → no cap to
                // issue yet.
                u.status == UserStatus.NO_COMPANION ->
                    UserManager(host, tr) { mOrigin }.provision(mOrigin, u)
                u.status == UserStatus.NO_DEVICE ->
                    host.newerClient(tr(R.string.um_needs_pairing_toast_format, nameOf(u)))
                // Per account: tapping a person grants over the account's current devices.
                else -> UserManager(host, tr) { mOrigin }.
                    // Walking into the grant from the list: 'back' returns here.
                    grant(u, users, more)
            }
            },
        )
    }

    /** Confirms installing the caps over every device of every listed person, then runs [then]. */
    private fun confirm(users: List<UserRow>, title: String, more: Boolean, then: () -> Unit) {
        // The hint is formatted with the number of listed users; then runs only through the gate's
        // callback.
        WikConfirm.gateSecure(host, tr,
            R.string.manual_hint_install_caps_all_format, arrayOf(users.size),
            host.getString(R.string.a_continue),
        ) { then() }
    }

    /**
     * Reads persons off the main thread with [load], then hands them to [then] on the main
     * thread; a failed read is toasted instead.
     */
    fun read(load: () -> List<Person>, then: (List<Person>) -> Unit) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            // A null got marks a failed read, and note then holds the text to toast.
            var got: List<Person>?
            var note: String
            try {
                got = load()
                note = ""
            } catch (e: CancellationException) {
                // Must stay ahead of the generic catch so coroutine cancellation propagates
                // instead of being toasted.
                throw e
            } catch (e: ApiError) {
                note = tr(R.string.common_not_done_format, WikErrors.text(e.error))
                got = null
            } catch (e: Exception) {
                note = HubOnly.unreachableText(e, mOrigin)
                got = null
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                // On failure the note is toasted and then is never called.
                val list = got ?: run {
                    host.toast(note)
                    return@withContext
                }
                then(list)
            }
        }
    }

    /**
     * The instance owner's call log, one page of up to 100 events per read: with nothing
     * [shown] it opens the first page, else it continues before the last event shown. A blank
     * [account] reads the whole log, else only that account's events.
     */
    fun readLog(account: String, shown: List<CallEvent>, title: String) {
        if (!RoomRegistry.iOwn(mOrigin)) return
        // 0 means "no cursor": the before parameter is left out and the newest page is read.
        // Otherwise the id of the last event shown becomes the cursor, e.g. a last id of 4821
        // sends &before=4821.
        val before = if (shown.isEmpty()) 0L else shown[shown.size - 1].id
        host.lifecycleScope.launch(Dispatchers.IO) {
            var got: List<CallEvent>?
            var note: String
            try {
                // This limit must stay equal to the full-page threshold passed to showLog below.
                val path = StringBuilder("/calls/log?limit=100")
                if (account.isNotBlank()) {
                    // Encoded so an account containing & or = cannot break the query string.
                    path.append("&account=").append(Uri.encode(account))
                }
                if (before > 0L) {
                    path.append("&before=").append(before)
                }
                val events = host.api(mOrigin, "GET", path.toString()).optJSONArray("events")
                    ?: throw ApiError(200, "bad_shape")
                val page = (0 until events.length()).mapNotNull { i ->
                    events.optJSONObject(i)?.let { CallEvent(it.optLong("id", 0L), it) }
                }
                got = page
                Log.i("WikAdmin", "call log events=${page.size} before=$before filtered=${account.isNotBlank()}")
                note = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.w("WikAdmin", "call log refused ${e.code} ${e.error}")
                note =
                    if (e.error == "not_owner") tr(R.string.wladmin_not_owner_toast_format, RoomRegistry.hostOf(mOrigin))
                    else tr(R.string.common_not_done_format, WikErrors.text(e.error))
                got = null
            } catch (e: Exception) {
                Log.w("WikAdmin", "call log unreachable: ${e.javaClass.simpleName}")
                note = HubOnly.unreachableText(e, mOrigin)
                got = null
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                val page = got ?: run {
                    host.toast(note)
                    return@withContext
                }
                // New events are appended after those already shown, so the next read continues
                // from the new last id. If both are empty, nothing is shown; if only the page is
                // empty, the earlier events are shown again with no "more" flag.
                val all = shown + page
                if (all.isEmpty()) {
                    host.toast(tr(R.string.calllog_empty_toast))
                    return@withContext
                }
                // A full page means there may be more before it.
                showLog(account, all, page.size >= 100, title)
            }
        }
    }

    /**
     * A transaction row: direction + time + size — no peer.
     */
    fun txLine(tx: JSONObject) = tr(
        R.string.wladmin_tx_line_format,
        when (tx.optString("direction")) {
            "in" -> host.getString(R.string.wladmin_tx_dir_in)
            "out" -> host.getString(R.string.wladmin_tx_dir_out)
            else -> host.getString(R.string.wladmin_tx_dir_unclassified)
        },
        when (val t = tx.optLong("at", 0L)) {
            // 0 stands for "not recorded". Any other value is read as epoch seconds and scaled to
            // milliseconds for DateFormat.
            0L -> host.getString(R.string.wladmin_tx_when_unrecorded)
            else -> android.text.format.DateFormat.format("yyyy-MM-dd HH:mm", t * 1000L).toString()
        },
        Fmt.bytes(tx.optLong("bytes", 0)),
    )

    /**
     * An account's last transactions (up to 100), one line each; leaving the list returns to the
     * users grid of [users] and [more].
     */
    fun readTxs(u: UserRow, users: List<UserRow>, more: Boolean) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            var got: List<JSONObject>?
            var note: String
            try {
                // The account is encoded as a single path segment, so a slash in it cannot change
                // the route.
                val path = "/me/users/" + Uri.encode(u.account) + "/txs?limit=100"
                val txs = host.api(mOrigin, "GET", path).optJSONArray("txs")
                    ?: throw ApiError(200, "bad_shape")
                // Entries that are not objects are dropped, so a malformed entry shortens the list
                // instead of failing the read.
                val page = (0 until txs.length()).mapNotNull { txs.optJSONObject(it) }
                got = page
                Log.i("WikAdmin", "txs n=${page.size}")
                note = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.w("WikAdmin", "txs refused ${e.code} ${e.error}")
                note =
                    if (e.error == "not_owner") tr(R.string.wladmin_not_owner_toast_format, RoomRegistry.hostOf(mOrigin))
                    else tr(R.string.common_not_done_format, WikErrors.text(e.error))
                got = null
            } catch (e: Exception) {
                Log.w("WikAdmin", "txs unreachable: ${e.javaClass.simpleName}")
                note = HubOnly.unreachableText(e, mOrigin)
                got = null
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                val page = got ?: run {
                    host.toast(note)
                    return@withContext
                }
                // An empty history still returns the owner to the grid after the toast.
                if (page.isEmpty()) {
                    host.toast(tr(R.string.wladmin_txs_empty_toast))
                    showUsers(users, more)
                    return@withContext
                }
                // Tapping any line, like leaving, goes back to the grid; the lines only show
                // details and offer no action.
                WikReview.chooseSecure(host, tr(R.string.wladmin_txs_title_format, nameOf(u)),
                    page.map { txLine(it) }) { showUsers(users, more) }
            }
        }
    }

}
