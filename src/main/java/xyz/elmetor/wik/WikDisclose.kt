/*
 * Shows a two-button AlertDialog before a permission request and reports the user's answer through
 * exactly one of two callbacks. Each public entry passes its own log label and four string
 * resources into show. show builds the dialog, routes both buttons and the dismiss listener
 * through a single Once, and then hands the shown dialog to WikDialogs.dress. Once holds the only
 * state: the first of allow, not now or dismissal to reach it decides the answer, and every later
 * call is ignored.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.util.Log

/**
 * The in-app disclosure that stands in front of a permission Wik asks for.
 *
 * It is shown before the system dialog and answered by the user's own tap. One dialog
 * per permission, and each one names only that permission.
 *
 * The disclosure is not the consent record; the system grant is. "Allow" hands over to
 * the system page, while "not now" and a dismissal both answer with [onNotNow].
 */
object WikDisclose {

    private const val TAG = "WikDisclose"

    fun overlay(activity: Activity, onAllow: () -> Unit, onNotNow: () -> Unit) {
        show(
            activity, "overlay",
            R.string.overlay_disclose_title, R.string.overlay_disclose_body,
            R.string.overlay_disclose_allow_button, R.string.overlay_disclose_not_now_button,
            onAllow, onNotNow
        )
    }

    /**
     * This is the only entry with a default for onNotNow, so a caller may omit it; not now and
     * dismissal then just close the dialog.
     */
    fun notifications(activity: Activity, onAllow: () -> Unit, onNotNow: () -> Unit = {}) {
        show(
            activity, "notifications",
            R.string.notif_disclose_title, R.string.notif_disclose_body,
            R.string.notif_disclose_allow_button, R.string.notif_disclose_not_now_button,
            onAllow, onNotNow
        )
    }

    fun microphone(activity: Activity, onAllow: () -> Unit, onNotNow: () -> Unit) {
        show(
            activity, "microphone",
            R.string.mic_disclose_title, R.string.mic_disclose_body,
            R.string.mic_disclose_allow_button, R.string.mic_disclose_not_now_button,
            onAllow, onNotNow
        )
    }

    fun dictation(activity: Activity, onAllow: () -> Unit, onNotNow: () -> Unit) {
        show(
            activity, "dictation",
            R.string.dictation_disclose_title, R.string.dictation_disclose_body,
            R.string.dictation_disclose_allow_button, R.string.dictation_disclose_not_now_button,
            onAllow, onNotNow
        )
    }

    fun camera(activity: Activity, onAllow: () -> Unit, onNotNow: () -> Unit) {
        show(
            activity, "camera",
            R.string.camera_disclose_title, R.string.camera_disclose_body,
            R.string.camera_disclose_allow_button, R.string.camera_disclose_not_now_button,
            onAllow, onNotNow
        )
    }

    fun nearby(activity: Activity, onAllow: () -> Unit, onNotNow: () -> Unit) {
        show(
            activity, "nearby",
            R.string.nearby_disclose_title, R.string.nearby_disclose_body,
            R.string.nearby_disclose_allow_button, R.string.nearby_disclose_not_now_button,
            onAllow, onNotNow
        )
    }

    /**
     * what appears only in log lines; title, body and the two button labels are string resource
     * ids resolved through tr.
     */
    private fun show(
        activity: Activity, what: String, title: Int, body: Int,
        allowBtn: Int, notNowBtn: Int,
        onAllow: () -> Unit, onNotNow: () -> Unit
    ) {
        // Exactly one answer per dialog: a button press is followed by the dismissal,
        // and both would otherwise fire a callback.
        val once = Once(onAllow, onNotNow)
        Log.i(TAG, "$what: Wik's disclosure shown before the system page")
        // The Once above is created per call, so each dialog keeps its own answer state.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(tr(title))
            .setMessage(tr(body))
            .setPositiveButton(tr(allowBtn)) { _, _ ->
                Log.i(TAG, "$what: Allow -> the system page")
                // After a tap on Allow, the dismissal that follows finds answered already set and
                // calls nothing.
                once.allow()
            }
            .setNegativeButton(tr(notNowBtn)) { _, _ ->
                Log.i(TAG, "$what: Not now")
                once.notNow()
            }
            // Dismissal (swipe away, system back) gets the same answer as not now.
            .setOnDismissListener {
                // The emptiness test runs before dismissed(), which sets answered, so this logs
                // only a dismissal that no button press came before.
                if (once.answered.isEmpty()) Log.i(TAG, "$what: dismissed = Not now")
                once.dismissed()
            }
            .show()
        // Called after show(), so it receives the dialog already on screen.
        WikDialogs.dress(dialog)
    }

    /** Funnels the ways out of a dialog (buttons may fire together with dismissal)
     *  into one answer. */
    class Once(private val allow: () -> Unit, private val notNow: () -> Unit) {
        /**
         * Empty until the first answer, then one of "allow", "not_now" or "dismissed" for good;
         * only Once can set it, while show reads it.
         */
        var answered = ""
            private set

        fun allow() {
            if (answered.isEmpty()) {
                answered = "allow"; allow.invoke()
            }
        }

        fun notNow() {
            if (answered.isEmpty()) {
                answered = "not_now"; notNow.invoke()
            }
        }

        fun dismissed() {
            // Same callback as not now, recorded as a dismissal.
            if (answered.isEmpty()) {
                // Example: back is pressed with no tap, so answered becomes "dismissed" and
                // onNotNow runs once; a later allow() or notNow() does nothing.
                answered = "dismissed"; notNow.invoke()
            }
        }
    }
}
