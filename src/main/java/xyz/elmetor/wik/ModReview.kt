/*
 * Runs a moderator's review of reported messages on one hub. open() stores the origin and starts
 * list(), which fetches a page on the IO dispatcher, parses the rows into Report objects and hands
 * all rows loaded so far to showList on the main thread. Picking an open row asks for
 * confirmation, then openCopy fetches the message copy and showCopy renders it with hold, close
 * and back buttons. Hold and close run through write, which toasts the result and reloads the
 * queue; verify shows the log check read-only. Every request returns to Main and does nothing if
 * the activity is finishing or destroyed, and every failure ends as a toast.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.text.format.Formatter
import android.util.Log
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException

/**
 * Report review queue UI: list the queue, open one report, hold or close it, and check the
 * copy log's head and chain. Hub calls run off the main thread.
 */
internal class ModReview(private val host: CrossroadsActivity) {

    private companion object {
        /**
         * Log lines written with this tag carry only status words, error codes, booleans,
         * exception class names and the first four characters of a report id, never message text
         * or names.
         */
        const val TAG = "WikReview"
        /** Characters of the copy log head shown by the verify sheet. */
        const val HEAD_SHOWN = 16
        /** Horizontal inset of the copy view, in frame pads. */
        const val INSET_STEPS = 3
    }

    /**
     * The hub origin that the whole review session is bound to. open() sets it and every later
     * request reads it, so all dialogs reached from one open() talk to the same hub. It is empty
     * until open() is called.
     */
    private var origin = ""
    /**
     * Derived from the current origin on each call and used only in dialog titles and the hold
     * message.
     */
    private fun server() = RoomRegistry.hostOf(origin)

    /**
     * Also serves as the refresh after every dialog action. It always restarts at the newest page
     * of the open queue and drops any pages loaded before.
     */
    fun open(origin: String) { this.origin = origin; list("open", 0, emptyList()) }

