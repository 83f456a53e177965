/*
 * Finds `@name` mentions in message text, resolves a tapped name to an account, and runs the
 * dialog where the user picks their own name. `scan` and `syntaxOk` share the `PLAIN` and `DOMAIN`
 * patterns, so a mention is only linked if the editor would also accept that name. `open` and the
 * editor move network calls onto `Dispatchers.IO` inside the activity's `lifecycleScope`, then
 * return to `Dispatchers.Main` to touch views. Before doing so they check that the activity or
 * dialog is still alive. The editor needs a hub session from `hubSession`; without one it only
 * shows an unreachable state and sends nothing.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wik usernames: `@plain` names and `@x.sol/.skr/.sns` domains — finding
 * them in text, opening them, and the name editor.
 */
object WikUsernames {

    /** Log tag, e.g. for `adb logcat -s WikName:*`. */
    const val TAG = "WikName"

    /**
     * `@plain` or `@x.sol`. The preceding-char guard keeps mail addresses
     * and `&@word` out; the body is letters/digits/underscore/hyphen/dot,
     * narrowed to a plain name afterwards ([PLAIN]) unless it is a domain.
     */
    private val AT_RE: Pattern =
        Pattern.compile("(?<![\\p{L}\\p{N}_&/@.])@([A-Za-z0-9_.-]+)")

    /** A plain name: a letter, then 2 to 19 letters, digits or underscores. */
    private val PLAIN = Regex("^[A-Za-z][A-Za-z0-9_]{2,19}$")

    /** A domain name ending in .sol, .skr or .sns. */
    private val DOMAIN = Regex("^[a-z0-9_-]{1,32}\\.(sol|skr|sns)$")

    /** Is [raw] a well-formed plain name or domain name? */
    fun syntaxOk(raw: String): Boolean =
        PLAIN.matches(raw) || (raw.length <= 40 && DOMAIN.matches(raw))

    /** Is [raw] a domain name of at most 40 characters? */
    fun isDomain(raw: String): Boolean = raw.length <= 40 && DOMAIN.matches(raw)

    /** One `@name` inside a message: char range and the bare lowercased name. */
    class Hit(val start: Int, val end: Int, val name: String)

    /**
     * Each `@name` in [text] that is not already inside a linkified span
     * ([skip]).
     */
    fun scan(text: String, skip: List<IntRange>): List<Hit> {
        // A text with no '@' skips the regex entirely and returns the shared empty list.
        if (text.indexOf('@') < 0) return emptyList()
        val out = ArrayList<Hit>()
        val m = AT_RE.matcher(text)
        while (m.find()) {
            val start = m.start()
            // A match is dropped when its '@' falls inside any skip range, with both ends
            // inclusive; for example, a start of 10 is skipped by 5..10 but not by 11..20.
            if (skip.any { start <= it.last && it.first <= start }) continue
            val body = m.group(1) ?: continue
            // Trim terminal punctuation so "@name." still opens "name".
            // Domains keep their dots; plain names stop at the first
            // character outside [A-Za-z0-9_].
            val core = body.trimEnd('.', '-')
            // The domain test uses the lowercased text because `DOMAIN` only allows lowercase, so
            // "@Bob.SOL" counts as a domain. The name keeps its original case until the `Hit` is
            // built.
            val name = if (isDomain(core.lowercase(Locale.ROOT))) {
                core
            } else {
                // For a non-domain, the name is cut at the first character outside [A-Za-z0-9_].
                // For example, "@ann.b" gives "ann", and "@Al" gives "Al", which fails `PLAIN` (it
                // needs 3 to 20 characters) and is dropped.
                val plain = core.takeWhile {
                    it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_'
                }
                if (PLAIN.matches(plain)) plain else null
            } ?: continue
            // The end is computed from the kept name, not from the regex match, so trimmed dots,
            // hyphens or a cut-off tail are left out of the span. For example, "@name." at 0 gives
            // the range 0..5, covering "@name".
            val end = start + 1 + name.length
            // The stored name is always lowercase, even though the range covers the text as typed.
            out.add(Hit(start, end, name.lowercase(Locale.ROOT)))
        }
        return out
    }

