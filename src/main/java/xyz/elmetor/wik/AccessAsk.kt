/*
 * Turns a "not a member" refusal into an Ask dialog and sends one access request per mark, which
 * is built from the origin, account scope, key and value. show() builds the dialog and records its
 * button in a weakly held per-mark list. send() runs the request on the Activity's lifecycle scope
 * and moves the mark through the pending and asked sets. settle() then brings every still-showing
 * button for that mark in line with those sets. A refusal with no Activity yet is parked by
 * handOff() and shown or toasted by showHandedOff(); saveHandedOff() and restoreHandedOff() carry
 * an on-screen one across recreation.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a "not a member" refusal into a dialog with an Ask button that sends
 * an access request to the instance. Every dialog shown for the same mark is
 * tracked, and a tap on any of them sends the request once.
 *
 * A refusal that arrives before an Activity is up is parked with [handOff]
 * and shown later by [showHandedOff].
 */
object AccessAsk {

    /** Marks whose request was sent successfully in this process. */
    internal val asked: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Requests in flight -- a second tap must not send twice. */
    internal val pending: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Read on the IO dispatcher inside send(), so it is volatile to make a value set from another
     * thread visible there; when non-null it replaces WikApi.askAccess entirely.
     */
    @Volatile
    internal var callForTest: ((origin: String, key: String, value: String) -> Boolean)? = null

    private const val TAG = "WikLink"

    /** Longest value (message id or room slug) a request is sent for. */
    const val MAX_VALUE = 64
    /**
     * Only these two keys pass show(); the key is also part of the mark, so "msg" and "room" with
     * the same value are tracked apart.
     */
    const val KEY_MSG = "msg"
    const val KEY_ROOM = "room"

    /** A parked hand-off older than this is shown as a toast only. */
    const val HANDOFF_MS = 10_000L

    /** A saved hand-off older than this is not restored. */
    const val RESTORE_MS = 60_000L

    /** Direct-message rooms are never asked for. */
    private val DM_SLUG = Regex("^dm-[0-9a-f]{16}$")

    /** The one-per-session mark: origin + account scope + key + value. */
    internal fun markOf(origin: String, key: String, value: String): String =
        RoomRegistry.normaliseUrl(origin) + "|" + AccountScope.gen(origin) + "|" + key + ":" + value

    /** Whether the access request feature is on for [origin]. */
    fun offered(origin: String): Boolean =
        WikFeatures.isOn("access_request", origin)

    // Dialogs shown per mark, held weakly so a closed dialog is not kept alive.
    private class Live(d: AlertDialog, b: Button) {
        // Weak references keep a dismissed or collected dialog from being held by this singleton;
        // both forget() and liveOf() prune entries whose dialog is gone.
        val dlg = WeakReference(d)
        val btn = WeakReference(b)
    }
    /**
     * A plain HashMap, reached here only from show(), the dismiss listener and settle(), which the
     * shown callers run on the main thread.
     */
    private val live = HashMap<String, MutableList<Live>>()

    /** Test seam: drop the session's state. */
    internal fun resetForTest() {
        asked.clear()
        pending.clear()
        callForTest = null
        live.clear()
        handed = null
        shownHand = null
    }

    /**
     * Show [word] with an Ask button. Returns the dialog, or null when
     * nothing is shown.
     */
    fun show(
        act: AppCompatActivity,
        origin: String,
        key: String,
        value: String,
        word: String,
    ): AlertDialog? {
        if (!offered(origin)) return null
        if (key != KEY_MSG && key != KEY_ROOM) return null
        // The value must be non-blank and at most 64 characters, so a 65-character slug shows
        // nothing and returns null.
        if (value.isBlank() || value.length > MAX_VALUE) return null
        if (act.isFinishing || act.isDestroyed) return null
        val mark = markOf(origin, key, value)
        Log.i(TAG, "access ask shown key=$key on ${RoomRegistry.hostOf(origin)}")
        // The dismiss listener is built before the dialog exists, so it reads this holder and does
        // nothing until the dialog is assigned after show().
        var ref: AlertDialog? = null
        val dialog = AlertDialog.Builder(act)
            .setMessage(word)
            // The click is wired below so a tap does not close the dialog.
            .setPositiveButton(tr(R.string.w1128_access_ask_button), null)
            .setNegativeButton(tr(R.string.common_close_button), null)
            .setOnDismissListener { val d = ref; if (d != null) forget(mark, d) }
            .show()
        WikDialogs.dress(dialog)
        ref = dialog
        // getButton() only returns the button once the dialog has been shown, which is why the
        // click is wired here and not on the builder.
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // An already-asked mark gets no click handler at all; settle() just below relabels its
        // button as sent.
        if (mark !in asked) send.setOnClickListener { send(act, send, origin, key, value, mark) }
        remember(mark, dialog, send)
        // Settles the new button immediately, so it starts disabled when another dialog's request
        // for the same mark is still in flight.
        settle(mark)
        return dialog
    }

    private fun remember(mark: String, d: AlertDialog, b: Button) {
        live.getOrPut(mark) { mutableListOf() }.add(Live(d, b))
    }

