/*
 * Establishes a family session by running VouchClient for one origin and recording the outcome in
 * the FamilyServers preferences file. The records are a per-origin expiry, a set of origins that
 * signed and a set that fell back to NO_VOUCH. clearVouched undoes obtain: it removes the server
 * token of every vouched origin through WikPrefs, then empties the set. It also resets the
 * in-memory log memory, so outcomes are logged afresh.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.HashSet

/**
 * Family-session establishment: vouches for a family origin and tracks which origins
 * were vouched (so their tokens can be cleared) or fell back to NO_VOUCH.
 */
object FamilySession {
    /** Origin/outcome pairs already logged, so each logs once until cleared. */
    private val said = Collections.synchronizedSet(HashSet<String>())

    /**
     * Runs a vouch for [origin], storing its expiry under K_VOUCH_UNTIL and updating the
     * vouched/fallback sets. Returns whether the vouch signed.
     */
    fun obtain(context: Context, origin: String): Boolean {
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(FamilyServers.PREFS, Context.MODE_PRIVATE)
        // The lambda stores whatever expiry VouchClient passes, under K_VOUCH_UNTIL plus the
        // origin.
        val outcome = VouchClient.run(ctx, origin, WikConstants.hubOrigin("https://rooms-hub.example")) { until ->
            prefs.edit().putLong(FamilyServers.K_VOUCH_UNTIL + origin, until).apply()
        }
        // Sets returned by getStringSet must not be modified in place, so the branches below write
        // new sets built with + and -.
        val fallback = prefs.getStringSet(FamilyServers.K_FALLBACK, emptySet()).orEmpty()
        val vouched = prefs.getStringSet(FamilyServers.K_VOUCHED, emptySet()).orEmpty()
        when (outcome) {
            // Example: vouched {a}, fallback {b, c}; a SIGNED result for c gives vouched {a, c}
            // and fallback {b}.
            VouchClient.Outcome.SIGNED -> prefs.edit()
                .putStringSet(FamilyServers.K_VOUCHED, vouched + origin)
                .putStringSet(FamilyServers.K_FALLBACK, fallback - origin).apply()
            // NO_VOUCH leaves the vouched set unchanged, so an origin can end up in both sets. Any
            // other outcome leaves both sets untouched.
            VouchClient.Outcome.NO_VOUCH -> prefs.edit()
                .putStringSet(FamilyServers.K_FALLBACK, fallback + origin).apply()
            else -> {}
        }
        // add returns false for a pair already seen, so a repeated outcome for the same origin
        // does not log again.
        if (said.add("$origin|$outcome")) {
            // Only the host is logged, not the full origin.
            Log.i("WikRooms", "family session ${RoomRegistry.hostOf(origin)}: vouch $outcome")
        }
        return outcome == VouchClient.Outcome.SIGNED
    }

    /** Removes the server tokens of every vouched origin and empties the vouched set. */
    fun clearVouched(context: Context, why: String) {
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(FamilyServers.PREFS, Context.MODE_PRIVATE)
        val vouched = prefs.getStringSet(FamilyServers.K_VOUCHED, emptySet()).orEmpty()
        vouched.forEach {
            WikPrefs.removeServerToken(ctx, it, "family vouch cleared: $why")
        }
        // The set is emptied only after every token removal call has run.
        prefs.edit().putStringSet(FamilyServers.K_VOUCHED, emptySet()).apply()
        // Clearing lets the next outcome for each origin log again.
        said.clear()
        if (vouched.isNotEmpty()) {
            Log.i("WikRooms", "family session: ${vouched.size} vouched token(s) cleared ($why)")
        }
    }
}