    /**
     * Resolve [name] to an account and open it, or toast why not.
     */
    fun open(context: Context, name: String) {
        // A context with no activity behind it has no lifecycle scope to run the lookup in, so the
        // tap only logs.
        val activity = WikLinks.activityOf(context) ?: run {
            Log.w(TAG, "tap name=$name: no activity behind the view -- nothing opened")
            return
        }
        // When the "usernames" feature is off, taps are logged and ignored before any network
        // call.
        if (!WikFeatures.isOn("usernames")) {
            Log.i(TAG, "tap name=$name: flag usernames off -- nothing opened")
            return
        }
        Log.i(TAG, "tap name=$name")
        val app = activity.applicationContext
        // The application context is handed to the API calls; the activity is only touched again
        // on the main thread after it is checked.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // `origin` is declared outside the try so the `IOException` branch can include it in
            // the unreachable message.
            var origin = ""
            val outcome = try {
                origin = WikApi.socialOrigin(app) ?: ""
                if (origin.isBlank()) {
                    "" to tr(R.string.wall_no_server_this_phone_knows_carries_label)
                } else {
                    WikApi.usernameAccount(app, origin, name) to ""
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of being caught below
                // and shown as an unreadable answer.
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "open name=$name -> ${if (e.code == 404) "unknown" else "failed ${e.code} ${e.error}"}")
                "" to if (e.code == 404) {
                    tr(R.string.username_unknown_toast_format, name)
                } else {
                    tr(R.string.common_not_done_format, WikErrors.text(e.error))
                }
            } catch (e: IOException) {
                Log.w(TAG, "open name=$name -> failed: $e")
                "" to HubOnly.unreachableText(e, origin)
            } catch (e: Exception) {
                // Any other failure means the answer could not be read.
                Log.w(TAG, "open name=$name -> unreadable answer: $e")
                "" to tr(R.string.hashtag_answer_unreadable_label)
            }
            // `outcome` pairs an account with a message: a non-blank account means success, and a
            // blank account carries the reason in the message.
            val account = outcome.first
            val message = outcome.second
            withContext(Dispatchers.Main) {
                // The result is dropped if the activity closed while the lookup was running.
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                // A blank account with no message (for example, an empty answer from the lookup)
                // still shows the unknown-name toast.
                if (account.isBlank()) {
                    Toast.makeText(activity,
                        if (message.isBlank()) tr(R.string.username_unknown_toast_format, name) else message,
                        Toast.LENGTH_SHORT).show()
                } else {
                    Log.i(TAG, "open name=$name -> account ${account.take(8)}")
                    PersonOpener.open(activity, account)
                }
            }
        }
    }

    /** The first known origin on a hub host that has a stored server token, or null. */
    fun hubSession(context: Context): String? {
        val app = context.applicationContext
        // Origins are normalised before `distinct`, so two spellings of one server count once. The
        // first qualifying origin in the registry's order wins.
        return RoomRegistry.knownOrigins(app)
            .map { RoomRegistry.normaliseUrl(it) }
            .filter { !it.isBlank() }
            .distinct()
            .firstOrNull {
                // An origin qualifies only if it is on a hub host and has a non-blank stored
                // server token.
                RoomRegistry.isHubHost(RoomRegistry.hostOf(it)) &&
                    !WikPrefs.getServerToken(app, it).isBlank()
            }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 4 dp at density 2.625
     * gives 10.5 + 0.5, which truncates to 11.
     */
    internal fun dp(ctx: Context, v: Int) =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The "Your name" editor: a live availability check while typing, the
     * save through the hub, and the list of owned domains.
     */
    fun openEditor(act: WikActivity, onSaved: () -> Unit) {
        val app = act.applicationContext
        // `hub` is fixed once when the editor opens; every check, the save and the domain list use
        // this same origin, or show the unreachable state if it is null.
        val hub = hubSession(app)
        Log.i(TAG, "editor open hub=${if (hub == null) "none" else RoomRegistry.hostOf(hub)}")

        val current = DisplayPrefs.getDisplayName(app)

        val input = EditText(act).apply {
            hint = tr(R.string.home_the_first_5_of_your_wallet_placeholder)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The 40-character cap matches the longest name `syntaxOk` accepts as a domain.
            filters = arrayOf(InputFilter.LengthFilter(40))
            setText(current)
        }
        val status = TextView(act).apply {
            textSize = SizeTokens.at(13f, app)
            setTextColor(ThemeModule.get().ink(R.color.c_subtext))
            SizeTokens.framePadVertLR(this, dp(act, 4), dp(act, 4),
                dp(act, 4), dp(act, 4))
        }
        // Owned domains are listed here once loaded.
        val domainsBox = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadVertLR(this, dp(act, 24), 0, dp(act, 24), dp(act, 8))
        }
        val content = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(WikDialogs.wrapInput(act, input))
            addView(status)
            addView(domainsBox)
        }

        val builder = AlertDialog.Builder(act)
            .setTitle(tr(R.string.home_your_name_title))
            .setMessage(tr(R.string.home_what_other_people_see_on_your_body))
        val scroll = ScrollView(act).apply { addView(content) }
        // The positive button gets a null listener here and a real one below, set directly on the
        // button, so a tap does not dismiss the dialog on its own.
        val dialog = builder.setView(scroll)
            .setPositiveButton(tr(R.string.common_save_button), null)
            .setNegativeButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(dialog)
        // `say` and the click listener need this button, so it is fetched after `show()`; before
        // the dialog is shown it does not exist yet.
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // `say` updates the status line and the save button's enabled state together, so they
        // always change as a pair.
        fun say(text: String, saveable: Boolean) {
            status.text = text
            save.isEnabled = saveable
        }

        // --- Live check ---------------------------------------------------
        // The check waits 400 ms after the last keystroke, and a generation
        // counter throws away answers overtaken by a newer keystroke.
        var gen = 0
        // Starts as "never busy" because `recheck(current)` runs before the save flow exists; it
        // is replaced once the flow is built.
        var saving: () -> Boolean = { false }
        var pending: Runnable? = null
        fun recheck(raw: String) {
            // While a save is in progress, typing does not start new checks, so the status line
            // keeps showing the save's progress.
            if (saving()) return
            val typed = raw.trim()
            // Every keystroke increments `gen`, including ones that fail the local checks, so any
            // answer still on its way for older text is discarded.
            gen++
            val mine = gen
            // The delayed check is posted on the `status` view, so it is also cancelled there.
            pending?.let(status::removeCallbacks)
            // With no hub, the status says unreachable and save is disabled on every keystroke.
            if (hub == null) { say(tr(R.string.namefix_hub_unreachable_label), false); return }
            // Empty input stays saveable, because saving a blank name clears it.
            if (typed.isEmpty()) { say(tr(R.string.username_state_clear_label), true); return }
            if (!syntaxOk(typed)) { say(tr(R.string.username_state_invalid_label), false); return }
            say(tr(R.string.username_state_checking_label), false)
            // The runnable only starts the coroutine; the network call happens on IO 400 ms after
            // the last keystroke.
            val action = Runnable {
                act.lifecycleScope.launch(Dispatchers.IO) {
                    val state = try {
                        WikApi.usernameCheck(app, hub, typed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: ApiError) {
                        Log.i(TAG, "check failed ${e.code} ${e.error}")
                        "!${e.error}"
                    } catch (e: Exception) {
                        Log.w(TAG, "check failed: $e")
                        "!"
                    }
                    withContext(Dispatchers.Main) {
                        // `mine` was captured at scheduling time; if the user typed again, or the
                        // dialog closed, the answer is stale and ignored.
                        if (mine != gen || !dialog.isShowing) return@withContext
                        Log.i(TAG, "check state=$state len=${typed.length}")
                        // Failures are marked with a leading "!" followed by the error code, which
                        // may be empty; no real state begins with "!".
                        if (state.startsWith("!")) {
                            say(tr(R.string.username_state_failed_format,
                                WikErrors.text(state.removePrefix("!"))), false)
                        } else say(stateText(state), state == "available" || state == "mine")
                    }
                }
            }
            pending = action
            status.postDelayed(action, 400)
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // `setText` from a domain tap also lands here, so picking a domain triggers a check
            // too.
            override fun afterTextChanged(s: Editable?) = recheck(s?.toString() ?: "")
        })
        // The current name is checked once on open, so the status and save button start out
        // correct.
        recheck(current)

        // The name last submitted; blank means the save clears the name.
        var sent = ""
        val flow = if (hub != null) FieldSave.Flow(
            act, hub, "profile name",
            { dialog.dismiss() },
            status, save,
            { typed ->
                val value = FieldSave.field("profile_name")(typed)
                // Re-saving the unchanged name is reported as nothing to update.
                if (sent.isBlank() && current.isNotBlank() && value == current) {
                    // This check runs only when `sent` is blank, the stored name is non-blank, and
                    // the value after `profile_name` processing equals the stored name. In that
                    // case it raises `nothing_to_update` instead of returning a value to send.
                    throw ApiError(200, "nothing_to_update")
                }
                value
            },
            { saved, _ ->
                // A blank submit is a clear.
                val stored = if (sent.isBlank()) "" else saved
                // Whatever was stored, including a blank clear, is recorded as approved by the
                // hub, tagged "save".
                DisplayPrefs.nameApprovedByHub(app, stored, "save")
                Log.i(TAG, "save ok len=${stored.length} domain=${isDomain(stored)}")
                Toast.makeText(act, tr(if (stored.isBlank()) R.string.home_name_cleared_toast else R.string.home_name_saved_toast),
                    Toast.LENGTH_SHORT).show()
                onSaved()
            }
        ) else null
        // From here on `recheck` asks the flow whether a save is in progress; with no hub there is
        // no flow, so it always returns false.
        saving = { flow?.book?.busy == true }

        // Clicking is handled here rather than through the builder, so failures and no-ops leave
        // the dialog open.
        save.setOnClickListener {
            val typed = input.text.toString().trim()
            if (hub == null || flow == null) {
                Log.i(TAG, "save unreachable: no hub session -- nothing sent")
                say(tr(R.string.namefix_hub_unreachable_label), false)
                Toast.makeText(act, tr(R.string.namefix_hub_unreachable_label), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Extra taps while a save is running are ignored.
            if (flow.book.busy) return@setOnClickListener
            // Saving an unchanged name just closes the dialog, with no request sent.
            if (typed == current.trim()) { dialog.dismiss(); return@setOnClickListener }
            // `sent` is set before `submit`, so the validate and success callbacks see this
            // submitted value.
            sent = typed
            flow.submit(typed.length) {
                DisplayPrefs.nameSaveStarted()
                // `nameSaveEnded` runs in `finally`, so it is paired with `nameSaveStarted` even
                // when `setIdentity` throws.
                try {
                    WikApi.setIdentity(app, hub, mapOf("name" to typed))
                } finally { DisplayPrefs.nameSaveEnded() }
            }
        }

        // The owned-domain list loads once, in the background, right after the dialog opens.
        if (hub != null) act.lifecycleScope.launch(Dispatchers.IO) {
            var message = ""
            val domains = try {
                WikApi.usernameDomains(app, hub)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "domains ${e.code} ${e.error}")
                message = tr(R.string.username_domains_failed_format, WikErrors.text(e.error))
                null
            } catch (e: Exception) {
                Log.w(TAG, "domains: $e")
                message = tr(R.string.username_domains_failed_format, WikErrors.text(""))
                null
            }
            withContext(Dispatchers.Main) {
                // The dialog may have been closed while the list was loading; in that case nothing
                // is added.
                if (act.isFinishing || act.isDestroyed || !dialog.isShowing) return@withContext
                if (domains == null) {
                    // The failure text stands where the list would be.
                    TextView(act).apply {
                        this.text = message
                        textSize = SizeTokens.at(13f, app)
                        setTextColor(ThemeModule.get().ink(R.color.c_dim))
                        SizeTokens.framePadLR(this, 0, dp(act, 12), 0, dp(act, 12))
                        domainsBox.addView(this)
                    }
                    WikText.dress(domainsBox)
                    return@withContext
                }
                Log.i(TAG, "domains n=${domains.size}")
                // An empty list adds no header and no rows.
                if (domains.isEmpty()) return@withContext
                TextView(act).apply {
                    text = tr(R.string.username_domains_label)
                    textSize = SizeTokens.at(11f, app)
                    setTypeface(typeface, Typeface.BOLD)
                    letterSpacing = 0.12f
                    setTextColor(ThemeModule.get().ink(R.color.c_dim))
                    SizeTokens.framePadLR(this, 0, dp(act, 8), 0, dp(act, 4))
                    domainsBox.addView(this)
                }
                for (d in domains) {
                    TextView(act).apply {
                        text = d.name
                        textSize = SizeTokens.main(DisplayPrefs.getFontOffset(app))
                        setTextColor(ThemeModule.get().textAccent())
                        setPadding(0, dp(act, 8), 0, dp(act, 8))
                        isClickable = true
                        isFocusable = true
                        // Tapping a domain puts it into the name field.
                        setOnClickListener {
                            // Putting the domain in the field runs the text watcher, which starts
                            // a new availability check. The cursor then moves to the end of the
                            // text.
                            input.setText(d.name)
                            input.setSelection(input.text?.length ?: 0)
                        }
                        domainsBox.addView(this)
                    }
                }
                WikText.dress(domainsBox)
            }
        }
    }

    /**
     * Maps a check answer to its label. Any state not listed throws `IllegalArgumentException`.
     */
    private fun stateText(state: String) = when (state) {
        "available" -> tr(R.string.username_state_available_label)
        "held" -> tr(R.string.error_username_held)
        "taken" -> tr(R.string.username_state_taken_label)
        "needs_wallet" -> tr(R.string.error_name_needs_wallet)
        "invalid" -> tr(R.string.username_state_invalid_label)
        "mine" -> tr(R.string.username_state_mine_label)
        else -> throw IllegalArgumentException("username state $state")
    }
}
