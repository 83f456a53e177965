/*
 * Reads the app's battery standing and steers the user toward the battery-optimization allowlist.
 * Each activity resume calls onResume, which logs the answer to an earlier request, logs allowlist
 * changes and may show a rationale once per install. The Settings row uses rowSub for its text and
 * open when tapped; open tries the request dialog, then a vendor page, then the system settings
 * list, then the app details page. The process-wide volatile fields mAsked and mLogged carry state
 * between these calls: open and askOnce set mAsked, and onResume reads and clears it.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Battery-optimization state: whether the app is on the allowlist, whether the system holds it
 * back, and the one-time request to be allowed.
 */
object WikSleep {

    const val TAG = "WikSleep"
    /**
     * Name of the private preferences file holding K_ASKED; clearing app data deletes it, so the
     * question can be asked again.
     */
    private const val STATE = "wik_sleep"

    /**
     * Vendor battery pages tried when the app is held back; [openVendor] resolves each one before
     * starting it and logs the outcome.
     */
    private val VENDOR_PAGES = listOf(
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
    )

    /** Set once the rationale has been shown, so the question is asked only once per install. */
    private const val K_ASKED = "battery_asked"

    /** The heartbeat interval named in the texts, in seconds. */
    fun heartbeatSeconds(): Int = 30

    /** Set when the system request dialog was opened; cleared and logged at the next resume. */
    @Volatile private var mAsked = false

    /** The last logged verdict, so the state is logged only when it changes. */
    @Volatile private var mLogged: Boolean? = null

    /** Whether the app is on the battery-optimization allowlist; false when the power service is missing. */
    fun allowed(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false

    /** Standby bucket 45 is `restricted`; -1 means the bucket could not be read. */
    private const val BUCKET_RESTRICTED = 45
    private const val BUCKET_UNKNOWN = -1
    /**
     * Gives the log word that Hold.line prints; a value matched by no branch, such as a bucket
     * from a newer platform, prints as "other".
     */
    fun bucketWord(bucket: Int): String = when (bucket) {
        // exempted (5) and never (50) have no public constants
        5 -> "exempted"
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
        UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
        50 -> "never"
        BUCKET_RESTRICTED -> "restricted"
        BUCKET_UNKNOWN -> "unread"
        else -> "other"
    }

    /** The Settings row's second line: the allowlist state, plus why the app is held back if it is. */
    fun rowSub(ctx: Context): String {
        // Reads all three values fresh on each call, so the row reflects the current standing.
        val h = hold(ctx)
        // The count fills the plural's placeholder, so 30 is both the number that picks the form
        // and the number printed.
        val state = trQty(if (h.ignoring) R.plurals.sleep_on_format else R.plurals.sleep_off_format, heartbeatSeconds())
        // When the app is not held back, the row shows the allowlist state alone.
        if (!h.heldBack) return state
        // Branch order decides the reason. Bucket 45 (or 50) with bgRestricted true gives the
        // restricted label; bucket -1 with bgRestricted true gives the background label; bucket
        // rare with bgRestricted false falls to the rare label.
        val why = when {
            h.bucket >= BUCKET_RESTRICTED -> tr(R.string.sleep_held_restricted_label)
            h.bgRestricted -> tr(R.string.sleep_held_background_label)
            else -> tr(R.string.sleep_held_rare_label)
        }
        return tr(R.string.sleep_held_row_format, state, why)
    }

    /**
     * The resume tick — logs the answer after a request, logs the state when it changes, and on
     * an eligible resume asks once.
     *
     * [askNow] is false when the resume belongs to a screen that must not show the question.
     *
     * @return whether the one-time rationale went up.
     */
    fun onResume(activity: Activity, askNow: Boolean): Boolean {
        // The request dialog is another activity, so returning from it resumes this one; reading
        // here is how its answer is seen.
        val now = allowed(activity)
        if (mAsked) {
            // Cleared before logging, so each request's answer is logged exactly once.
            mAsked = false
            Log.i(TAG, "asked: answer allowed=$now")
        }
        // Kept in a local so the comparison and the log line use the same value even if another
        // thread writes mLogged.
        val last = mLogged
        if (last != now) {
            mLogged = now
            Log.i(TAG, "state allowed=$now ${if (last == null) "(first reading)" else "(changed)"} at resume of ${activity.javaClass.simpleName}")
        }
        // askNow is tested first; when it is false, askOnce and its preference write are never
        // reached.
        return askNow && askOnce(activity, now)
    }

    /**
     * Shows the rationale once per install, only to a signed-in user who is not on the allowlist.
     * "Allow" opens the system request dialog; "Not now" or a dismissal leaves it to the Settings row.
     */
    private fun askOnce(activity: Activity, now: Boolean): Boolean {
        // Returning here leaves K_ASKED unset, so an app that later drops off the allowlist can
        // still be asked.
        if (now) return false
        val ctx = activity.applicationContext
        if (!WikPrefs.isJwtValid(ctx)) return false
        val prefs = activity.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        if (prefs.getBoolean(K_ASKED, false)) return false
        // Marked before the dialog shows, so a dismissal or a killed process still counts as
        // asked; apply writes to disk asynchronously.
        prefs.edit().putBoolean(K_ASKED, true).apply()
        Log.i(TAG, "asking once (first signed-in start screen, not on the allowlist): rationale shown")
        // AlertDialog also dismisses after a button tap, so this flag keeps the dismiss listener
        // from logging a second outcome.
        var answered = false
        WikDialogs.dress(AlertDialog.Builder(activity)
            .setTitle(tr(R.string.sleep_ask_title))
            .setMessage(trQty(R.plurals.sleep_ask_body_format, heartbeatSeconds(), 15L))
            .setPositiveButton(tr(R.string.sleep_ask_allow_button)) { _, _ ->
                answered = true
                Log.i(TAG, "rationale: Allow -> the system dialog")
                // mAsked is set only when the dialog actually started, so the next onResume logs
                // an answer only for a real request.
                if (request(activity)) mAsked = true
            }
            .setNegativeButton(tr(R.string.sleep_ask_not_now_button)) { _, _ ->
                answered = true
                Log.i(TAG, "rationale: Not now -- never asked again; the Settings row offers it")
            }
            .setOnDismissListener {
                if (!answered) Log.i(TAG, "rationale: dismissed -- never asked again; the Settings row offers it")
            }
            .show())
        // True means the rationale is showing; its outcome arrives later through the listeners
        // above.
        return true
    }

    /**
     * Open the question. Not on the allowlist -> the request dialog. On the allowlist but held
     * back -> a vendor's own page if one resolves ([openVendor], unverified). Otherwise, or when
     * those fail, the battery settings list, then the app details page.
     */
    fun open(activity: Activity) {
        val h = hold(activity)
        // Not on the allowlist: a started request marks mAsked so the next resume logs the answer;
        // a refused one falls through to the settings list.
        if (!h.ignoring) {
            if (request(activity)) {
                mAsked = true
                return
            }
        } else if (h.heldBack && openVendor(activity, h)) {
            return
        }
        try {
            activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            Log.i(TAG, "battery settings list opened")
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "battery settings list not found on this phone: ${e.message}")
            try {
                // Last fallback: the app's details page, addressed by a package URI.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")))
                Log.i(TAG, "app details page opened")
            } catch (e2: ActivityNotFoundException) {
                Log.w(TAG, "app details page not found on this phone: ${e2.message}")
            }
        }
    }