    /** Page the queue; [status] only "open" or "closed"; [before] pagination 0 = newest. */
    private fun list(status: String, before: Long, shown: List<Report>) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            // Cursor for the next older page. It stays 0 when the reply has no numeric
            // next_before, and 0 hides the Older row.
            var nextBefore = 0L
            val page: List<Report> = try {
                val json = WikApi.reviewList(host.applicationContext, origin, status, before)
                // A reply without a reports array is raised as an ApiError, so it reaches the same
                // refusal toast as a hub error.
                val arr = json.opt("reports") as? JSONArray ?: throw ApiError(200, "bad_shape")
                val rows = ArrayList<Report>()
                // Null rows and rows that parse rejects are dropped silently. A page may therefore
                // show fewer rows than the hub sent, and a page of only bad rows looks empty.
                for (i in 0 until arr.length()) parse(arr.optJSONObject(i))?.let { rows += it }
                // Only a JSON number counts. For example, 1700 becomes 1700L, while the string
                // "1700" gives 0 and ends paging.
                nextBefore = (json.opt("next_before") as? Number)?.toLong() ?: 0
                Log.i(TAG, "list status=$status page=${if (rows.isEmpty()) "empty" else "rows"} more=${nextBefore > 0}")
                rows
            } catch (e: CancellationException) { throw e }
            catch (e: ApiError) {
                // Cancellation is rethrown just above, so a cancelled scope is not reported as a
                // failure. A refusal shows the hub's error text and no list.
                Log.w(TAG, "list refused ${e.code} ${e.error}")
                withContext(Dispatchers.Main) {
                    if (!host.isFinishing && !host.isDestroyed) {
                        host.toast(tr(R.string.common_not_done_format, WikReview.errorText(e.error))) }
                }
                return@launch
            } catch (e: Exception) {
                Log.w(TAG, "list unreachable: ${e::class.java.simpleName}")
                // The warning is built from the exception and origin on the IO thread, before the
                // switch to Main.
                val warn = HubOnly.unreachableText(e, origin)
                withContext(Dispatchers.Main) {
                    if (!host.isFinishing && !host.isDestroyed) host.toast(warn) }
                return@launch
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                // Appends the new page to the rows already shown, so paging grows one list: 20
                // shown plus 20 fetched gives 40 rows.
                showList(status, shown + page, nextBefore)
            }
        }
    }

    private fun showList(status: String, reports: List<Report>, nextBefore: Long) {
        // True only for the open queue. Any other status gives a read-only closed listing, without
        // the verify and show-closed entries.
        val view = status == "open"
        // Each label is paired with its action in one list, so the index the picker returns maps
        // straight to the right action.
        val rows = ArrayList<Pair<String, () -> Unit>>()
        if (view) {
            rows += tr(R.string.modreview_verify_label) to { verify() }
            rows += tr(R.string.modreview_show_closed_label) to { list("closed", 0, emptyList()) }
        }
        // In the closed listing, a tap redisplays the same rows with the same paging state,
        // because closed reports have no actions here.
        for (r in reports) rows += rowLine(r) to { if (view) confirmOpen(r) else showList(status, reports, nextBefore) }
        // Passes the current rows along, so list() appends the older page to them.
        if (nextBefore > 0) rows += tr(R.string.calllog_older_label) to { list(status, nextBefore, reports) }
        // An empty open queue still shows the menu, because the verify and show-closed rows
        // remain. An empty closed listing only toasts and returns on the next line.
        if (reports.isEmpty()) host.toast(tr(R.string.modreview_empty_toast))
        if (!view && reports.isEmpty()) return
        val title = tr(
            if (view) R.string.modreview_title_format else R.string.modreview_closed_title_format, server())
        chooseSecure(title, rows.map { it.first }) { i -> rows[i].second() }
    }

    /**
     * Open rows leave out the outcome. Closed rows add outcomeWord, so an unknown outcome still
     * shows the generic closed word.
     */
    private fun rowLine(r: Report): String {
        val who = tr(R.string.modreview_about_format, who(r.reporterName, r.reporterAccount),
            who(r.senderName, r.senderAccount))
        return if (r.status == "open")
            tr(R.string.modreview_row_format, WikReview.reasonWord(r.reason), roomWord(r), time(r.createdAt), who)
        else tr(R.string.modreview_closed_row_format, WikReview.reasonWord(r.reason),
            roomWord(r), time(r.createdAt), outcomeWord(r.outcome), who)
    }

    /**
     * Only the positive button fetches the copy. Cancel closes the dialog without reloading the
     * queue.
     */
    private fun confirmOpen(r: Report) {
        val b = AlertDialog.Builder(host)
            .setTitle(tr(R.string.modreview_open_title))
            .setMessage(tr(R.string.modreview_open_body_format,
                who(r.reporterName, r.reporterAccount), who(r.senderName, r.senderAccount), roomWord(r)))
            .setPositiveButton(tr(R.string.modreview_open_button)) { _, _ -> openCopy(r) }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
        // Every dialog here is built through secure() and then passed to dress(), in that order.
        WikDialogs.dress(secure(b))
    }

    private fun openCopy(r: Report) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            // Set only once the reply has a rows array, so it doubles as the success flag on Main.
            var d: JSONObject? = null
            // Null on success and holding the toast text on either failure path, so exactly one of
            // d and warn is non-null below.
            val warn: String? = try {
                val json = WikApi.reviewOpen(host.applicationContext, origin, r.id, r.messageId)
                if (json.opt("rows") !is JSONArray) throw ApiError(200, "bad_shape")
                d = json
                Log.i(TAG, "open report=${r.id.take(4)} ok")
                null
            } catch (e: CancellationException) { throw e }
            catch (e: ApiError) {
                Log.w(TAG, "open refused ${e.code} ${e.error}")
                tr(R.string.common_not_done_format, WikReview.errorText(e.error))
            }
            catch (e: Exception) {
                Log.w(TAG, "open unreachable: ${e::class.java.simpleName}")
                HubOnly.unreachableText(e, origin)
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                // On failure the toast is shown and the queue is reloaded, so the user is not left
                // without a screen.
                if (d == null) { host.toast(warn!!); open(origin); return@withContext }
                showCopy(r, d!!)
            }
        }
    }

    /** The opened report's copy, rendered as plain text rows. */
    private fun showCopy(r: Report, d: JSONObject) {
        // This font offset scales every text size in the copy through SizeTokens.
        val font = DisplayPrefs.getFontOffset(host.applicationContext)
        val pad = host.resources.getDimensionPixelSize(R.dimen.frame_pad)
        val col = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            // The sides get three frame pads and the top and bottom one. For example, a 16 px pad
            // gives 48 px side insets.
            SizeTokens.framePadVertLR(this, pad * INSET_STEPS, pad, pad * INSET_STEPS, pad)
        }
        // Optional; when it is missing, only the note row is dropped.
        val rep = d.optJSONObject("report")
        // The header is built from the list's Report, not from the opened reply, so it matches
        // what the moderator confirmed.
        col.addView(plain(tr(R.string.modreview_head_format,
            who(r.reporterName, r.reporterAccount), time(r.createdAt),
            who(r.senderName, r.senderAccount), roomWord(r)),
            SizeTokens.secondary(font), R.color.c_subtext, pad))
        val note = rep?.let { str(it, "note") }.orEmpty()
        if (note.isNotBlank()) {
            col.addView(plain(tr(R.string.modreview_note_format, WikReview.inert(note)),
                SizeTokens.secondary(font), R.color.c_subtext, pad))
        }
        // Falls back to an empty array even though openCopy already checked the type.
        val rows = d.opt("rows") as? JSONArray ?: JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // Only a JSON boolean true marks the row; the string "true" or the number 1 does not.
            val reported = row.opt("reported") == true
            val sender = row.optJSONObject("sender")
            // Row header: sender, time, any later change, and the reported mark.
            val bits = ArrayList<String>()
            bits += who(sender?.let { str(it, "name") }.orEmpty(),
                sender?.let { str(it, "account") }.orEmpty())
            // created_at goes through msOf, so a seconds value and a milliseconds value both
            // display correctly. A missing or 0 value shows "?".
            bits += time(msOf(row.optLong("created_at", 0)))
            sinceWord(str(row, "since"))?.let { bits += it }
            if (reported) bits += tr(R.string.modreview_reported_mark)
            // The reported message's header uses the main text colour and the others the subdued
            // colour, so it stands out among its neighbours.
            col.addView(plain(bits.joinToString(" · "), SizeTokens.secondary(font),
                if (reported) R.color.c_text else R.color.c_subtext, 0))
            // Empty text adds no body row, so a message with only files shows just its header and
            // file lines.
            val text = str(row, "text")
            if (text.isNotEmpty()) {
                col.addView(plain(WikReview.inert(text), SizeTokens.body(font), R.color.c_text, 0))
            }
            (row.opt("files") as? JSONArray)?.let { files ->
                for (j in 0 until files.length()) {
                    val f = files.optJSONObject(j) ?: continue
                    // Negative sizes are clamped to 0 before formatting.
                    val size = Formatter.formatShortFileSize(
                        host, f.optLong("size", 0).coerceAtLeast(0))
                    // Name and declared type are made inert before display.
                    col.addView(plain(tr(R.string.modreview_file_format,
                        WikReview.inertName(str(f, "name")),
                        WikReview.inertName(str(f, "mime")), size),
                        SizeTokens.secondary(font), R.color.c_text, 0))
                }
            }
            // The empty micro-size row with a one-pad bottom margin separates one message from the
            // next.
            col.addView(plain("", SizeTokens.micro(font), R.color.c_subtext, pad))   // spacer
        }
        // Hold goes to a confirmation, close to the outcome picker, and back to a freshly loaded
        // open queue.
        val b = AlertDialog.Builder(host)
            .setTitle(tr(R.string.modreview_view_title_format, WikReview.reasonWord(r.reason)))
            .setView(ScrollView(host).apply { addView(col) })
            .setPositiveButton(tr(R.string.modreview_hold_button)) { _, _ -> confirmHold(r) }
            .setNegativeButton(tr(R.string.modreview_close_button)) { _, _ -> pickOutcome(r) }
            .setNeutralButton(tr(R.string.modreview_back_button)) { _, _ -> open(origin) }
        WikDialogs.dress(secure(b))
    }

    /**
     * Every dialog in this class passes through this wrapper, so all share the same WikReview
     * dialog setup.
     */
    private fun secure(b: AlertDialog.Builder): AlertDialog = WikReview.secureDialog(b)

    private fun chooseSecure(title: String, labels: List<String>, onPick: (Int) -> Unit) {
        WikReview.chooseSecure(host, title, labels, onPick)
    }

    /** Plain, themed text row for the copy view — no links, not selectable. */
    private fun plain(text: String, textSize: Float, color: Int, bottomPadPx: Int): TextView =
        TextView(host).apply {
            this.text = text
            this.textSize = textSize
            setTextColor(ThemeModule.get().ink(color))
            // No auto-linking, no clickable links and no selection keep text supplied by the
            // server from becoming live links or being selected in the view.
            autoLinkMask = 0
            setLinksClickable(false)
            setTextIsSelectable(false)
            // Only bottom padding is set. Callers pass pad for a section break and 0 for tight
            // rows.
            SizeTokens.framePadLR(this, 0, 0, 0, bottomPadPx)
        }

    private fun confirmHold(r: Report) {
        val name = who(r.senderName, r.senderAccount)
        // A reply whose "new" field is exactly false means the hub had already held this message,
        // which changes the toast; any other reply counts as a fresh hold. Cancel here, unlike the
        // open confirmation, reloads the queue.
        val b = AlertDialog.Builder(host)
            .setTitle(tr(R.string.modreview_hold_title_format, name))
            .setMessage(tr(R.string.modreview_hold_body_format, name, server()))
            .setPositiveButton(tr(R.string.modreview_hold_button)) { _, _ ->
                write("hold", { WikApi.reviewHold(host.applicationContext, origin, r.id, r.messageId) }) { d ->
                    if (d.opt("new") == false) tr(R.string.modreview_already_held_toast_format, name)
                    else tr(R.string.modreview_held_toast_format, name)
                }
            }
            .setNegativeButton(tr(R.string.common_cancel_button)) { _, _ -> open(origin) }
        WikDialogs.dress(secure(b))
    }

    /** Close needs an outcome. */
    private fun pickOutcome(r: Report) {
        // The picker labels and the value sent to the hub both come from this one list in the same
        // order, so the picked index selects the matching outcome.
        val outcomes = WikConstants.REVIEW_CLOSE_OUTCOMES
        chooseSecure(tr(R.string.modreview_close_title), outcomes.map { outcomeWord(it) }) { i ->
            write("close", { WikApi.reviewClose(host.applicationContext, origin, r.id, r.messageId, outcomes[i]) }) {
                tr(R.string.modreview_closed_toast)
            }
        }
    }

    /**
     * Shared runner for calls that change state on the hub. call runs on IO, word turns a
     * successful reply into toast text, and what names the action only in logs. Every outcome ends
     * in a toast and a reloaded open queue.
     */
    private fun write(what: String, call: () -> JSONObject, word: (JSONObject) -> String) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val warn = try {
                val json = call()
                Log.i(TAG, "$what ok")
                word(json)
            } catch (e: CancellationException) { throw e }
            catch (e: ApiError) {
                Log.w(TAG, "$what refused ${e.code} ${e.error}")
                tr(R.string.common_not_done_format, WikReview.errorText(e.error))
            }
            catch (e: Exception) {
                Log.w(TAG, "$what unreachable: ${e::class.java.simpleName}")
                HubOnly.unreachableText(e, origin)
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                host.toast(warn)
                open(origin)   // refresh the queue either way
            }
        }
    }

    /** The copy log's head and chain check, shown read-only. */
    private fun verify() {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val body = try {
                val json = WikApi.reviewVerify(host.applicationContext, origin)
                // Only a JSON boolean true counts as ok, so a missing field reads as a broken log.
                val ok = json.opt("ok") == true
                val brokenAt = (json.opt("broken_at") as? Number)?.toLong() ?: 0
                // Uses anomaly_count if present, then the length of an anomalies array, then 0.
                // For example, no count with a three-item array gives 3.
                val anomalies = (json.opt("anomaly_count") as? Number)?.toLong()
                    ?: (json.opt("anomalies") as? JSONArray)?.length()?.toLong() ?: 0
                // A missing head gives an empty string, and only its first HEAD_SHOWN characters
                // are shown.
                val head = WikReview.inertName(str(json, "head").take(HEAD_SHOWN))
                Log.i(TAG, "verify ok=$ok anomalies=${anomalies > 0}")
                // A broken chain takes precedence, so anomalies are reported only when ok is true.
                // brokenAt shows 0 when the hub sent no position.
                when {
                    !ok -> tr(R.string.modreview_log_broken_body_format, brokenAt)
                    anomalies > 0 -> tr(R.string.modreview_log_anomalies_format, anomalies, head)
                    else -> tr(R.string.modreview_log_ok_body_format, head)
                }
            } catch (e: CancellationException) { throw e }
            catch (e: ApiError) {
                Log.w(TAG, "verify refused ${e.code} ${e.error}")
                tr(R.string.common_not_done_format, WikReview.errorText(e.error))
            }
            catch (e: Exception) {
                Log.w(TAG, "verify unreachable: ${e::class.java.simpleName}")
                HubOnly.unreachableText(e, origin)
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                val b = AlertDialog.Builder(host)
                    .setTitle(tr(R.string.modreview_log_title))
                    .setMessage(body)
                    .setPositiveButton(tr(R.string.common_close_button)) { _, _ -> open(origin) }
                WikDialogs.dress(secure(b))
            }
        }
    }

    /**
     * Every text field arrives through str and is empty rather than null, and createdAt is already
     * in milliseconds.
     */
    private class Report(val id: String, val createdAt: Long, val status: String,
        val outcome: String, val reason: String, val messageId: String,
        val roomName: String, val roomKind: String,
        val reporterName: String, val reporterAccount: String,
        val senderName: String, val senderAccount: String)

    /** Parse one list row, refusing a malformed id. */
    private fun parse(o: JSONObject?): Report? {
        if (o == null) return null
        val id = str(o, "id")
        /**
         * Rows are kept only if isReportId accepts the id, so every id later sent to open, hold
         * and close has passed that check.
         */
        if (!WikReview.isReportId(id)) return null
        val room = o.optJSONObject("room")
        val reporter = o.optJSONObject("reporter")
        val sender = o.optJSONObject("sender")
        /**
         * A missing room, reporter or sender object leaves its fields empty instead of rejecting
         * the row.
         */
        return Report(id, msOf(o.optLong("created_at", 0)), str(o, "status"), str(o, "outcome"),
            str(o, "reason"), str(o, "message_id"),
            room?.let { str(it, "name") }.orEmpty(), room?.let { str(it, "kind") }.orEmpty(),
            reporter?.let { str(it, "name") }.orEmpty(), reporter?.let { str(it, "account") }.orEmpty(),
            sender?.let { str(it, "name") }.orEmpty(), sender?.let { str(it, "account") }.orEmpty())
    }

    /**
     * Uses the name, then shortAccount of the account, then "?" when both are blank. The chosen
     * text is passed through inertName.
     */
    private fun who(name: String, account: String): String =
        WikReview.inertName(name.ifBlank { WikReview.shortAccount(account).ifBlank { "?" } })
    /**
     * The dm kind takes precedence over the name, and a non-dm room with a blank name is shown as
     * gone.
     */
    private fun roomWord(r: Report): String = when {
        r.roomKind == "dm" -> tr(R.string.modreview_dm_label)
        r.roomName.isBlank() -> tr(R.string.modreview_room_gone_label)
        else -> WikReview.inertName(r.roomName)
    }
    /**
     * Unknown outcomes, including an empty one, fall back to the generic closed word.
     */
    private fun outcomeWord(o: String) = tr(when (o) {
        "expired" -> R.string.modreview_outcome_expired
        "held" -> R.string.modreview_outcome_held
        "no_action" -> R.string.modreview_outcome_no_action
        "invalid" -> R.string.modreview_outcome_invalid
        else -> R.string.modreview_outcome_closed
    })
    private fun sinceWord(s: String): String? = when (s) {
        "edited" -> tr(R.string.modreview_since_edited)
        "cleared" -> tr(R.string.modreview_since_cleared)
        "deleted" -> tr(R.string.modreview_since_deleted)
        else -> null   // other values get no label
    }
    /**
     * Zero or negative times show "?". Other times use the device locale's short date and time
     * format.
     */
    private fun time(ms: Long): String = if (ms > 0)
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms)) else "?"
    /**
     * Any value that is not a string, including numbers and JSON null, reads as an empty string.
     */
    private fun str(o: JSONObject, k: String): String = (o.opt(k) as? String).orEmpty()
    /** Values are epoch-milliseconds; values below 1e11 are read as seconds. */
    private fun msOf(v: Long): Long = if (v in 1..99_999_999_999L) v * 1000 else v
}
