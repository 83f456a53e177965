/*
 * Builds the dialogs that save one value to the hub and runs each save through one pipeline. A
 * dialog creates a `Flow`, and `submit` runs the call on the IO dispatcher while a deadline is
 * posted on the main looper. The reply, a failure or the deadline is handed to `Book`, which turns
 * it into an `Outcome`. `Book` settles only the newest generation, and each generation at most
 * once. `apply` then shows the outcome in the status line, the positive button or a toast.
 * `FIELDS` says how the stored value is read from each kind of reply. `linkAdd` also checks, on a
 * retry, whether the earlier attempt already created the link.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One save behaviour for every dialog that writes a single value to the hub:
 * a status line, a deadline, and exactly one outcome per request.
 */
object FieldSave {

    /** How long a request may run before the dialog reports it as not saved. */
    const val DEADLINE_MS = 20_000L

    /**
     * Joins the parts of a multi-key field in `parts`. It is a control character, so it is not
     * expected in text a person types.
     */
    const val FIELD_SEP = "\u001f"

    /**
     * Horizontal inset of the status line in dp. `statusLine` turns it into pixels, rounding to
     * the nearest whole pixel.
     */
    const val INSET_DP = 4

    const val TAG = "WikSave"

    /** Text input for web addresses, without suggestions. */
    const val URI_INPUT = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or
        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

    /**
     * Null when the object is null, the key is absent, or the value is not a String, for example a
     * number. A stored number is therefore treated as unreadable.
     */
    fun storedString(o: JSONObject?, key: String): String? = o?.opt(key) as? String

    /** The values of [keys] joined by [FIELD_SEP], or null if any of them is missing. */
    private fun parts(o: JSONObject?, keys: List<String>): String? {
        // The `return null` inside `map` leaves `parts` itself at the first missing key. For keys
        // slug and name with name absent, the result is null, not just the slug.
        val vals = keys.map { storedString(o, it) ?: return null }
        return vals.joinToString(FIELD_SEP)
    }

    /** How each field's stored value is read from the hub's reply; null when the
     *  reply does not carry it. */
    val FIELDS: Map<String, (JSONObject) -> String?> = mapOf(
        "room_website" to { s -> storedString(s.optJSONObject("room"), "website") },
        "room_description" to { s -> storedString(s.optJSONObject("room"), "description") },
        "room_name" to { s -> storedString(s.optJSONObject("room"), "name") },
        "room_rename" to { s -> parts(s.optJSONObject("room"), listOf("slug", "name")) },
        "link_edit" to { s -> parts(s.optJSONObject("app"), listOf("label", "url", "description")) },
        "app_website" to { s -> storedString(s.optJSONObject("app"), "website") },
        "room_country" to { s -> storedString(s.optJSONObject("room"), "country") },
        "profile_name" to { s -> if (s.opt("ok") == true) storedString(s, "label") else null },
        "profile_bio" to { s -> storedString(s, "bio") },
        "room_language" to { s -> storedString(s.optJSONObject("room"), "language") },
        "room_icon" to { s -> storedString(s.optJSONObject("room"), "icon") },
        "link_add" to { s -> parts(s.optJSONObject("app"), listOf("id", "url")) },
        "identity_publish" to { s -> if (s.opt("ok") == true) "ok" else null }
    )

    /**
     * Throws `IllegalStateException` for a name not in `FIELDS`, so a misspelled field fails when
     * its dialog is built, not when the reply arrives.
     */
    fun field(name: String) = FIELDS[name] ?: error("no field spec $name")

    /** Why a save did not complete. */
    data class Reason(val kind: String, val code: String = "", val words: String = "")