    private fun forget(mark: String, d: AlertDialog) {
        val list = live[mark] ?: return
        // Also drops entries whose dialog was collected, not just the one being dismissed.
        list.removeAll { it.dlg.get() == null || it.dlg.get() === d }
        if (list.isEmpty()) live.remove(mark)
    }

    /**
     * Buttons of the dialogs for [mark] that are still showing; closed or
     * collected ones are dropped.
     */
    private fun liveOf(mark: String): List<Button> {
        val list = live[mark] ?: return emptyList()
        // Keeps only dialogs still showing with a live button; an emptied list removes the mark so
        // the map does not grow.
        list.removeAll { it.dlg.get()?.isShowing != true || it.btn.get() == null }
        if (list.isEmpty()) live.remove(mark)
        return list.mapNotNull { it.btn.get() }
    }

    /** Bring every live button for [mark] in line with the two tracking sets. */
    internal fun settle(mark: String) {
        val askedMark = mark in asked
        val pendingMark = mark in pending
        // Asked takes precedence: a sent mark is labelled sent even if it is somehow still
        // pending; otherwise a pending mark is disabled and an idle one re-enabled.
        for (b in liveOf(mark)) when {
            askedMark -> shownSent(b)
            else -> b.isEnabled = !pendingMark
        }
    }

    /** Test hook: buttons still tracked for a mark. */
    internal fun liveCountForTest(mark: String): Int = liveOf(mark).size

    private fun shownSent(b: Button) {
        b.isEnabled = false
        b.text = tr(R.string.w1128_access_sent_label)
    }

