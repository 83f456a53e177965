/*
 * Shows, in a dialog, a list of people tied to an account, each row with a follow button, and
 * carries out follow and unfollow from those rows. `show` builds the dialog and a `load` closure
 * that reads on the IO dispatcher and draws on the main thread through `fill`. A follow tap goes
 * through `confirmOff`, which asks via `askUnfollow` only when unfollowing, then `follow` runs the
 * swappable `followWrite` and reloads. `read` turns every outcome into a `Read`. The object-level
 * `asking` is shared by all sheets, so only one unfollow question can be open at a time.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The people sheet -- who someone follows or is followed by, listed in a dialog with a follow
 * button on each row.
 */
object PeopleSheet {

    /** The unfollow question on screen, if any. Weak so a dismissed one releases its dialog. */
    private var asking: WeakReference<AlertDialog>? = null

    fun show(
        host: AppCompatActivity,
        origin: String,
        account: String,
        which: String,
        title: String,
        onChanged: () -> Unit,
    ) {
        val density = host.resources.displayMetrics.density
        // Rounds to the nearest pixel, e.g. density 1.5 makes dp(7) = 10.5 + 0.5 = 11.
        fun dp(n: Int) = (n * density + 0.5f).toInt()

        val list = LinearLayout(host)
        list.orientation = LinearLayout.VERTICAL
        SizeTokens.framePadVertLR(list, dp(20), dp(8), dp(20), dp(8))

        val dialog = AlertDialog.Builder(host)
            .setTitle(title)
            .setView(ScrollView(host).apply { addView(list) })
            .setNegativeButton(tr(R.string.common_close_button), null)
            .show()
        WikDialogs.dress(dialog)

        // Rows unfollowed from here, kept in place (shown as no longer followed) across reloads.
        val rows = KeptRows<WikApi.Person>({ it.account }, { it.copy(following = false) })

        // What is on screen, whatever arrived last -- what a follow tapped now reaches for.
        var shown: List<WikApi.Person> = emptyList()

        // Declared ahead because rows call `load` after a write, and `load` draws rows. It is
        // assigned before the first row can exist, since only `load` draws rows.
        lateinit var load: () -> Unit

        /** One person's line; opening the person closes the sheet. */
        fun drawRow(p: WikApi.Person): View = personRow(host, origin, p,
            onOpen = { dialog.dismiss() },
        ) { target, on ->
            confirmOff(host, target.name, on) {
                // The index comes from `shown` before the reload replaces it; `indexOfFirst` gives
                // -1 when the account is absent.
                if (!on) rows.keep(which, target, shown.indexOfFirst { it.account == target.account })
                follow(host, origin, target, on,
                    alive = { dialog.isShowing },
                    after = {
                        load()
                        onChanged()
                    },
                )
            }
        }

        load = {
            host.lifecycleScope.launch(Dispatchers.IO) {
                // `read` never throws, so a failure arrives here as a `Read` rather than
                // cancelling the coroutine.
                val got = read(host.applicationContext, origin, account, which)
                withContext(Dispatchers.Main) {
                    // The activity may have finished or the sheet may have been closed while the
                    // read was in flight. Drawing is skipped then rather than filling a gone
                    // dialog.
                    if (!host.isFinishing && !host.isDestroyed && dialog.isShowing) {
                        val people = got.people
                        // Merging happens only when the read succeeded and something has been
                        // kept. Otherwise `incoming` is null and `fill` draws the read's own list.
                        val incoming = if (people != null && rows.size != 0) rows.merge(which, people.people) else null
                        // This is reset even on a failed read, to an empty list, so a later tap
                        // finds no index from a stale list.
                        shown = incoming ?: people?.people ?: emptyList()
                        fill(host, list, origin, got, incoming) { drawRow(it) }
                    }
                }
            }
        }

        // A placeholder until the first `fill`, whose `removeAllViews` clears it.
        list.addView(note(host, tr(R.string.common_loading_label)))
        load()
    }

