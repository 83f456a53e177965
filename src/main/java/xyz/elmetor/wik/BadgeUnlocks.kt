/*
 * Fetches the user's unseen badges on a background thread, then shows them on the main thread one
 * dialog at a time, each next dialog started from the previous one's dismiss listener. One shared
 * field records which host has a loop running; check sets it, and only showNext clears it. Marking
 * a badge seen is a separate IO call per dismissal, never awaited.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.util.Log
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Badge-unlock dialogs: ask the origin for the badges we earned but haven't seen,
 * show each one through [BadgeShelf.addBadge], then mark each one seen when its
 * dialog is dismissed, however it is dismissed.
 */
object BadgeUnlocks {
    private const val TAG = "WikBadges"

    /** The host whose badge loop is running; a second [check] for the same host is
     *  ignored until that loop finishes. */
    private var mBusyFor: WeakReference<WikActivity>? = null

    /** Fetch my unseen badges off the main thread, then walk them dialog by dialog
     *  on the main thread. */
    fun check(host: WikActivity) {
        // Compares by reference, so a different activity instance, or a host already collected,
        // starts a new loop.
        if (mBusyFor?.get() === host) return
        mBusyFor = WeakReference(host)
        host.lifecycleScope.launch(Dispatchers.IO) {
            val fresh = mutableListOf<JSONObject>()
            // Stays empty when socialOrigin returns null or throws, and is then passed on
            // unchanged to badgesSeen.
            var origin = ""
            try {
                origin = WikApi.socialOrigin(host.applicationContext) ?: ""
                if (origin.isNotBlank()) {
                    val json = WikApi.userScore(host.applicationContext, origin, "me")
                    json.optJSONArray("unseen")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            arr.optJSONObject(i)?.let(fresh::add)
                        }
                    }
                }
            } catch (t: Exception) {
                // Any failure leaves fresh with whatever was added before it, often nothing; the
                // loop still runs so the busy marker is cleared.
                Log.i(TAG, "unseen badges not read: $t")
            }
            withContext(Dispatchers.Main) { showNext(host, origin, fresh, 0) }
        }
    }

    private fun showNext(host: WikActivity, origin: String, fresh: List<JSONObject>, index: Int) {
        // This is the only place the busy marker resets, so every path from check must reach this
        // call.
        if (index >= fresh.size || host.isFinishing || host.isDestroyed) {
            mBusyFor = null
            return
        }
        val b = fresh[index]
        val o = DisplayPrefs.getFontOffset(host.applicationContext)
        val density = host.resources.displayMetrics.density
        val badge = android.widget.LinearLayout(host).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Converts dp to pixels with rounding: at density 2.625, 20 dp gives 52.5 + 0.5 = 53
            // px.
            SizeTokens.framePadVertLR(this, (20 * density + 0.5f).toInt(), (8 * density + 0.5f).toInt(), (20 * density + 0.5f).toInt(), 0)
        }
        BadgeShelf.addBadge(host, badge, b, o)
        val grand = b.optBoolean("grand", false)
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(if (grand) R.string.badges_a_grand_reward_is_yours_title else R.string.badges_you_earned_a_badge_title))
            .setView(badge)
            .setPositiveButton(if (index + 1 < fresh.size) tr(R.string.common_next_button) else "OK", null)
            .setOnDismissListener {
                val id = b.optString("id", "")
                if (id.isNotBlank()) {
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            WikApi.badgesSeen(host.applicationContext, origin, listOf(id))
                        } catch (t: Exception) {
                            Log.i(TAG, "badge $id not marked seen: $t")
                        }
                    }
                }
                // Runs after any dismissal, not only the button, so the next badge appears only
                // once this one is gone.
                showNext(host, origin, fresh, index + 1)
            }
            .show()
        WikDialogs.dress(dialog)
    }
}
