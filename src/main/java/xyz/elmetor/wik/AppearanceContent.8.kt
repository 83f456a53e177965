/*
 * Keeps one save record per identity publish tag, shared by every on-screen line with that tag,
 * and sends the identity fields still owed to the hub in one background write. A PublishLine
 * builds a status text and a Retry button, attaches itself to its tag's State, and is repainted
 * whenever run or apply changes that State. run takes a sequence number from the state's book and
 * paints the saving text on the state and its joined states. It then posts a 20 s deadman and does
 * the write on an IO coroutine, posting the result back to the main thread. apply then clears
 * every involved line on success, or shows the reason with Retry, falling back to a toast when no
 * line is drawn.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AppearanceContent(private val host: CrossroadsActivity,
                                  private val touch: Touch,
                                  private val everything: () -> WikPrefs.Served) {

    /**
     * One on-screen publish line: a status text and a Retry button, drawn from the shared
     * [PublishState.State] of its [tag].
     */
    private inner class PublishLine(val tag: String) : PublishState.Drawn {
        /**
         * Taken from the shared map, so two lines built with the same tag share one State and show
         * one outcome.
         */
        val state: PublishState.State = PublishState.of(tag)
        /**
         * The host must also be a WikActivity, or building the line throws a ClassCastException.
         */
        val status: TextView = FieldSave.statusLine(host as WikActivity)
        val retry = WikButton(host).apply {
            text = tr(R.string.web_signin_try_again_button)
            // Stays hidden until a failed outcome sets the state's retry flag.
            visibility = View.GONE
            // Retry runs this state's save again, together with the states joined to it.
            setOnClickListener { PublishState.run(app, state, "retry") }
        }
        val view = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(retry, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        /** Moves the line into [parent] and attaches it to its shared state, which paints it. */
        fun attachTo(parent: LinearLayout) {
            (view.parent as? ViewGroup)?.removeView(view)
            // The removal above is needed because addView throws IllegalStateException for a view
            // that already has a parent.
            parent.addView(view)
            // This replaces any earlier drawer of the state, so the line attached last is the one
            // painted.
            PublishState.attach(state, this)
        }

        /** Stops the state from drawing this line. The [tag]'s state survives, so a later
         *  attach shows its outcome at once. */
        fun detach() = PublishState.detach(state, this)

        /** Draws the line again from its state; a no-op when the line was never added. */
        fun reattach(why: String) {
            // Only a line that currently sits in a parent takes the drawer back, so a removed or
            // never-added line cannot steal painting from a live one.
            if (view.parent != null) {
                PublishState.attach(state, this)
                Log.i("WikSave", "$tag line drawn again ($why)")
            }
        }

        /**
         * After a success, shown is empty and retry is false, so both the text and the button are
         * hidden.
         */
        override fun paint(s: PublishState.State) {
            status.text = s.shown
            status.visibility = if (s.shown.isEmpty()) View.GONE else View.VISIBLE
            retry.visibility = if (s.retry) View.VISIBLE else View.GONE
        }

        /** Schedules a delayed re-check of this line's state. */
        fun kick(why: String) = PublishState.kick(app, state, why, KICK_AFTER_MS)
    }

    /**
     * Shared save state for the identity publish lines, held by tag rather than by a view, so
     * every line with the same tag shows one outcome and one publish sends for them all.
     */
    object PublishState {

        /** The tag of the identity colour line. */
        const val COLOUR = "identity colour"

        /** The tag of the identity look line. */
        const val LOOK = "identity look"

        /** The save record for one tag, shared by every line drawn with that tag. */
        class State(val tag: String) {
            /**
             * The book hands out a sequence number for each publish and turns that sequence's
             * answer, failure or deadline into an outcome.
             */
            val book = FieldSave.Book()
            /** The text the line shows. */
            var shown = ""
                internal set
            /** Whether Retry is offered right now. */
            var retry = false
                internal set
            /** The other states saved together with this one. */
            internal var joined: List<State> = emptyList()
            /** The pending delayed re-check, if any; a new kick replaces it. */
            internal var kickRun: Runnable? = null
            /**
             * A weak reference, so this process-wide state does not keep a detached line's views
             * and activity alive.
             */
            internal var drawn: WeakReference<Drawn>? = null
        }

        /**
         * Entries are removed only by resetForTest, so each tag keeps one State for the life of
         * the process, created on first use by of.
         */
        private val states = HashMap<String, State>()
        fun of(tag: String): State = states.getOrPut(tag) { State(tag) }

        /** Remembers [d] as the drawer of [s] and paints it now. */
        fun attach(s: State, d: Drawn) { s.drawn = WeakReference(d); d.paint(s) }
        /**
         * The identity check means an old line that detaches late cannot clear a newer line that
         * has attached since.
         */
        fun detach(s: State, d: Drawn) { if (s.drawn?.get() === d) s.drawn = null }
        fun drawnOf(s: State): Drawn? = s.drawn?.get()
        /**
         * Does nothing when no line is attached or its line has been collected.
         */
        private fun paint(s: State) { drawnOf(s)?.paint(s) }

        private val main by lazy { Handler(Looper.getMainLooper()) }
        /**
         * The SupervisorJob keeps one failed publish coroutine from cancelling the scope for later
         * publishes.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Whether the caller is on the main thread; logs and refuses otherwise. */
        internal fun onMain(what: String): Boolean {
            // Both kick and run call this first, so states, handler callbacks and views are only
            // changed on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) return true
            Log.w("WikSave", "publish line $what refused: not on the main thread"); return false
        }

        /**
         * Schedules one [run] of [s] after [afterMs], replacing any pending re-check of [s] and
         * of the [with] states.
         */
        fun kick(ctx: Context, s: State, why: String, afterMs: Long,
                 with: List<State> = emptyList()) {
            if (!onMain("kick")) return
            // Earlier re-checks of s and of every with state are cancelled first, so at most one
            // delayed run covers the set.
            val app = ctx.applicationContext
            (listOf(s) + with).forEach { st -> st.kickRun?.let { main.removeCallbacks(it); st.kickRun = null } }
            val run = Runnable {
                // The handle is cleared before running, so a later kick does not try to remove a
                // callback that has already fired.
                s.kickRun = null
                // Passes with explicitly, so the re-check publishes the same set rather than
                // whatever s.joined holds then.
                run(app, s, why, with)
            }
            s.kickRun = run
            main.postDelayed(run, afterMs)
            Log.i("WikSave", "${s.tag} kicked by $why (checks in $afterMs ms)" +
                    (if (with.isEmpty()) "" else " with ${with.joinToString { it.tag }}"))
        }

        /**
         * Sends one identity publish for [s] and the [with] states sharing it: the identity
         * fields still owed to the hub go out in a single write, and the outcome is shown on
         * every line involved.
         */
      fun run(ctx: Context, s: State, why: String, with: List<State> = s.joined) {
        if (!onMain("run")) return
        val app = ctx.applicationContext
        // The first known origin that is a hub host and has a non-blank server token; null means
        // no hub session.
        val origin = hubOrigin(app)
        if (origin == null) { Log.i("WikSave", "${s.tag} no hub session ($why): nothing public to save"); return }
        // A publish is already waiting for its answer: nothing is sent now.
        if (s.book.busy) {
            Log.i("WikSave", "${s.tag} busy ($why): not sent now -- the background publisher and the next AUTH_OK send what is owed")
            return
        }
        // The sequence number ties the answer, the failure and the deadline below to this attempt
        // in the book.
        val seq = s.book.start()
        val t0 = SystemClock.elapsedRealtime()
        // Recorded so a later Retry, which calls run with the default s.joined, sends the same
        // states again.
        s.joined = with
        (listOf(s) + with).forEach {
            it.shown = tr(R.string.username_saving_label)
            it.retry = false
            paint(it)
        }
        Log.i("WikSave", "${s.tag} seq=$seq start len=0 by=$why" +
                (if (with.isEmpty()) "" else " with ${with.joinToString { it.tag }}"))
        // Closes the line at its deadline when no answer has come within 20 s.
        val deadman = Runnable {
            // The deadline outcome is taken from the book when the deadman fires, not when it is
            // posted.
            apply(app, s, origin, seq, s.book.deadline(seq), t0, "", with)
        }
        // done removes this callback, so usually only one of the two paths reaches apply for this
        // sequence.
        main.postDelayed(deadman, 20_000L)
        // Sends every identity field still owed to the hub in one write.
        val fields: () -> JSONObject = {
            val owed = DisplayPrefs.identityOwedTo(app, origin)
            if (owed.isEmpty()) JSONObject().put("ok", true)
            else WikApi.setIdentity(app, origin, owed.associate { f -> WikApi.identityField(f.key) to f.value }).also { r ->
                if (r.opt("ok") == true) DisplayPrefs.identityStored(app, origin, owed)
            }
        }
        // The answer's identity_publish field is read from the response; if reading throws, a null
        // body goes to the book instead.
        val readAnswer = FieldSave.field("identity_publish")
        val done: (Result<JSONObject>) -> Unit = { o ->
            main.removeCallbacks(deadman)
            val res = o.getOrNull()
            if (res != null) {
                val body = try { readAnswer(res) } catch (e: Exception) {
                    Log.w("WikSave", "${s.tag} seq=$seq answer unreadable: $e"); null
                }
                apply(app, s, origin, seq, s.book.answer(seq, body), t0, "", with)
            } else {
                // If the result carries no exception, a fallback IllegalStateException still gives
                // reasonOf something to classify.
                val reason = FieldSave.reasonOf(o.exceptionOrNull() ?: IllegalStateException("no answer"), origin)
                apply(app, s, origin, seq, s.book.fail(seq, reason), t0,
                    " why=${reason.kind}" + (if (reason.code.isNotEmpty()) " code=${reason.code}" else ""), with)
            }
        }
        // When a test runner is set, it receives the write and the callback in place of the
        // coroutine below.
        val runner = FieldSave.runnerForTest
        if (runner != null) {
            runner(fields, done)
            return
        }
        scope.launch {
            // runCatching turns any exception from the write into a failed Result, and done then
            // runs on the main thread.
            val result = runCatching { fields() }
            main.post { done(result) }
        }
      }

        private fun apply(app: Context, s: State, origin: String, seq: Int,
                          outcome: FieldSave.Outcome, t0: Long, extra: String,
                          with: List<State>) {
            // Logs the time from the start of run, including deadline closes.
            Log.i("WikSave", "${s.tag} seq=$seq ${outcome.kind} ms=${SystemClock.elapsedRealtime() - t0}$extra")
            // Only NotSaved and Toast outcomes carry a reason to show; any other non-Accept
            // outcome leaves the lines as they are.
            val noted = (outcome as? FieldSave.Outcome.NotSaved)?.reason
                ?: (outcome as? FieldSave.Outcome.Toast)?.reason
            val affected = listOf(s) + with
            if (outcome is FieldSave.Outcome.Accept) {
                // Saved: every line involved clears and drops its joined states.
                affected.forEach { it.shown = ""; it.retry = false; it.joined = emptyList(); paint(it) }
            } else if (noted != null) {
                // Not saved: every line shows the reason and offers Retry.
                val text = tr(R.string.fieldsave_not_saved_format, FieldSave.reasonText(noted, origin))
                // For example, if COLOUR fails together with LOOK, COLOUR joins LOOK and LOOK
                // joins COLOUR, so Retry on either line resends both.
                var drawn = 0
                affected.forEach {
                    it.shown = text
                    it.retry = true
                    // Each line's Retry sends the rest of the set along with it.
                    it.joined = affected.filter { o -> o !== it }
                    drawnOf(it)?.let { d -> d.paint(it); drawn++ }
                }
                // Only lines with a live drawer count, so a failure with every line detached still
                // reaches the user.
                if (drawn <= 0) {
                    // No line is drawn, so the reason is shown as a toast instead.
                    Log.i("WikSave", "${s.tag} seq=$seq toast (no line shown)")
                    Toast.makeText(app, text, Toast.LENGTH_LONG).show()
                }
            }
            // Any other outcome leaves the lines as they are.
        }

        /**
         * Origins are normalised before the blank, host and token checks, and the first one that
         * passes is used.
         */
        fun hubOrigin(app: Context): String? = RoomRegistry.knownOrigins(app)
            .map(RoomRegistry::normaliseUrl)
            .firstOrNull { it.isNotBlank() && RoomRegistry.isHubHost(RoomRegistry.hostOf(it)) && WikPrefs.getServerToken(app, it).isNotBlank() }

        /**
         * Pending re-checks are cancelled before the map is cleared, so no kick fires against a
         * discarded State.
         */
        internal fun resetForTest() { states.values.forEach { it.kickRun?.let(main::removeCallbacks) }; states.clear() }

        /** Something that draws a [State]. */
        interface Drawn { fun paint(s: State) }
    }

    /** The views of one sample post. */
    private class SamplePost(val isSent: Boolean, val frame: LinearLayout,
                             val name: TextView, val body: TextView, val link: TextView?,
                             val actions: WrapLayout)

}
