/*
 * Runs the instance owner's admin views: the whitelist grid with its bulk actions, one account's
 * recent transactions, and the paged call log. Each read has the same shape. A background read
 * calls host.api against the current origin. An ApiError becomes a localized "not done" or "not
 * owner" toast, and any other exception becomes an unreachable-tunnel toast. Results go back to
 * the main thread and are shown only while the host activity is neither finishing nor destroyed.
 * Leaving the transaction list re-enters showUsers with the same users and more values.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.net.Uri
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.TtsSpan
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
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
     * Hub origin for every request and for the titles. It stays empty until open, openActiveUsers
     * or openCallLog sets it, so one of those must run before any private flow here.
     */
    private var mOrigin: String = ""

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
    private fun read(load: () -> List<Person>, then: (List<Person>) -> Unit) {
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
     * An account's last transactions (up to 100), one line each; leaving the list returns to the
     * users grid of [users] and [more].
     */
    private fun readTxs(u: UserRow, users: List<UserRow>, more: Boolean) {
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

    /*
     * Runs a room operator's admin screens against one room's hub: the whitelist of people and their
     * wallets, a paged browser of active users with each user's purchases, and a paged call log. Each
     * read or write calls host.api on an IO coroutine tied to the host's lifecycle. It then switches
     * to the main thread to either draw a list or toast a refusal or unreachable message. The room
     * addressed is held in mOrigin, which each public entry point sets before any request. List
     * screens pass their loaded pages and flags forward as parameters, so the detail and purchase
     * screens can redraw the list they came from without refetching.
     */
    /**
     * Room operator flows: the whitelist, the active-users browser and the call log.
     * Every dialog here goes through [WikDialogs.dress]; refusals arrive as stable codes
     * and are turned into text by [WikErrors].
     */

    /**
     * USERS_PAGE is both the users page size and the offset step, because the offset sent is the
     * number of rows already shown. TXS_PAGE caps one user's purchase list at a single request
     * with no further paging.
     */
    private companion object {
        const val PRESENCE_DOT = "\u25cf"
        const val ROUTE_TXS = "/txs"
        const val ROUTE_USERS = "/users"
        const val SORT_ACTIVE = "sort=active"
        const val TAG = "WikAdmin"
        const val TXS_PAGE = 100
        const val USERS_PAGE = 25
    }

    /** The hub's active-member counts (a1, a7, a30) from the last users page. */
    private var mActive: Triple<Int, Int, Int>? = null

    /** The hub's online/day counts from the last users page. */
    private var mCounts: Counts? = null

    // Plain text without suggestions, so a wallet address is not autocorrected.
    private val walletInput = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

    /** Open the management list for THIS room. */
    fun open(origin: String) {
        // Assigned before the request so both the fetch and the list title use this room's host.
        mOrigin = origin
        read(::showList)
    }

    /** Open the active-users browser for THIS room, at the hub's default sort. */
    fun openActiveUsers(origin: String) {
        mOrigin = origin
        // An empty shown list means offset 0 and marks a first page. Only on a first page does a
        // 404 fall back to the whitelist.
        readUsers(emptyList())
    }

    //  List + people

    private fun short(w: String) = if (w.length > 12) "${w.take(4)}…${w.takeLast(4)}" else w

    /**
     * Row 0 is the add action, so a tap at index i maps to people[i - 1]. For example, tapping the
     * third row opens people[1].
     */
    private fun showList(people: List<Person>) {
        // First row adds a person; the rest are the people, in the hub's order.
        val rows = listOf(tr(R.string.wladmin_add_person_label)) +
            people.map { p ->
                val who = p.label.ifBlank { p.main.ifBlank { p.wallets.firstOrNull().orEmpty() }.let(::short) }
                val n = trQty(R.plurals.wladmin_wallets, p.wallets.size)
                // Owners get their own row format, so they can be told apart in the list.
                val head = if (p.owner) tr(R.string.wladmin_person_owner_format, who, n)
                           else tr(R.string.wladmin_person_format, who, n)
                // Each device adds one line under the heading, so a single row can span several
                // lines.
                if (p.devices.isEmpty()) head
                else head + "\n" + p.devices.joinToString("\n") { deviceLine(it) }
            }
        // The hub host in the title shows which room's whitelist is being edited.
        WikReview.chooseSecure(
            host, tr(R.string.wladmin_title_format, RoomRegistry.hostOf(mOrigin)), rows,
        ) { i ->
            if (i == 0) addPerson() else showPerson(people[i - 1])
        }
    }

    /**
     * Labels and actions are kept together as pairs, so the chosen index runs the action stored
     * with its label. The order is: add wallet; the call log, if an account is known; then for
     * each wallet a copy entry and, for non-owners, a remove entry.
     */
    private fun showPerson(p: Person) {
        val items = mutableListOf<Pair<String, () -> Unit>>()
        items += tr(R.string.wladmin_add_wallet_label) to { addWallet(p) }
        val head = p.label.ifBlank { short(p.main) }
        // The call log is keyed by the main wallet, else the first wallet. This is the same rule
        // addWallet uses for the main field it sends.
        val calls = p.main.ifBlank { p.wallets.firstOrNull().orEmpty() }
        if (calls.isNotBlank())
            items += tr(R.string.wladmin_calls_of_format, head) to {
                openCallLog(mOrigin, calls, tr(R.string.calllog_person_title_format, head))
            }
        p.wallets.forEach { w ->
            items += ((if (w == p.main) tr(R.string.wladmin_copy_main_format, short(w))
                       else tr(R.string.wladmin_copy_format, short(w))) to {
                WikDialogs.copyText(host, "Wik wallet", w)
            })
            // An owner's wallets get no remove entry, so this screen never offers to remove the
            // owner.
            if (!p.owner) items += tr(R.string.wladmin_remove_format, short(w)) to { remove(p, w) }
        }
        WikReview.chooseSecure(
            host, p.label.ifBlank { short(p.main) }, items.map { it.first },
        ) { i -> items[i].second() }
    }

    /**
     * Two chained prompts, first a label and then a wallet. A blank answer at either step ends the
     * flow without any request or message.
     */
    private fun addPerson() {
        WikDialogs.askText(
            host, tr(R.string.wladmin_add_person_title), tr(R.string.wladmin_label_hint),
            "", 48, tr(R.string.common_next_button),
        ) { lbl ->
            if (lbl.isBlank()) return@askText
            WikDialogs.askText(
                host, tr(R.string.wladmin_wallet_for_format, lbl), tr(R.string.common_wallet_address_placeholder),
                "",
                44,
                tr(R.string.common_add_label), walletInput,
            ) { w ->
                if (w.isBlank()) return@askText
                // The request body is built here, but it is only sent when the confirmation
                // dialog's Add button is pressed.
                confirmAdd(lbl, w, JSONObject().put("label", lbl).put("wallet", w))
            }
        }
    }

    /**
     * Attaches the new wallet by sending the person's main wallet, else the first, as main.
     * Nothing is sent if the entry or that key is blank. Unlike addPerson, there is no
     * confirmation step.
     */
    private fun addWallet(p: Person) {
        val head = p.label.ifBlank { short(p.main) }
        WikDialogs.askText(
            host, tr(R.string.wladmin_wallet_for_format, head), tr(R.string.common_wallet_address_placeholder),
            "",
            44,
            tr(R.string.common_add_label), walletInput,
        ) { w ->
            val calls = p.main.ifBlank { p.wallets.firstOrNull().orEmpty() }
            if (w.isNotBlank() && calls.isNotBlank())
                write("POST", "/me/whitelist", JSONObject().put("main", calls).put("wallet", w))
        }
    }

    /**
     * The confirmation shows the shortened wallet and the room's host, so the operator can check
     * both before the POST.
     */
    private fun confirmAdd(label: String, w: String, body: JSONObject) {
        AlertDialog.Builder(host)
            .setTitle(tr(R.string.wladmin_confirm_add_title_format, label))
            .setMessage(
                tr(
                    R.string.wladmin_confirm_add_body_format,
                    short(w),
                    RoomRegistry.hostOf(mOrigin),
                )
            )
            .setPositiveButton(tr(R.string.common_add_label)) { _, _ -> write("POST", "/me/whitelist", body) }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show().also { WikDialogs.dress(it) }
    }

    /**
     * The wallet is URL-encoded into the path, so characters such as '/' or '?' in it cannot
     * change the route. The message names the person by label, else by shortened main wallet.
     */
    private fun remove(p: Person, w: String) {
        AlertDialog.Builder(host)
            .setTitle(tr(R.string.wladmin_remove_title_format, short(w)))
            .setMessage(tr(R.string.wladmin_remove_body_format, p.label.ifBlank { short(p.main) }))
            .setPositiveButton(tr(R.string.common_remove_button)) { _, _ -> write("DELETE", "/me/whitelist/" + Uri.encode(w), null) }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show().also { WikDialogs.dress(it) }
    }

    // ── Network

    /** The whitelist verb's refusal table; unknown codes fall back to the generic line. */
    private fun refusal(e: ApiError): String = when (e.error) {
        "wallet_in_account" -> tr(R.string.wladmin_err_wallet_in_account_label)
        "invalid_wallet" -> tr(R.string.wladmin_err_invalid_wallet_label)
        "invalid_label" -> tr(R.string.wladmin_err_invalid_label_label)
        "label_exists" -> tr(R.string.wladmin_err_label_exists_label)
        "exists" -> tr(R.string.wladmin_err_exists_label)
        "is_main" -> tr(R.string.wladmin_err_is_main_label)
        "self_lockout" -> tr(R.string.wladmin_err_self_lockout_label)
        "changed_elsewhere" -> tr(R.string.wladmin_err_changed_elsewhere_label)
        else -> tr(R.string.common_not_done_format, WikErrors.text(e.error))
    }
    /**
     * Sends one whitelist change. On success it rereads and redraws the whole list rather than
     * patching the shown one, so the screen reflects the hub's state. An empty message means
     * success. Refusals map through refusal, and any other failure maps through
     * HubOnly.unreachableText.
     */
    private fun write(method: String, path: String, body: JSONObject?) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val msg = try {
                host.api(mOrigin, method, path, body)
                // Only the first 8 characters of the last path segment are logged, so a removed
                // wallet is never logged in full. For example, a POST logs path=whitelis.
                Log.i(TAG, "$method ok path=${path.substringAfterLast('/').take(8)}")
                ""
            } catch (e: ApiError) {
                Log.w(TAG, "$method refused ${e.code} ${e.error}")
                refusal(e)
            } catch (e: Exception) {
                Log.w(TAG, "$method unreachable: ${e.javaClass.simpleName}")
                HubOnly.unreachableText(e, mOrigin)
            }
            // Back on the main thread, because both the redraw and the toast touch the UI.
            withContext(Dispatchers.Main) {
                if (msg.isEmpty()) read(::showList)
                else Toast.makeText(host, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
    /**
     * Fetches the people and hands them to then on the main thread. A reply without a users array
     * parses to an empty list, so then still runs, showing only the add row. The refusals
     * not_owner and not_found share one toast that names the host.
     */
    private fun read(then: (List<Person>) -> Unit) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            var people: List<Person>?
            var err: String
            try {
                // err is cleared only after the parse succeeds, so an exception thrown here leaves
                // people null and sets an error message.
                people = parse(host.api(mOrigin, "GET", "/me/whitelist").optJSONArray("users"))
                err = ""
                Log.i(TAG, "list people=${people.size} wallets=${people.sumOf { it.wallets.size }}")
            } catch (e: ApiError) {
                people = null
                Log.w(TAG, "list refused ${e.code} ${e.error}")
                err =
                    if (e.error == "not_owner" || e.error == "not_found") {
                        tr(R.string.wladmin_not_owner_toast_format, RoomRegistry.hostOf(mOrigin))
                    } else {
                        tr(R.string.common_not_done_format, WikErrors.text(e.error))
                    }
            } catch (e: Exception) {
                people = null
                Log.w(TAG, "list unreachable: ${e.javaClass.simpleName}")
                err = HubOnly.unreachableText(e, mOrigin)
            }
            withContext(Dispatchers.Main) {
                val list = people
                if (list != null) then(list)
                else Toast.makeText(host, err, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Tolerant parse: a malformed person, or one without wallets, is dropped. */
    private fun parse(arr: JSONArray?): List<Person> = arr?.let { a ->
        (0 until a.length()).mapNotNull {
            // Entries that are not JSON objects are skipped.
            val o = a.optJSONObject(it) ?: return@mapNotNull null
            val wallets = (o.optJSONArray("wallets") ?: JSONArray()).let { w ->
                (0 until w.length()).map { j -> w.optString(j, "") }.filter { s -> s.isNotBlank() }
            }
            // Blank wallet strings are filtered out first, so a person whose wallets are all blank
            // is dropped as well. This keeps Person.wallets non-empty.
            if (wallets.isEmpty()) return@mapNotNull null
            Person(
                o.optString("label", ""),
                o.optString("main", ""),
                wallets,
                o.optBoolean("owner", false),
                devices(o.optJSONArray("devices")),
            )
        }
    } ?: emptyList()

    /**
     * Non-object entries are skipped. last_at goes through msOf, so seconds and milliseconds both
     * end up in milliseconds. A missing last_at stays 0, which deviceLine treats as having no
     * time.
     */
    private fun devices(a: JSONArray?): List<Device> =
        a?.let { arr ->
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                // app_code is kept raw alongside its parsed code, because deviceWord takes the raw
                // value.
                val ac = raw(o, "app_code")
                Device(str(o, "label"), AdminRowWords.codeOf(ac), msOf(o.optLong("last_at", 0L)), raw(o, "platform"), ac)
            }
        } ?: emptyList()

    /**
     * The label is server text, so it passes through WikReview.inertName. A lastAt of 0 passes
     * null in place of a relative time.
     */
    private fun deviceLine(d: Device): String = AdminRowWords.join(listOf(
        if (d.label.isBlank()) tr(R.string.wladmin_unknown_label) else WikReview.inertName(d.label),
        AdminRowWords.deviceWord(d.platform, d.codeRaw),
        if (d.lastAt > 0L) DateUtils.getRelativeTimeSpanString(d.lastAt).toString() else null,
    ))

    // ── Active users

    private fun str(o: JSONObject, k: String): String =
        if (o.isNull(k)) "" else o.optString(k, "")

    /**
     * Both JSON null and a missing key become Kotlin null, so the AdminRowWords helpers never see
     * JSONObject.NULL.
     */
    private fun raw(o: JSONObject, k: String): Any? = if (o.isNull(k)) null else o.opt(k)

    // Relative time, e.g. "4 minutes ago".
    private fun ago(ms: Long): String = DateUtils.getRelativeTimeSpanString(ms).toString()

    /**
     * Loads the next users page at offset shown.size and appends it to shown. For example, with 25
     * rows shown the request asks for limit=25&offset=25. mCounts and mActive change only on
     * success, so a failed page keeps the previous counts.
     */
    private fun readUsers(shown: List<UserRow>) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            var users: List<UserRow>? = null
            var c: Counts? = null
            var tx: Triple<Int, Int, Int>? = null
            var more = false
            var err = ""
            var notFound = false
            try {
                val r = host.api(
                    mOrigin, "GET",
                    "/me$ROUTE_USERS?limit=$USERS_PAGE&offset=${shown.size}&$SORT_ACTIVE",
                )
                // A reply without a users array is raised as an ApiError with code 200 and error
                // bad_shape. It therefore toasts instead of drawing an empty list, and it never
                // triggers the 404 fallback.
                val arr = r.optJSONArray("users") ?: throw ApiError(200, "bad_shape")
                users = parseUsers(arr)
                more = r.optBoolean("hasMore", false)
                c = countsOf(r.optJSONObject("counts"))
                // Active counts come from the same counts object; they are null when the hub sent
                // no counts.
                tx = r.optJSONObject("counts")?.let {
                    AdminRowWords.activeCounts(raw(it, "a1"), raw(it, "a7"), raw(it, "a30"))
                }
                val cs = c?.let { "${it.online}/${it.d1}/${it.d7}/${it.total}" } ?: "none"
                Log.i(TAG, "users page=${users.size} offset=${shown.size} more=$more counts=$cs")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops with the screen's lifecycle,
                // instead of being reported as an unreachable hub.
                throw e
            } catch (e: ApiError) {
                users = null
                Log.w(TAG, "users refused ${e.code} ${e.error}")
                // Only a 404 on the first page falls back to the whitelist. The same 404 on a
                // later page becomes a toast.
                if (e.code == 404 && shown.isEmpty()) notFound = true
                else err = when (e.error) {
                    "not_owner" -> tr(
                        R.string.wladmin_not_owner_toast_format,
                        RoomRegistry.hostOf(mOrigin),
                    )
                    else -> tr(R.string.common_not_done_format, WikErrors.text(e.error))
                }
            } catch (e: Exception) {
                users = null
                Log.w(TAG, "users unreachable: ${e.javaClass.simpleName}")
                err = HubOnly.unreachableText(e, mOrigin)
            }
            withContext(Dispatchers.Main) {
                val page = users
                when {
                    // A hub without the users route: fall back to the whitelist.
                    notFound -> open(mOrigin)
                    page == null -> Toast.makeText(host, err, Toast.LENGTH_LONG).show()
                    else -> {
                        mCounts = c
                        mActive = tx
                        // The new page is appended, so earlier pages stay visible and the next
                        // offset grows by the page's size.
                        showUsers(shown + page, more)
                    }
                }
            }
        }
    }

    /**
     * Rows without an account are dropped. A user with no wallets shows the account itself as its
     * wallet, the name falls back from username to label, and a blank tier reads as "?".
     */
    private fun parseUsers(arr: JSONArray): List<UserRow> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val account = str(o, "account")
            if (account.isBlank()) return@mapNotNull null
            val wallets = (o.optJSONArray("wallets") ?: JSONArray()).let { a ->
                (0 until a.length()).map { a.optString(it, "") }.filter { it.isNotBlank() }
            }
            UserRow(
                account = account,
                name = str(o, "username").ifBlank { str(o, "label") },
                wallets = wallets.ifEmpty { listOf(account) },
                tier = str(o, "tier").ifBlank { "?" },
                purchases = o.optInt("purchases", 0),
                devices = devices(o.optJSONArray("devices")),
                online = onlineValue(if (o.isNull("online")) null else o.opt("online")),
                you = AdminRowWords.youOf(raw(o, "you")),
                lastActiveAt = AdminRowWords.msOf(raw(o, "last_active_at")),
                lastActiveKind = AdminRowWords.kindOf(raw(o, "last_active_kind")),
                posts7 = AdminRowWords.countOf(raw(o, "posts_d7")),
                posts30 = AdminRowWords.countOf(raw(o, "posts_d30")),
                lastTxAt = AdminRowWords.msOf(raw(o, "last_tx_at")),
                lastTxItem = AdminRowWords.itemOf(raw(o, "last_tx_item")),
            )
        }

    /**
     * Returns null when the hub sent no counts object, and showUsers then draws no counts row.
     */
    private fun countsOf(c: JSONObject?): Counts? {
        if (c == null) return null
        // JSON null and missing keys both reach countValue as null.
        fun n(o: JSONObject, k: String): Int? = countValue(if (o.isNull(k)) null else o.opt(k))
        return countsFrom(
            n(c, "online"),
            n(c, "d1"),
            n(c, "d7"),
            n(c, "total"),
        )
    }

    /**
     * The four counts as one row, or null when any of them is absent or malformed, so a partial
     * counts object draws no counts row rather than a row with holes.
     */
    private fun countsFrom(online: Int?, d1: Int?, d7: Int?, total: Int?): Counts? {
        if (online == null || d1 == null || d7 == null || total == null) return null
        return Counts(online, d1, d7, total)
    }

    /** A user row's presence: only a boolean `true` reads as online; anything else is offline. */
    private fun onlineValue(v: Any?): Boolean = v == true

    /** Name, else the short account. The name is server-stored user text, so it is sanitized. */
    private fun nameOf(u: UserRow): String =
        if (u.name.isBlank()) short(u.account) else WikReview.inertName(u.name)

    // All rows in one SecureList: the counts line first, then the users, then "more".
    private fun showUsers(users: List<UserRow>, more: Boolean, counts: Counts? = mCounts) {
        // recs holds at most the counts row. Its size becomes dataStart, the offset between a list
        // index and a users index.
        val recs = mutableListOf<SecureList.Rec>()
        counts?.let { c ->
            // Active-member counts as one plain line; absent when the hub sent none.
            val window = mActive?.let {
                // The active counts become the second text of the counts row; it is empty when
                // mActive is null.
                tr(R.string.wladmin_users_active_counts_format, it.first, it.second, it.third)
            } ?: ""
            recs += SecureList.Rec(countsLine(c), window)
        }
        // May be null, in which case the presence dot is left uncolored.
        val onlineGreen = IdentityRepository.frameColorOnline()
        val rows = users.map { u ->
            val you = if (u.you) "${tr(R.string.wladmin_users_you_label)} · " else ""
            val head = you + tr(
                R.string.wladmin_user_row_format,
                nameOf(u), u.tier,
                trQty(R.plurals.wladmin_purchases, u.purchases),
            )
            // Presence marker ahead of the row: colored when there is an online color,
            // read out as a space.
            val title: CharSequence = if (u.online) {
                // The dot is character 0, so both spans below cover only 0 to 1. The color and the
                // spoken replacement leave the online word and the row text untouched.
                SpannableStringBuilder("$PRESENCE_DOT ${tr(R.string.a11y_presence_online_state)} · ")
                    .apply {
                        append(head)
                        if (onlineGreen != null) {
                            setSpan(ForegroundColorSpan(onlineGreen), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        setSpan(TtsSpan.TextBuilder(" ").build(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
            } else head
            SecureList.Rec(title, userLines(u).joinToString("\n"))
        }
        // Load more as the last row, only when the hub says there is more.
        val loadMore = if (more) listOf(SecureList.Rec(tr(R.string.wladmin_users_more_label), "")) else emptyList()
        // With a counts row and 25 users, dataStart is 1 and dataEnd is 26. Index 0 reloads the
        // first page, indexes 1 to 25 are users, and index 26 is load more.
        val dataStart = recs.size
        val dataEnd = dataStart + users.size
        // Logs whether the hub's order follows last activity, computed from the loaded
        // lastActiveAt values.
        Log.i(TAG, "active users drawn n=${users.size} by_activity=${AdminRowWords.hubSortsByActivity(users.map { it.lastActiveAt })} more=$more")
        SecureList.show(
            host,
            tr(R.string.wladmin_active_users_title_format, RoomRegistry.hostOf(mOrigin)),
            recs + rows + loadMore,
            { i ->
                when {
                    // Tapping the counts row refreshes from the first page and drops any later
                    // pages loaded so far.
                    i < dataStart -> readUsers(emptyList())
                    i < dataEnd -> {
                        // Copies the account, then redraws the same rows and flags without a
                        // request.
                        WikDialogs.copyText(host, "Wik account", users[i - dataStart].account)
                        showUsers(users, more)
                    }
                    else -> readUsers(users)
                }
            },
            tr(R.string.wladmin_users_purchases_action),
        ) { i ->
            if (i in dataStart until dataEnd) {
                // Passes the loaded users and the more flag along so the purchases screen can
                // return here without refetching.
                readTxs(users, more, users[i - dataStart])
            } else {
                // On the counts or load-more row, the action behaves like a plain tap.
                if (i < dataStart) readUsers(emptyList()) else readUsers(users)
            }
        }
    }

    /**
     * The first line is always the shortened wallets. An activity line appears only for kinds post
     * and connect that have a time. The post counts line needs both windows. The last purchase
     * names its item, else the unknown label.
     */
    private fun userLines(u: UserRow): List<String> = ArrayList<String>().apply {
        add(u.wallets.joinToString(" · ") { short(it) })
        when (u.lastActiveKind) {
            "post" -> u.lastActiveAt?.let {
                add(tr(R.string.wladmin_users_last_post_format, ago(it)))
            }
            "connect" -> u.lastActiveAt?.let {
                add(tr(R.string.wladmin_users_last_connected_format, ago(it)))
            }
        }
        if (u.posts7 != null && u.posts30 != null)
            add(tr(R.string.wladmin_users_posts_format, u.posts7, u.posts30))
        u.lastTxAt?.let { add(tr(R.string.wladmin_users_last_tx_format, u.lastTxItem ?: tr(R.string.wladmin_unknown_label), ago(it))) }
        u.devices.forEach { add(deviceLine(it)) }
    }

    /** The counts row: online, last day, last week, total. */
    private fun countsLine(c: Counts): String =
        tr(R.string.wladmin_users_counts_format, c.online, c.d1, c.d7, c.total)

    // ── One user's purchases

    private fun readTxs(users: List<UserRow>, more: Boolean, u: UserRow) {
        // One request returns up to TXS_PAGE purchases. On failure it toasts and redraws the users
        // list, so the operator is returned to that list.
        host.lifecycleScope.launch(Dispatchers.IO) {
            var lines: List<String>? = null
            var err = ""
            try {
                val r = host.api(
                    mOrigin, "GET",
                    "/me$ROUTE_USERS/${Uri.encode(u.account)}$ROUTE_TXS?limit=$TXS_PAGE",
                )
                val arr = r.optJSONArray("txs") ?: JSONArray()
                // Entries that are not JSON objects are skipped. An empty or missing txs array
                // shows an empty list rather than an error.
                lines = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::txLine) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.w(TAG, "txs refused ${e.code} ${e.error}")
                err = tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.w(TAG, "txs unreachable: ${e.javaClass.simpleName}")
                err = HubOnly.unreachableText(e, mOrigin)
            }
            withContext(Dispatchers.Main) {
                val found = lines
                if (found == null) {
                    // The toast and the redraw both run, so the error is visible above the
                    // restored users list.
                    Toast.makeText(host, err, Toast.LENGTH_LONG).show()
                    showUsers(users, more)
                } else {
                    // The callback ignores which row was tapped, so any tap returns to the users
                    // list.
                    SecureList.show(host, nameOf(u), found.map { SecureList.Rec(it, "") }, { showUsers(users, more) })
                }
            }
        }
    }

    /** One purchase as a row: when, item, amount with its symbol, status; blanks read as "?". */
    private fun txLine(o: JSONObject): String {
        // A timestamp such as 1,700,000,000 is below 1e11, so it is read as seconds and scaled to
        // 1,700,000,000,000 ms. A missing created_at stays 0 and shows as "?".
        val at = msOf(o.optLong("created_at", 0L))
        val when_ = if (at > 0L) java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(java.util.Date(at)) else "?"
        val sym = str(o, "symbol")
        // For example, amount 12.5 with symbol X gives "12.5 X". A blank amount and blank symbol
        // give "?".
        val amount = "${str(o, "amount").ifBlank { "?" }}${if (sym.isBlank()) "" else " $sym"}"
        return tr(
            R.string.wladmin_tx_row_format,
            when_,
            str(o, "item").ifBlank { "?" },
            amount,
            str(o, "status").ifBlank { "?" },
        )
    }

    //  Call log

    /** Open the call history. [account] scopes it to one person's timeline; [title]
     *  overrides the heading. */
    fun openCallLog(origin: String, account: String = "", title: String = "") {
        // A blank title falls back to the room's call-log title. A blank account is still sent, as
        // an empty parameter.
        mOrigin = origin
        // before is 0 for the first page, and the list of shown events starts empty.
        readLog(account, 0L, emptyList(), title.ifBlank { tr(R.string.calllog_title_format, RoomRegistry.hostOf(origin)) })
    }

    /**
     * Keeps the event id as the paging cursor next to the raw object that the detail view prints.
     */
    private class CallEvent(val id: Long, val o: JSONObject)

    /**
     * Fetches events older than before and appends them to shown. A missing id reads as 0. Like
     * readUsers, a failed page toasts and leaves the previous screen as it was.
     */
    private fun readLog(
        account: String,
        before: Long,
        shown: List<CallEvent>,
        title: String,
    ) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            var events: List<CallEvent>? = null
            var more = false
            var err = ""
            try {
                val r = host.api(
                    mOrigin, "GET",
                    "/me/calls?account=${Uri.encode(account)}&before=$before",
                )
                val arr = r.optJSONArray("events") ?: JSONArray()
                events = (0 until arr.length()).mapNotNull {
                    arr.optJSONObject(it)?.let { o -> CallEvent(o.optLong("id", 0L), o) }
                }
                // hasMore alone decides whether the older row is drawn.
                more = r.optBoolean("hasMore", false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.w(TAG, "call log refused ${e.code} ${e.error}")
                err = tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.w(TAG, "call log unreachable: ${e.javaClass.simpleName}")
                err = HubOnly.unreachableText(e, mOrigin)
            }
            withContext(Dispatchers.Main) {
                val page = events
                if (page != null) showLog(account, shown + page, more, title)
                else Toast.makeText(host, err, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The older row sits at index events.size, so any index below it is an event.
     */
    private fun showLog(account: String, events: List<CallEvent>, more: Boolean, title: String) {
        val rows = events.map { e -> SecureList.Rec(logHead(e.o), logFacts(e.o)) }
        val next =
            if (more) {
                listOf(SecureList.Rec(tr(R.string.calllog_older_label), ""))
            } else {
                emptyList()
            }
        SecureList.show(host, title, rows + next, { i ->
            if (i < events.size) {
                showEvent(account, events, more, title, events[i].o)
            } else {
                // The last loaded event's id becomes the next before cursor. For example, if that
                // id is 9120, the next request asks before=9120 and appends its results.
                readLog(account, events.last().id, events, title)
            }
        })
    }

    /** One log row: when, then caller → callee. */
    private fun logHead(o: JSONObject): String {
        // at goes through msOf, so times in seconds are scaled to milliseconds. The time style is
        // MEDIUM here, unlike the purchase rows, so seconds are shown. A missing time leaves the
        // when field blank.
        val at = msOf(o.optLong("at", 0L))
        val when_ = if (at > 0L) java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM,
        ).format(java.util.Date(at)) else ""
        return AdminRowWords.join(listOf(
            when_,
            party(o, "caller") + " → " + party(o, "callee"),
        ))
    }

    /** The row's facts: kind, reason, source and device; absent ones are dropped. */
    private fun logFacts(o: JSONObject): String {
        // The device label is server text, so it is passed through inertName before logDevice
        // builds the device fact.
        val dev = str(o, "device_label")
        return AdminRowWords.join(listOf(
            str(o, "kind"),
            str(o, "why"),
            str(o, "source"),
            dev.ifBlank { null }?.let { AdminRowWords.logDevice(WikReview.inertName(it), raw(o, "app_code"), raw(o, "platform")) },
        ))
    }

    /** One party of a call, from its [k] and "[k]_label" fields; the label is sanitized. */
    private fun party(o: JSONObject, k: String): String {
        // The account comes from field k, and the label from k plus "_label", which is sanitized
        // before it is combined.
        val acct = str(o, k)
        return AdminRowWords.party(
            str(o, "${k}_label").let(WikReview::inertName),
            acct,
            tr(R.string.wladmin_unknown_label),
        )
    }

    /**
     * Copies o through its string form, so decoding detail does not change the event object that
     * the log redraws and reuses.
     */
    private fun showEvent(
        account: String,
        events: List<CallEvent>,
        more: Boolean,
        title: String,
        o: JSONObject,
    ) {
        // `detail` may arrive as a JSON string; show it decoded.
        val shown = JSONObject(o.toString())
        (o.opt("detail") as? String)?.takeIf { it.startsWith("{") }?.let {
            // Only strings that start with "{" are tried. For example, a detail string {"a":1} is
            // shown as a nested object.
            try {
                shown.put("detail", JSONObject(it))
            } catch (e: JSONException) {
                // Not JSON after all: keep the raw string.
                Log.w(TAG, "call log detail is not JSON: ${e.message}")
            }
        }
        // Indented by 2 for reading. The same text is what the copy button puts on the clipboard.
        val json = shown.toString(2)
        // Close redraws the log with the same events, flags and title, so no request is made to go
        // back.
        WikDialogs.dress(
            WikReview.secureDialog(
                AlertDialog
                    .Builder(host)
                    .setTitle(str(o, "kind").ifBlank { "?" })
                    .setMessage(json)
                    .setPositiveButton(tr(R.string.calllog_copy_button)) { _, _ ->
                        WikDialogs.copyText(host, "Wik call", json)
                    }.setNegativeButton(tr(R.string.common_close_button)) { _, _ ->
                        showLog(account, events, more, title)
                    },
            ),
        )
    }

    /** Times below 1e11 are taken as seconds and scaled to milliseconds; others are
     *  already milliseconds. */
    private fun msOf(v: Long): Long = if (v in 1 until 100_000_000_000L) v * 1000L else v

    /**
     * code is the parsed app code and codeRaw is the value as received. A lastAt of 0 means no
     * time is known.
     */
    private class Device(
        val label: String,
        val code: Int?,
        val lastAt: Long,
        val platform: Any? = null,
        val codeRaw: Any? = null,
    )

    /**
     * After parse, wallets is never empty and holds no blank entries.
     */
    private class Person(
        val label: String,
        val main: String,
        val wallets: List<String>,
        val owner: Boolean,
        val devices: List<Device> = emptyList(),
    )

    /**
     * Nullable fields are null when the hub sent nothing usable for them. After parseUsers,
     * wallets is never empty.
     */
    private class UserRow(
        val account: String,
        val name: String,
        val wallets: List<String>,
        val tier: String,
        val purchases: Int,
        val devices: List<Device>,
        val online: Boolean = false,
        val you: Boolean = false,
        val lastActiveAt: Long? = null,
        val lastActiveKind: String? = null,
        val posts7: Int? = null,
        val posts30: Int? = null,
        val lastTxAt: Long? = null,
        val lastTxItem: String? = null,
    )
}