    /**
     * What a read came back carrying. Either a list, to be drawn, or not -- and then whether the
     * hub is an old one, the page simply not existing there (a 404), or why it failed otherwise.
     */
    class Read(val people: WikApi.People?, val refused: String, val old: Boolean, val error: Throwable? = null)

    /**
     * Exactly one outcome is set: a list, `old` for a 404, `refused` text for any other
     * `ApiError`, or the caught `Throwable` for anything else.
     */
    internal fun read(context: Context, origin: String, account: String, which: String): Read = try {
        Read(people = WikApi.people(context, origin, account, which), refused = "", old = false)
    } catch (e: ApiError) {
        if (e.code == 404) Read(people = null, refused = "", old = true)
        else Read(people = null, refused = WikErrors.text(e.error), old = false)
    } catch (e: Exception) {
        Read(people = null, refused = "", old = false, error = e)
    }

    /**
     * To fill the list from a read. [rows], when given, takes the place of the read's own list;
     * each line is drawn by [row].
     */
    internal fun fill(
        host: AppCompatActivity, list: LinearLayout, origin: String, r: Read,
        rows: List<WikApi.Person>?, narrowed: Boolean = false,
        row: (WikApi.Person) -> View,
    ) {
        // Checks go in order: an old hub, then a failed read, then the list. A blank `refused`
        // falls back to the unreachable text built from `error`.
        list.removeAllViews()
        val people = r.people
        if (r.old) {
            list.addView(note(host, tr(R.string.people_does_not_list_people_yet_format, RoomRegistry.hostOf(origin))))
            return
        }
        if (people == null) {
            val refused = r.refused
            list.addView(note(host, if (refused.isBlank()) HubOnly.unreachableText(r.error, origin) else refused))
            return
        }
        val shown = rows ?: people.people
        for (p in shown) list.addView(row(p))
        // With more pages the footer counts the read's own page, not the drawn rows. For example,
        // 50 read with `more` shows "first 50" plus the total. `narrowed` adds how many of those
        // were shown; `show` never sets it. The early return keeps the empty note from appearing
        // beside a footer.
        if (people.more) {
            val counts = people.people.size
            val note = (if (narrowed) trQty(R.plurals.people_shown_of_the_first_format, counts, shown.size)
            else trQty(R.plurals.people_showing_the_first, counts)) + " " + trQty(R.plurals.people_the_page_counts, people.total)
            list.addView(note(host, note))
            return
        }
        // Reached only when the page is complete, so an empty list here really means nobody.
        if (shown.isEmpty()) list.addView(note(host, tr(R.string.people_nobody_yet_label)))
    }

    /** One person: avatar, name and, where it applies, a follow button. */
    internal fun personRow(
        host: AppCompatActivity, origin: String, p: WikApi.Person,
        onOpen: () -> Unit, onFollow: (WikApi.Person, Boolean) -> Unit,
    ): LinearLayout {
        val density = host.resources.displayMetrics.density
        fun dp(n: Int) = (n * density + 0.5f).toInt()
        val offset = DisplayPrefs.getFontOffset(host.applicationContext)
        val size = dp(SizeTokens.iconChipDp())

        val line = LinearLayout(host)
        line.orientation = LinearLayout.HORIZONTAL
        line.gravity = Gravity.CENTER_VERTICAL
        line.setPadding(0, dp(6), 0, dp(6)); line.isClickable = true; line.isFocusable = true
        // The sheet is dismissed before the person opens, so it does not stay behind them.
        line.setOnClickListener { onOpen(); PersonOpener.open(host, p.account) }

        val icon = ImageView(host)
        line.addView(icon, LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(12) })
        IdentityIcon.bind(host.lifecycleScope, icon, origin, p.avatar, p.account, size)

