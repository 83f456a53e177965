/*
 * Saves a set of display settings as a two-half JSON snapshot in the "wik_display" preferences,
 * marked with the wallet that saved it, and applies it back or applies defaults later.
 * saveSettings reads every account and device entry plus the stored theme colours. It serialises
 * each half with one shared timestamp and writes both only if each fits the cap. loadSaved checks
 * ownership, version, marker, count and timestamp before merging the halves; restoreDefaults
 * builds a map from defaults instead. Both feed applySnapshot, whose refused count is passed to
 * outcomeOf. Rules holds pure helpers for the settings layer.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

object DisplayPrefs {

    /** The result of a save, load or restore. [refused] counts the keys that could not be applied. */
    class SnapResult(val outcome: SnapOutcome, val refused: Int)

    enum class SnapOutcome {
        /**
         * Returned by saveSettings once both halves and the owner are written.
         */
        DONE,
        PARTIAL,
        /** Nothing for this wallet: untouched. */
        NONE,
        /** Written by a newer build: refused, nothing applied. */
        NEWER,
        /** A snapshot exists but its halves are unusable or do not match: nothing applied. */
        BROKEN,
        /** Save only: a half outgrew the 2048-char cap and nothing was written. */
        TOO_BIG,
    }

    /** Small decision rules used by the settings layer. */
    object Rules {

        /** Autoplay shows as lit unless it is stored as "off". */
        fun autoplayLit(stored: String): Boolean = stored != "off"

        /** The value to write after a tap, or null when nothing needs writing. [on] is the lit
         *  state the caller computed from [autoplayLit]. */
        fun autoplayAfterTap(stored: String, on: Boolean): String? =
            if (on && stored == "off") "unmetered"
            else if (on) null
            else if (stored == "off") null
            else "off"

        /** Resize menu words. [resizeOf] reads an unknown word as the default. */
        val RESIZE_WORDS = listOf("on", "off", "ask")

        /**
         * Matching is exact: resizeOf("ask", "on") gives "ask", while resizeOf("ASK", "on") and
         * resizeOf(null, "on") give "on".
         */
        fun resizeOf(raw: String?, default: String): String = RESIZE_WORDS.firstOrNull { it == raw } ?: default

        /** A stored "outline" resets to "fill"; anything else needs no write. */
        fun fillResetOf(stored: String?): String? = if (stored == "outline") "fill" else null

        /** Clamps the anthem volume to a percent. */
        fun anthemVolumeOf(v: Int): Int = v.coerceIn(0, 100)

        /** The rows of the menu rail. The last pill of [order] is pinned when [storedRail] is set
         *  and it is not hidden. In landscape, with rotation allowed for menus, the header leads,
         *  then the pinned pill, then the other visible pills; otherwise only the pinned pill. */
        fun railRows(
            allowRotation: Boolean,
            autoRotateMenus: Boolean,
            landscape: Boolean,
            storedRail: Boolean,
            order: List<String>,
            hidden: Set<String>,
        ): List<String> {
            // Null when the rail is not stored, when [order] is empty, or when its last pill is
            // hidden.
            val pinned: String? =
                if (!storedRail) null
                else order.lastOrNull()?.takeUnless { it in hidden }
            // Example: order [a, b, c], hidden {b} and storedRail true give [header, c, a] here
            // and [c] otherwise; with c hidden they give [header, a] and [].
            if (allowRotation && autoRotateMenus && landscape) {
                val wide = listOf("header") + listOfNotNull(pinned)
                // The pinned pill is filtered out so it appears only once.
                return wide + order.filter { it !in hidden && it != pinned }
            }
            return listOfNotNull(pinned)
        }
    }

    /**
     * Bumped after every apply, together with POST_LOOK_KEYS.
     */
    private val LOOK_PREF_KEYS = listOf("decor_header", "decor_body", "font_family") + ORNAMENT_PREF_KEYS

    // Post look keys, bumped together with the look keys after every apply.
    private val POST_LOOK_KEYS = listOf("post_color_base", "post_sat_day", "post_sat_night", "post_shade_day", "post_shade_night")

    /**
     * Preference names of the account and device halves; hasSaved and snapPrefs look only at
     * these.
     */
    private val SNAP_KEYS = listOf("snap_a_acct", "snap_a_dev")
    /**
     * Applied as one group through ThemeModule.restoreMode rather than one by one.
     */
    private val SNAP_THEME_KEYS = listOf("theme_day_start", "theme_night_start", "theme_mode")

    /** True while a call is in any state other than idle. */
    private fun callLive(): Boolean = WikCall.snapshot().state != WikCall.State.IDLE

    /** The stored snapshot halves keyed by pref name; empty when the snapshot is not this wallet's. */
    private fun snapPrefs(ctx: Context): Map<String, String> {
        val p = ctx.getSharedPreferences("wik_display", 0)
        val out = LinkedHashMap<String, String>()
        // Ownership is checked before any half is read, so another wallet's snapshot reads as
        // empty.
        if (!snapMine(ctx, p)) return out
        for (k in SNAP_KEYS) p.getString(k, null)?.let { out[k] = it }
        return out
    }

    /** Whether this wallet already holds a settings snapshot. */
    fun hasSaved(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences("wik_display", 0)
        if (!snapMine(ctx, p)) return false
        // Any stored half counts, even an unreadable one, so loadSaved can still answer BROKEN
        // after this returns true.
        return SNAP_KEYS.any { p.contains(it) }
    }

    /**
     * v is the format version, ok the marker and count check, t the save timestamp and k the
     * string-valued keys.
     */
    private class SnapHalf(val v: Int, val ok: Boolean, val t: Long, val k: Map<String, String>)

    // One half serialised: format version, marker, timestamp, key count and the keys themselves.
    private fun snapHalf(k: JSONObject, t: Long): String =
        JSONObject().put("v", 1).put("p", "a").put("t", t).put("n", k.length()).put("k", k).toString()

    fun saveSettings(ctx: Context): SnapResult {
        val app = ctx.applicationContext
        /**
         * Both halves carry this same t; loadSaved refuses a pair whose timestamps differ.
         */
        val t = System.currentTimeMillis()
        val snapAcct = JSONObject()
        for (e in SNAP_ACCOUNT) snapAcct.put(e.key, e.read(app))
        val snapDev = JSONObject()
        for (e in SNAP_DEVICE) snapDev.put(e.key, e.read(app))
        // The stored theme colours travel in the device half.
        for ((k, v) in ThemeModule.get().storedColours()) snapDev.put(k, v)
        // Both halves are measured first: the snapshot is written whole or not at all.
        val acctStr = snapHalf(snapAcct, t)
        val devStr = snapHalf(snapDev, t)
        /**
         * Each half is checked against 2048 separately, and the check runs before any write.
         */
        if (acctStr.length > 2048 || devStr.length > 2048) {
            Log.w("WikSettings", "save refused: halves ${acctStr.length} / ${devStr.length} chars, cap 2048")
            return SnapResult(SnapOutcome.TOO_BIG, 0)
        }
        /**
         * The first apply is Kotlin's scope function adding the owner to the same editor; the
         * final apply() is the editor's asynchronous write, so both halves and the owner land
         * together.
         */
        app.getSharedPreferences("wik_display", 0).edit()
            .putString("snap_a_acct", acctStr)
            .putString("snap_a_dev", devStr)
            // The snapshot is owned by the wallet that saved it.
            .apply { putString("snap_owner", WikPrefs.getWalletAddress(app)) }
            .apply()
        Log.i("WikSettings", "saved t=$t account=${snapAcct.length()} keys ${acctStr.length} chars, device=${snapDev.length()} keys ${devStr.length} chars")
        return SnapResult(SnapOutcome.DONE, 0)
    }

    /** One half, judged alone: `ok` is whether its marker and key count check out. A newer
     *  version comes back unjudged; an unreadable half is null. */
    private fun parseHalf(raw: String?): SnapHalf? {
        // An absent half is null, which loadSaved treats like an unreadable one.
        if (raw == null) return null
        return try {
            val o = JSONObject(raw)
            val v = o.optInt("v", 0)
            // A newer version returns before any other field is read, so a changed layout is still
            // recognised as newer.
            if (v > 1) return SnapHalf(v, false, 0L, emptyMap()) // newer: decided by the caller
            val kk = o.optJSONObject("k"); val t = o.optLong("t", 0L)
            // A missing "v" reads as 0, so a half with no version, no "k" object or a non-positive
            // timestamp is unreadable.
            if (v < 1 || kk == null || t <= 0L) null
            else {
                val keys = LinkedHashMap<String, String>()
                val http = kk.keys()
                // Non-string values are dropped, so "n":3 with one numeric value leaves two keys
                // and ok false.
                while (http.hasNext()) { val key = http.next(); val v2 = kk.opt(key); if (v2 is String) keys[key] = v2 }
                // Only string values are kept; the stated count must match them.
                SnapHalf(v, o.optString("p", "") == "a" && o.optInt("n", -1) == keys.size, t, keys)
            }
        } catch (e: JSONException) { null }
    }

    /** Applies the saved snapshot when both halves are usable and carry the same timestamp. */
    fun loadSaved(ctx: Context): SnapResult {
        val app = ctx.applicationContext
        val p = app.getSharedPreferences("wik_display", 0)
        // A snapshot owned by another wallet answers NONE, just as if none were stored.
        if (!snapMine(app, p)) return SnapResult(SnapOutcome.NONE, 0)
        val acctRaw = p.getString("snap_a_acct", null)
        val devRaw = p.getString("snap_a_dev", null)
        if (acctRaw == null && devRaw == null) return SnapResult(SnapOutcome.NONE, 0)
        val acct = parseHalf(acctRaw)
        val dev = parseHalf(devRaw)
        // One newer half is enough to refuse the whole snapshot.
        if ((acct != null && acct.v > 1) || (dev != null && dev.v > 1)) return SnapResult(SnapOutcome.NEWER, 0)
        // Unequal timestamps mean the halves come from different saves.
        if (acct == null || dev == null || !acct.ok || !dev.ok || acct.t != dev.t) {
            val msg = "account half ${if (acct != null) "t=${acct.t} ok=${acct.ok}" else "absent"}," +
                " device half ${if (dev != null) "t=${dev.t} ok=${dev.ok}" else "absent"}"
            Log.w("WikSettings", "load refused: $msg")
            return SnapResult(SnapOutcome.BROKEN, 0)
        }
        // On a key present in both halves, the device half's value wins because Map plus keeps the
        // right-hand entry.
        return outcomeOf(applySnapshot(app, acct.k + dev.k, "load"))
    }

    /** Restores the defaults through the same apply path as a load. */
    fun restoreDefaults(ctx: Context): SnapResult {
        // Every account entry has a default; device entries with a null default are left out, so
        // those keys are not touched.
        val m = LinkedHashMap<String, String>()
        for (e in SNAP_ACCOUNT) m[e.key] = e.dflt
        for (e in SNAP_DEVICE) e.dflt?.let { m[e.key] = it }
        return outcomeOf(applySnapshot(ctx.applicationContext, m, "default"))
    }

    /** Applies a snapshot map and returns how many of its keys were refused. Account keys are
     *  staged in one edit, colours and the day/night schedule go through [ThemeModule], the other
     *  device keys are written one by one; the look keys are then bumped and the post look
     *  published. */
    private fun applySnapshot(app: Context, k: Map<String, String>, why: String): Int {
        val refusedKeys = mutableListOf<String>()
        seedIdentityOnce(app)
        var themeApplied = false
        // All account keys are staged on this one editor and written by a single apply, even when
        // some are refused.
        val edAcct = app.getSharedPreferences("wik_display", 0).edit()
        var applied = 0
        for (e in SNAP_ACCOUNT) {
            val v = k[e.key] ?: continue
            // A key missing from the map is skipped, not refused; stage returning false marks it
            // refused.
            if (e.stage(edAcct, v)) applied++ else refusedKeys += e.key
        }
        edAcct.apply()
        val colours = k.filterKeys { it in ThemeModule.COLOUR_KEYS }
        // Only restoreColours' return value is counted; colour keys are never added to the refused
        // list here.
        applied += ThemeModule.get().restoreColours(colours)
        for (e in SNAP_DEVICE) {
            val write = e.write
            if (write == null) {
                // An entry without a writer hands the theme schedule to ThemeModule, once for all keys.
                if (!themeApplied) {
                    // Only theme keys present in the map are considered; with none, the schedule
                    // is not touched.
                    val themeKeys = SNAP_THEME_KEYS.filter { k.containsKey(it) }
                    if (themeKeys.isNotEmpty()) {
                        if (callLive()) {
                            // During a call the schedule is held: the keys that would change are refused.
                            val differ = SNAP_DEVICE.filter { it.key in themeKeys && it.read(app) != k[it.key] }.map { it.key }
                            refusedKeys += differ
                            applied += themeKeys.size - differ.size
                            Log.i("WikSettings", "theme mode held: a call is on (${differ.size} differ)")
                        } else {
                            // A non-numeric start such as "abc" becomes null and is refused below;
                            // restoreMode then receives null for it.
                            val day = k["theme_day_start"]?.toIntOrNull()
                            val night = k["theme_night_start"]?.toIntOrNull()
                            // An unknown mode is refused, never stored.
                            val mode = k["theme_mode"]?.takeIf { it in ThemeModule.MODES }
                            if (k.containsKey("theme_day_start") && day == null) refusedKeys += "theme_day_start"
                            if (k.containsKey("theme_night_start") && night == null) refusedKeys += "theme_night_start"
                            if (k.containsKey("theme_mode") && mode == null) refusedKeys += "theme_mode"
                            applied += ThemeModule.get().restoreMode(day, night, mode)
                        }
                    }
                    // Set even when no theme keys were present, so later entries without a writer
                    // are skipped.
                    themeApplied = true
                }
                continue
            }
            val v = k[e.key] ?: continue
            if (write(app, v)) applied++ else refusedKeys += e.key
        }
        // The bumps and the publish run whatever was refused.
        for (key in LOOK_PREF_KEYS + POST_LOOK_KEYS) bumpIdentity(app, key)
        bumpIdentity(app, "post_color")
        publishPostLookSoon(app)
        Log.i("WikSettings", "$why: applied=$applied refused=${refusedKeys.size}" +
            (if (refusedKeys.isEmpty()) "" else " " + refusedKeys.joinToString(",")))
        // Only the refused count leaves this method; the applied count goes only to the log.
        return refusedKeys.size
    }

    /**
     * Holds a revision together with PNG bytes that may be null.
     */
    class AvatarOwed(val rev: Long, val png: ByteArray?)

    class AvatarRepairState(
        val heardHere: String?,
        val heardHub: String?,
        val pickOwedToHub: Boolean,
        val fixedValue: String?,
        val today: Int,
        val noRouteValue: String?,
    )

    /**
     * dflt is non-null, so restoreDefaults always includes every account key; stage writes into a
     * shared editor and reports whether the value was accepted.
     */
    private class SnapAccount(
        val key: String,
        val dflt: String,
        val read: (Context) -> String,
        val stage: (SharedPreferences.Editor, String) -> Boolean,
    )

    /**
     * A null write marks the entry that hands the theme schedule to ThemeModule; a null dflt keeps
     * the key out of restoreDefaults.
     */
    private class SnapDevice(
        val key: String,
        val dflt: String?,
        val read: (Context) -> String,
        val write: ((Context, String) -> Boolean)?,
    )

    /** One identity field with its revision. */
    data class IdentityField(val key: String, val value: String, val rev: Long)
}