    /**
     * Fire the first vendor page that both resolves and starts — a page that exists but refuses the
     * start moves to the next candidate instead of ending the attempt.
     */
    private fun openVendor(activity: Activity, h: Hold): Boolean {
        val pm = activity.packageManager
        for (page in VENDOR_PAGES) {
            val intent = Intent().setComponent(page)
            // A lookup that throws is treated like one that finds nothing, and the loop moves to
            // the next candidate.
            val ri = try { pm.resolveActivity(intent, 0) } catch (e: Exception) { null }
                ?: continue
            val info = ri.activityInfo
            // An activity that is not exported cannot be started from this app, so it is skipped
            // rather than left to throw.
            if (info == null || !info.exported) continue
            try {
                activity.startActivity(intent)
                Log.i(TAG, "held back (${h.line()}): vendor page ${page.className} opened (unverified)")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "vendor page ${page.className} refused: ${e.javaClass.simpleName} ${e.message}")
            }
        }
        // Reached only when every candidate failed; open then falls back to the settings list.
        Log.i(TAG, "held back (${h.line()}): no vendor page resolves -- the settings list")
        return false
    }

    /** Opens the system request dialog; false if it could not be started. */
    private fun request(activity: Activity): Boolean = try {
        // Both ActivityNotFoundException and SecurityException return false, which sends open to
        // the settings list; any other exception propagates to the caller.
        activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${activity.packageName}")))
        Log.i(TAG, "request dialog opened")
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "request dialog refused: ${e.javaClass.simpleName} ${e.message}")
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "request dialog refused: ${e.javaClass.simpleName} ${e.message}")
        false
    }

    /** The app's battery standing: allowlist, background restriction and standby bucket. */
    class Hold(val ignoring: Boolean, val bgRestricted: Boolean, val bucket: Int) {
        /** Background-restricted, or in the rare bucket or a stricter one. */
        val heldBack: Boolean get() = bgRestricted || bucket >= UsageStatsManager.STANDBY_BUCKET_RARE
        /**
         * Log text such as "ignoring=true bg_restricted=false bucket=restricted(45)".
         */
        fun line(): String = "ignoring=$ignoring bg_restricted=$bgRestricted bucket=${bucketWord(bucket)}($bucket)"
    }

    /**
     * Reads the allowlist state, the background restriction and the standby bucket; a reading
     * that fails falls back to false, false and [BUCKET_UNKNOWN].
     */
    fun hold(ctx: Context): Hold {
        // Service lookups go through the application context even when an Activity is passed.
        val a = ctx.applicationContext
        // Each reading has its own try, so one failure does not lose the other two.
        val ignoring = try {
            allowed(a)
        } catch (e: Exception) {
            false
        }
        val bgRestricted = try {
            // `== true` turns a missing service (null) into false.
            a.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true
        } catch (e: Exception) {
            false
        }
        val bucket = try {
            // A missing usage-stats service also gives BUCKET_UNKNOWN, and with bgRestricted false
            // that bucket never counts as held back.
            a.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket ?: BUCKET_UNKNOWN
        } catch (e: Exception) {
            BUCKET_UNKNOWN
        }
        return Hold(ignoring, bgRestricted, bucket)
    }
}