        val name = TextView(host)
        name.text = if (p.me) tr(R.string.people_name_you_format, p.name) else p.name
        name.textSize = SizeTokens.body(offset)
        name.setTextColor(ThemeModule.get().ink(R.color.c_text))
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        line.addView(name, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })

        // No follow button on one's own row, nor on a bot unless it is already followed.
        if (!p.me && (!IdentityRepository.isBot(p.account) || p.following)) {
            // `following` wins over `followsMe`, so a mutual follow reads as following.
            val label = tr(when {
                p.following -> R.string.common_following_label
                p.followsMe -> R.string.common_follow_back_label
                else -> R.string.common_follow_label
            })
            // The tap passes the opposite of the current state: a followed row sends `false`,
            // which leads to the unfollow question.
            val pill = WikViews.pill(host, label, p.following, true) { onFollow(p, !p.following) }
            (pill.layoutParams as LinearLayout.LayoutParams).marginEnd = 0
            line.addView(pill)
        }
        return line
    }

    /** Following goes straight through; unfollowing is asked first. */
    internal fun confirmOff(host: Context, name: String, on: Boolean, write: () -> Unit) {
        // Following has nothing to confirm, so the write starts at once.
        if (on) { write(); return }
        askUnfollow(host, name, write)
    }

    /**
     * The unfollow question. Not asked again while one is still showing; a yes is acted on once.
     */
    internal fun askUnfollow(host: Context, name: String, onYes: () -> Unit): AlertDialog? {
        // While a question is showing, a second tap returns null and its write is dropped, not
        // queued.
        val active = asking?.get(); if (active != null && active.isShowing) return null
        var answered = false
        // Guards against the positive button firing more than once for one dialog.
        fun once() { if (!answered) { answered = true; onYes() } }
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.people_unfollow_title_format, name))
            .setPositiveButton(tr(R.string.people_unfollow_button)) { _, _ -> once() }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        // Kept weakly so the next call can see whether this dialog is still up without holding it
        // after it closes.
        WikDialogs.dress(dialog); asking = WeakReference(dialog); Log.i("WikPeople", "unfollow asked")
        return dialog
    }

    internal fun follow(host: AppCompatActivity, origin: String, p: WikApi.Person, on: Boolean, alive: () -> Boolean, after: () -> Unit) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            // An empty string marks success. An `ApiError` becomes the not-done text with the
            // hub's reason, and anything else becomes the unreachable text.
            val failure = try { followWrite(host.applicationContext, origin, p.account, on); "" } catch (e: ApiError) { tr(R.string.common_not_done_format, WikErrors.text(e.error)) } catch (e: Exception) { HubOnly.unreachableText(e, origin) }
            withContext(Dispatchers.Main) {
                // If the activity is gone or the sheet closed, neither the toast nor `after` runs.
                // Otherwise `after` runs even on failure, so the reload shows the hub's real
                // state.
                if (host.isFinishing || host.isDestroyed) return@withContext; if (!alive()) return@withContext
                if (failure.isNotBlank()) Toast.makeText(host, failure, Toast.LENGTH_SHORT).show()
                after()
            }
        }
    }

    /** A line of small explanatory text in the list. */
    private fun note(host: AppCompatActivity, s: String): TextView {
        val view = TextView(host)
        view.text = s
        view.textSize = SizeTokens.meta(DisplayPrefs.getFontOffset(host.applicationContext))
        view.setTextColor(ThemeModule.get().ink(R.color.c_subtext))
        // 8dp, rounded the same way as the `dp` helpers above.
        val v = (8f * host.resources.displayMetrics.density + 0.5f).toInt()
        SizeTokens.framePadLR(view, 0, v, 0, v)
        return view
    }

    /** The follow write as production carries it out. */
    internal val realFollowWrite: (Context, String, String, Boolean) -> Unit = { c, origin, account, on -> WikApi.setFollow(c, origin, account, on) }

    /** The follow write in use; replaceable so tests can stand in for the hub. */
    @VisibleForTesting
    internal var followWrite: (Context, String, String, Boolean) -> Unit = realFollowWrite
}