    /** The sentence shown for a failed save. */
    fun reasonText(r: Reason, origin: String): String = when (r.kind) {
        "refused" -> WikErrors.text(r.code)
        "shape" -> tr(R.string.error_bad_answer)
        else -> r.words.ifBlank { tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin)) }
    }

    /** An [ApiError] is a refusal by the hub; anything else means it could not be reached. */
    fun reasonOf(e: Throwable, origin: String = ""): Reason = when (e) {
        is ApiError -> Reason("refused", e.error.ifBlank { "http_${e.code}" })
        else -> Reason("unreachable", words = if (origin.isBlank()) "" else HubOnly.unreachableText(e, origin))
    }

    /** A settled request. */
    sealed class Outcome {
        /**
         * `close` carries `Book.open` at the time of the reply, so an accepted save closes the
         * dialog only if the dialog is still showing.
         */
        data class Accept(val value: String, val close: Boolean) : Outcome()
        data class NotSaved(val reason: Reason) : Outcome()
        data class Toast(val reason: Reason) : Outcome()
        /** A failure for a request whose deadline was already reported. */
        object Quiet : Outcome()
        /** A superseded request, or a settled one. Nothing happens for it. */
        object Drop : Outcome()

        /** The name the log line uses for this outcome. */
        val kind: String
            get() = when (this) {
                is Accept -> "accept"
                is NotSaved -> "not_saved"
                is Toast -> "toast"
                // `Drop` and `Quiet` are objects, so they are matched by identity, without `is`.
                Drop -> "drop"
                Quiet -> "quiet"
            }
    }

    /** Keeps track of which request is the latest and which have been settled,
     *  so only the latest one decides what the dialog shows. */
    class Book {
        /**
         * Counts generations handed out by `start`. `newest` is always set to the latest one.
         */
        private var n = 0
        private var newest = 0
        /**
         * Generations that already produced a final outcome. A second reply, failure or deadline
         * for one of them yields `Drop`.
         */
        private val settled = HashSet<Int>()
        /**
         * Generations whose deadline fired. A later failure for one of them is quiet, but a later
         * reply can still be accepted.
         */
        private val timedOut = HashSet<Int>()
        /**
         * Set by `start` and cleared by an accept, a failure or a deadline. `Flow.submit` and
         * `editField` refuse to send while it is true.
         */
        var busy: Boolean = false
            private set
        /** False once the dialog is gone; failures are then shown as a toast. */
        var open: Boolean = true
            private set

        /**
         * An open dialog shows the reason in its status line. After dismissal there is nowhere to
         * show it, so a toast is used instead.
         */
        private fun failed(r: Reason) = if (open) Outcome.NotSaved(r) else Outcome.Toast(r)

        /** Open a request, and return its generation. */
        fun start(): Int {
            n += 1
            newest = n
            busy = true
            return n
        }

        /** A reply arrived. [stored] is the settled value, or null for a reply
         *  that could not be read -- which is a failure, not a success with
         *  nothing in it. */
        fun answer(seq: Int, stored: String?): Outcome {
            // For example, seq 1 times out and the user retries as seq 2. When seq 1's reply
            // arrives later, it is not `newest` and is dropped. A late reply for the newest seq
            // after its deadline still passes this check and is accepted.
            if (seq != newest || seq in settled) return Outcome.Drop
            // An unreadable reply goes through `fail`, so it is settled and logged like any other
            // failure.
            if (stored == null) return fail(seq, Reason("shape"))
            settled += seq
            busy = false
            return Outcome.Accept(stored, open)
        }

        /**
         * Settles `seq` as failed, unless it is stale or already settled.
         */
        fun fail(seq: Int, reason: Reason): Outcome {
            if (seq != newest || seq in settled) return Outcome.Drop
            settled += seq
            busy = false
            // The deadline has already reported this request.
            return if (seq in timedOut) Outcome.Quiet else failed(reason)
        }

        /**
         * Reports a timeout once per generation. It never marks the generation settled, so a reply
         * arriving later can still be accepted or failed quietly.
         */
        fun deadline(seq: Int): Outcome {
            if (seq != newest || seq in settled || seq in timedOut) return Outcome.Drop
            timedOut += seq
            busy = false
            return failed(Reason("timeout"))
        }

        /**
         * Only marks the dialog as gone. Requests still in flight continue; later failures become
         * toasts, and accepted results no longer call dismiss.
         */
        fun cancel() {
            open = false
        }
    }

    /** Replaces the background call in tests; it is handed the call and the delivery. */
    @VisibleForTesting
    internal var runnerForTest: ((() -> JSONObject, (Result<JSONObject>) -> Unit) -> Unit)? = null

    /** A status line for a dialog, hidden until there is something to say. */
    fun statusLine(host: WikActivity): TextView {
        val view = TextView(host)
        val fontOffset = DisplayPrefs.getFontOffset(host.applicationContext)
        view.textSize = SizeTokens.body(fontOffset)
        view.setTextColor(host.getColor(R.color.c_subtext))
        val density = host.resources.displayMetrics.density
        // Rounds to the nearest pixel. At density 2.75, 4 dp gives 4*2.75+0.5 = 11.5, which
        // truncates to 11 px.
        val inset = (INSET_DP * density + 0.5f).toInt()
        SizeTokens.framePadLR(view, inset, (8 * density + 0.5f).toInt(), inset, 0, fontOffset)
        // A polite live region makes accessibility services announce each new status text.
        view.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Hidden until `say` or a validation message gives it text.
        view.visibility = View.GONE
        view.tag = "wik_pin_below_scroll"
        return view
    }

    /**
     * The whole pipeline: status, deadline, one settlement, one classification.
     *
     * The call runs off the main thread; its reply is handled on the main thread.
     */
    class Flow(
        private val host: WikActivity,
        private val origin: String,
        private val tag: String,
        private val dismiss: () -> Unit,
        private val status: TextView,
        private val save: TextView?,
        private val answer: (JSONObject) -> String?,
        private val onSaved: (key: String, JSONObject) -> Unit
    ) {
        /**
         * Called after every outcome, including `Drop` and `Quiet`, after `apply` has acted on it.
         */
        var onOutcome: ((Outcome) -> Unit)? = null

        val book = Book()
        /**
         * The deadline runnable is posted here, so deadlines and deliveries both run on the main
         * thread and `book` is only touched there.
         */
        private val main = Handler(Looper.getMainLooper())

        private fun say(t: String) {
            status.text = t
            // An empty string hides the line instead of leaving a blank gap.
            status.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * Logs the outcome with the milliseconds since `submit` began, then updates the dialog.
         * `got` is only passed for a parsed reply, so an accept always has it.
         */
        private fun apply(seq: Int, o: Outcome, t0: Long, extra: String = "", got: JSONObject? = null) {
            Log.i(TAG, "$tag seq=$seq ${o.kind} ms=${SystemClock.elapsedRealtime() - t0}$extra")
            when (o) {
                is Outcome.Accept -> {
                    if (o.close) dismiss()
                    if (got != null) onSaved(o.value, got)
                }
                is Outcome.NotSaved -> {
                    // A failure restores the button, relabelled as a retry, so the user can send
                    // again.
                    say(tr(R.string.fieldsave_not_saved_format, reasonText(o.reason, origin)))
                    save?.isEnabled = true
                    save?.text = tr(R.string.web_signin_try_again_button)
                }
                is Outcome.Toast -> {
                    // A toast needs a live activity, so the message is skipped once the host is
                    // finishing or destroyed.
                    if (!host.isFinishing && !host.isDestroyed) {
                        android.widget.Toast.makeText(
                            host,
                            tr(R.string.fieldsave_not_saved_format, reasonText(o.reason, origin)),
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }
                Outcome.Drop, Outcome.Quiet -> Unit
            }
            onOutcome?.invoke(o)
        }

        fun submit(len: Int, call: () -> JSONObject) {
            // A second tap while a request is in flight is ignored. After a deadline, `busy` is
            // false again, so a retry gets a new generation.
            if (book.busy) return
            val seq = book.start()
            val t0 = SystemClock.elapsedRealtime()
            say(tr(R.string.username_saving_label))
            save?.isEnabled = false
            Log.i(TAG, "$tag seq=$seq start len=$len")

            // Captures this call's `seq` and `t0`, so a deadline only ever speaks for its own
            // request.
            val deadline = Runnable { apply(seq, book.deadline(seq), t0) }
            main.postDelayed(deadline, DEADLINE_MS)

            val deliver: (Result<JSONObject>) -> Unit = deliver@{ res ->
                main.removeCallbacks(deadline)
                res.fold(
                    { got ->
                        val stored = try { answer(got) } catch (e: ApiError) {
                            val reason = reasonOf(e, origin)
                            apply(seq, book.fail(seq, reason), t0, " why=${reason.kind} code=${reason.code}"); return@deliver
                        } catch (e: Exception) { null }
                        val outcome = book.answer(seq, stored)
                        apply(seq, outcome, t0, if (outcome is Outcome.Accept) " stored_len=${outcome.value.length}" else "", got)
                    },
                    { e ->
                        val reason = reasonOf(e, origin)
                        apply(seq, book.fail(seq, reason), t0, " why=${reason.kind}" + if (reason.code.isNotEmpty()) " code=${reason.code}" else ""); return@deliver
                    }
                )
            }

            // In tests the runner decides when and on which thread `deliver` runs, and no
            // coroutine is started.
            val runner = runnerForTest
            if (runner != null) {
                runner(call, deliver)
                return
            }
            host.lifecycleScope.launch(Dispatchers.IO) {
                val res = try {
                    Result.success(call())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                // Results are handed back on the main thread, matching the deadline's thread.
                withContext(Dispatchers.Main) { deliver(res) }
            }
        }
    }

    /** A save that needs no input: it is sent as soon as the dialog shows, and
     *  the positive button sends it again. */
    fun pickSave(
        host: WikActivity, title: String, origin: String, tag: String,
        send: () -> JSONObject, answer: (JSONObject) -> String?,
        onSaved: (String, JSONObject) -> Unit
    ): Flow {
        // Has no input field; the dialog body is only the status line.
        val status = statusLine(host)
        val view = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
        }
        WikText.dress(view)
        val d = AlertDialog.Builder(host).setTitle(title).setView(view)
            .setPositiveButton(tr(R.string.web_signin_try_again_button), null)
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(d)
        val button = d.getButton(DialogInterface.BUTTON_POSITIVE)
        return Flow(host, origin, tag, { d.dismiss() }, status, button, answer, onSaved)
            .also { f ->
                d.setOnDismissListener { f.book.cancel() }
                // Replacing the listener stops the button from closing the dialog, so it acts as
                // "try again".
                button?.setOnClickListener { f.submit(0) { send() } }
                // Sends at once; the length in the log is 0 because nothing was typed.
                f.submit(0) { send() }
            }
    }

    /**
     * Builds a one-line text dialog. Validation, the unchanged check and the send all use the
     * trimmed text, and both the button and the keyboard's Done action run the same attempt.
     */
    fun editField(
        host: WikActivity,
        title: String,
        hint: String,
        current: String,
        max: Int,
        uri: Boolean,
        origin: String,
        tag: String,
        /** Checked before sending; a non-empty result is shown and nothing is sent. */
        validate: ((String) -> String?)? = null,
        send: (String) -> JSONObject,
        answer: (JSONObject) -> String?,
        /** True when the text needs no save; the dialog then just closes. */
        unchanged: ((String) -> Boolean)? = null,
        /** The positive button's caption. */
        okLabel: String = tr(R.string.common_save_label),
        onSaved: (key: String, JSONObject) -> Unit
    ): Flow {
        val input = EditText(host).apply {
            setText(current)
            this.hint = hint
            inputType = if (uri) URI_INPUT
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // `max` limits what can be typed or pasted, so the sent text is at most `max`
            // characters.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max))
            setSingleLine(); imeOptions = EditorInfo.IME_ACTION_DONE
            // Puts the cursor after the existing text.
            setSelection(text.length)
        }
        val status = statusLine(host)
        val body = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(WikDialogs.wrapInput(host, input))
            addView(status)
        }
        WikText.dress(body)
        // No click listener on the positive button here, so tapping it does not
        // close the dialog by itself; the listener is set below.
        val d = AlertDialog.Builder(host).setTitle(title).setView(body)
            .setPositiveButton(okLabel, null)
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(d)
        val saveButton = d.getButton(DialogInterface.BUTTON_POSITIVE)
        val flow = Flow(host, origin, tag, { d.dismiss() }, status, saveButton, answer, onSaved)
        // Dismissal, by cancel, back or the accept path, marks the book closed, so later failures
        // become toasts.
        d.setOnDismissListener { flow.book.cancel() }

        val trySave: () -> Unit = trySave@{
            // Avoids validating or closing while a request is in flight.
            if (flow.book.busy) return@trySave
            val trimmed = input.text.toString().trim()
            val invalid = validate?.invoke(trimmed)
            // Only a non-empty message blocks; an empty string from `validate` counts as valid.
            if (invalid != null && invalid.isNotEmpty()) {
                status.text = invalid
                status.visibility = View.VISIBLE
            } else if (unchanged != null && unchanged(trimmed)) {
                d.dismiss()
            } else {
                flow.submit(trimmed.length) { send(trimmed) }
            }
        }
        saveButton?.setOnClickListener { trySave() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                trySave()
                true
            } else false
        }
        return flow
    }

    /** The id of an entry in [now] that is not in [before] and whose address
     *  matches [url], comparing scheme and host without regard to case. */
    fun appeared(before: Set<String>, now: List<Pair<String, String>>, url: String): String? {
        fun norm(s: String): String {
            val t = s.trim().trimEnd('/')
            val i = t.indexOf("://")
            if (i < 0) return t
            val start = i + 3
            val rest = t.substring(start)
            val slash = rest.indexOf('/')
            val hostPart = if (slash < 0) rest else rest.substring(0, slash)
            val path = if (slash < 0) "" else rest.substring(slash)
            return t.substring(0, start).lowercase(Locale.ROOT) + hostPart.lowercase(Locale.ROOT) + path
        }
        val want = norm(url)
        // Returns the first new entry that matches; ids present before the first attempt are never
        // returned.
        return now.firstOrNull { (id, u) -> id !in before && norm(u) == want }?.first
    }

    fun linkAdd(host: WikActivity, origin: String, roomKey: String, content: View, url: EditText, label: EditText, about: EditText, reload: () -> Unit) {
        val status = statusLine(host)
        val container = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; addView(content); addView(status) }
        val d = AlertDialog.Builder(host).setTitle(tr(R.string.apps_external_link_label)).setView(container)
            .setPositiveButton(tr(R.string.common_save_label), null)
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        WikDialogs.dress(d)
        // Logs only the first 8 characters of the room key. `reload` runs on success only if the
        // activity is still alive.
        val flow = Flow(host, origin, "link add room=${roomKey.take(8)}", { d.dismiss() }, status,
            d.getButton(DialogInterface.BUTTON_POSITIVE), field("link_add")) { _, _ -> if (!host.isFinishing && !host.isDestroyed) reload() }
        d.setOnDismissListener { flow.book.cancel() }
        // Ids of the room's external links before the first attempt, read on the background
        // thread.
        var snapshot: Set<String>? = null
        // Set once an attempt has started, so a later submit is treated as a retry and checks for
        // a link created by the earlier one.
        var within = false
        d.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            val u = url.text.toString().trim(); val l = label.text.toString().trim(); val desc = about.text.toString().trim()
            // A refused address is reported in the status line and nothing is sent.
            if (!WikApps.linkOk(u)) { status.text = tr(R.string.apps_link_refused_toast); status.visibility = View.VISIBLE; return@setOnClickListener }
            flow.submit(u.length) {
                // Runs on the flow's background thread.
                val app = host.applicationContext; val gen = AccountScope.gen(origin)
                val read = { WikApps.roomApps(app, origin, roomKey).apps.filter { !it.isHosted } }
                val base = snapshot
                if (within && base != null) {
                    // A retry: if the earlier attempt already created the link, accept it.
                    appeared(base, read().map { it.id to it.url }, u)?.let { id ->
                        Log.i(TAG, "link add room=${roomKey.take(8)}: the earlier attempt landed (id=${id.take(8)}) -- accepted, not sent again")
                        // Builds a reply in the shape `link_add` reads, with `app.id` and
                        // `app.url`, so it is accepted as if the hub had answered.
                        return@submit JSONObject().put("app", JSONObject().put("id", id).put("url", u))
                    }
                } else snapshot = read().map { it.id }.toSet()
                // Set before the request goes out, so the next attempt checks
                // whether this one landed.
                within = true
                val r = WikApi.call(app, origin, "POST", "/rooms/${Uri.encode(roomKey)}/apps/link",
                    JSONObject().put("url", u).put("label", l).put("description", desc))
                // A reply for an account that changed meanwhile is thrown away. The thrown error
                // reaches `deliver` as a failure.
                if (AccountScope.isStale(origin, gen, "link add")) throw AccountScope.staleError()
                r
            }
        }
    }
}