    /**
     * Send the request on the activity's lifecycle scope. The mark stays in
     * [pending] until the job completes, then every button is settled again.
     */
    private fun send(act: AppCompatActivity, b: Button, origin: String, key: String, value: String, mark: String) {
        // pending.add is atomic on the synchronized set and returns false for a mark already in
        // flight, so two quick taps on any of its dialogs send only once.
        if (mark in asked || !pending.add(mark)) return
        b.isEnabled = false
        settle(mark)
        // Only the application context goes into the background call; the Activity is touched
        // again only on the main thread.
        val app = act.applicationContext
        // Tied to the lifecycle scope, so destroying the Activity cancels the job.
        val job = act.lifecycleScope.launch(Dispatchers.IO) {
            var ok = false
            val word = try {
                ok = callForTest?.invoke(origin, key, value) ?: WikApi.askAccess(app, origin, key, value)
                val text = if (ok) {
                    tr(R.string.w1128_access_sent_label)
                } else {
                    tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
                }
                Log.i(TAG, "access ask sent key=$key ok=$ok")
                text
            } catch (e: CancellationException) {
                pending.remove(mark)
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "access ask refused key=$key code=${e.code} error=${e.error}")
                // Only a username_required error gets its own text; every other API error is shown
                // through WikErrors.text.
                if (e.error == "username_required") {
                    tr(R.string.access_username_required)
                } else {
                    tr(R.string.common_not_done_format, WikErrors.text(e.error))
                }
            } catch (e: Exception) {
                Log.i(TAG, "access ask failed key=$key ${e.javaClass.simpleName}")
                tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
            }
            // asked is filled before pending is cleared, so a settle() running in between never
            // sees a successful mark as idle and clickable.
            if (ok) asked.add(mark)
            pending.remove(mark)
            withContext(Dispatchers.Main) {
                settle(mark)
                // Buttons are settled even on a finishing Activity, but the toast is only shown
                // while it is alive.
                if (!act.isFinishing && !act.isDestroyed) {
                    Toast.makeText(act, word, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The completion handler runs after success, failure and cancellation alike and may run on
        // any thread, so it clears pending again and posts settle() to the main looper.
        job.invokeOnCompletion {
            pending.remove(mark)
            Handler(Looper.getMainLooper()).post { settle(mark) }
        }
    }

    /**
     * Does this refusal lead to an ask at all? Only a `not_member` refusal of
     * an askable room, not nearby, with a known origin.
     */
    fun forRefusal(reason: String, origin: String, slug: String, nearby: Boolean, kind: String, dmPair: String): Boolean =
        reason == "not_member" && !nearby && origin.isNotBlank() && askableSlug(slug) && askableKind(kind, dmPair)

    /** Only private rooms that are not direct messages are asked for. */
    fun askableKind(kind: String, dmPair: String): Boolean =
        kind == "private" && dmPair.isBlank()

    /**
     * Rejects the "no_access" placeholder and direct-message slugs of the form dm- followed by 16
     * lowercase hex digits, besides anything WikRoomLinks does not accept.
     */
    fun askableSlug(slug: String): Boolean =
        slug != "no_access" && WikRoomLinks.isSlug(slug) && !DM_SLUG.matches(slug)

    // ── Hand-off: a refusal's word shown once an Activity is up ──

    private class Shown(d: AlertDialog, val origin: String, val slug: String, val word: String) {
        val dlg = WeakReference(d)
    }

    /** Parked hand-off: origin, slug, word, elapsedRealtime when parked. */
    private var handed: Array<Any>? = null

    /** The hand-off dialog currently on screen, saved across recreation. */
    private var shownHand: Shown? = null

    /**
     * Park the words for the next Activity to show. Returns false when there
     * is no ask to make.
     */
    fun handOff(
        reason: String,
        origin: String,
        slug: String,
        nearby: Boolean,
        word: String,
        kind: String,
        dmPair: String,
    ): Boolean {
        // Parks only when the refusal is askable, the feature is on and the slug fits MAX_VALUE; a
        // new park replaces any earlier one.
        val ok = forRefusal(reason, origin, slug, nearby, kind, dmPair) && offered(origin) &&
            slug.length <= MAX_VALUE
        if (reason == "not_member") {
            Log.i(
                TAG,
                "access ask hand-off kind=${kind.ifBlank { "-" }} dm=${dmPair.isNotBlank()} offered=$ok",
            )
        }
        if (!ok) return false
        // Uses elapsedRealtime, which wall-clock changes do not move, so the age check in
        // showHandedOff stays valid.
        handed = arrayOf(origin, slug, word, SystemClock.elapsedRealtime())
        Log.i(TAG, "access ask handed key=room on ${RoomRegistry.hostOf(origin)}")
        return true
    }

    // Bundle keys for the on-screen hand-off dialog's words.
    private const val STATE_HANDED = "access_ask_handed"
    private const val STATE_HANDED_AT = "access_ask_handed_at"

    /** onSaveInstanceState: keep a still-showing hand-off that was not yet asked. */
    fun saveHandedOff(out: Bundle) {
        val s = shownHand ?: return
        // A dialog that was dismissed or collected clears the record and nothing is saved.
        if (s.dlg.get()?.isShowing != true) { shownHand = null; return }
        val mark = markOf(s.origin, KEY_ROOM, s.slug)
        val ok = mark !in asked
        if (!ok) return
        out.putStringArray(STATE_HANDED, arrayOf(s.origin, s.slug, s.word))
        // Stamps the save time, not the original park time, so RESTORE_MS counts from the save.
        out.putLong(STATE_HANDED_AT, SystemClock.elapsedRealtime())
    }

    /**
     * Re-park a hand-off saved by [saveHandedOff] if it is fresh, its origin
     * is known and its slug is askable.
     */
    fun restoreHandedOff(ctx: Context, saved: Bundle?): Boolean {
        val p = saved?.getStringArray(STATE_HANDED) ?: return false
        val at = saved.getLong(STATE_HANDED_AT, -1L)
        val now = SystemClock.elapsedRealtime()
        val origin = p.getOrNull(0).orEmpty()
        val slug = p.getOrNull(1).orEmpty()
        val word = p.getOrNull(2).orEmpty()
        // The -1 default and any stamp later than now both fail; saved at 100_000 and restored at
        // 150_000 is 50_000 old and fresh, while at 170_000 it is 70_000 old and stale.
        val fresh = at in 0..now && now - at <= RESTORE_MS
        // The saved origin is checked against the known instances before use.
        val known = origin.isNotBlank() &&
            RoomRegistry.normaliseUrl(origin) in RoomRegistry.knownOrigins(ctx)
        val ok = p.size == 3 && fresh && known &&
            askableSlug(slug) && slug.length <= MAX_VALUE && word.isNotBlank()
        Log.i(TAG, "access ask hand-off restore fresh=$fresh known=$known ok=$ok")
        if (!ok) return false
        // Re-stamped with now, so the HANDOFF_MS window starts again from the restore.
        handed = arrayOf(origin, slug, word, now)
        return true
    }

    /**
     * Show the parked hand-off on [act]. A late one, or one that cannot be
     * shown as a dialog, is a toast instead.
     */
    fun showHandedOff(act: AppCompatActivity): AlertDialog? {
        val p = handed ?: return null
        // Cleared before use, so one parked hand-off is shown or toasted at most once.
        handed = null
        val origin = p[0] as String
        val slug = p[1] as String
        val word = p[2] as String
        // Parked at 5_000 and shown at 16_000 gives 11_000, over 10_000, so only a toast appears.
        if (SystemClock.elapsedRealtime() - (p[3] as Long) > HANDOFF_MS) {
            Log.i(TAG, "access ask hand-off late -- words said, no dialog")
            Toast.makeText(act, word, Toast.LENGTH_SHORT).show()
            return null
        }
        val dlg = show(act, origin, KEY_ROOM, slug, word)
        // show() returns null when the feature is off, the Activity is finishing or the value
        // fails its checks; the words still reach the user as a toast.
        if (dlg == null) Toast.makeText(act, word, Toast.LENGTH_SHORT).show()
        shownHand = if (dlg != null) Shown(dlg, origin, slug, word) else null
        return dlg
    }

    /** Show the Ask dialog for a refused room, or the bare word as a toast. */
    fun roomRefused(act: AppCompatActivity, origin: String, slug: String, word: String, askable: Boolean) {
        // show() only runs when the first two checks pass, and anything short of a shown dialog
        // falls through to the toast.
        if (askable && askableSlug(slug) && show(act, origin, KEY_ROOM, slug, word) != null) return
        Toast.makeText(act, word, Toast.LENGTH_SHORT).show()
    }
}
