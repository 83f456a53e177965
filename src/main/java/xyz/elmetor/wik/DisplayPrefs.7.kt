/*
 * Keeps display and notification preferences in the "wik_display" SharedPreferences and moves them
 * in and out of account and device snapshots. Notification levels are found by scanning every
 * stored key for an origin prefix. New-user seeding and b98 pinning write only keys that are still
 * absent, so a value already stored is never overwritten. Each snapshot setting pairs a reader,
 * which renders the current value as a string, with an applier, which validates a string and
 * returns whether it was accepted. Account appliers stage into a shared Editor, while device
 * appliers write at once through the Context setters.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object DisplayPrefs {

    // Decoration kinds: the base kinds plus every ornament art id.
    private val DECOR_KINDS = DECOR_BASE + OrnamentSpecs.ART_IDS
    /**
     * Only these exact spellings are accepted by applyPictureSize, so "m" or "xl" is refused.
     */
    private val PICTURE_SIZES = listOf("S", "M", "L", "XL")

    // Preference keys that hold the account and device snapshots.
    val SNAP_KEYS = listOf("snap_a_acct", "snap_a_dev")

    enum class SnapOutcome {
        DONE,
        PARTIAL,
        NONE,
        NEWER,
        BROKEN,
        TOO_BIG,
    }

    /**
     * refused counts values that failed validation; outcomeOf derives outcome from it, so 0 gives
     * DONE and 3 gives PARTIAL.
     */
    class SnapResult(val outcome: SnapOutcome, val refused: Int)

    // Per-room and per-DM notification levels stored for one origin, as (name, level) pairs.
    fun notifyLevelsFor(ctx: Context, origin: String): List<Pair<String, String>> {
        /**
         * A blank origin returns an empty list before the preferences are read.
         */
        if (origin.isBlank()) return emptyList()
        val list = ArrayList<Pair<String, String>>()
        val all = ctx.getSharedPreferences("wik_display", 0).all
        /**
         * Every entry is scanned because SharedPreferences has no prefix query, so the cost grows
         * with the whole store.
         */
        for ((key, value) in all) {
            // For origin "o1", the key "notify_room|o1|lobby" matches the room prefix and yields
            // the name "lobby"; keys for other origins or kinds are skipped.
            val prefix = when {
                key.startsWith("notify_room|$origin|") -> "notify_room|$origin|"
                key.startsWith("notify_dm|$origin|") -> "notify_dm|$origin|"
                else -> continue
            }
            // A non-String value under a matching key, or a level outside WikNotify.LEVELS, is
            // skipped.
            val level = value as? String
            if (level == null || level !in WikNotify.LEVELS) continue
            val name = key.substring(prefix.length)
            // A key that ends right after the prefix, such as "notify_dm|o1|", gives a blank name
            // and is dropped.
            if (name.isNotBlank()) list.add(name to level)
        }
        return list
    }

    /**
     * Reads false until newUserSeedDone has stored the flag.
     */
    fun isNewUserSeedDone(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0).getBoolean("new_user_seed", false)

    fun newUserSeedDone(ctx: Context) {
        ctx.getSharedPreferences("wik_display", 0).edit().putBoolean("new_user_seed", true).apply()
    }

    // Applies the given defaults only where the user has not chosen a value yet.
    fun seedNewUser(ctx: Context, font: String?, header: String?, body: String?, ringtone: String?) {
        val p = ctx.getSharedPreferences("wik_display", 0)
        // contains tests presence, so any stored font, even one equal to the default, counts as
        // the user's choice.
        if (font != null && !p.contains("font_family")) {
            setFontFamily(ctx, font)
        }
        if (header != null && !p.contains("decor_header")) {
            setDecorHeader(ctx, header)
        }
        if (body != null && !p.contains("decor_body")) {
            setDecorBody(ctx, body)
        }
        // The ringtone is checked by value, not by key presence, so a stored empty ringtone is
        // still replaced.
        if (ringtone != null && getRingtone(ctx).isEmpty()) {
            setRingtone(ctx, ringtone)
        }
        // Seeds true here, while keepB98Defaults seeds isTablet(ctx); whichever runs first
        // decides, since both skip a key that is present.
        if (!p.contains("allow_rotation")) {
            setAllowRotation(ctx, true)
        }
    }

    // Pins the b98 defaults for every key that is still unset, so later default changes leave them alone.
    fun keepB98Defaults(ctx: Context) {
        val p = ctx.getSharedPreferences("wik_display", 0)
        // One editor batches every missing default into a single apply.
        val editor = p.edit()
        // The list only feeds the log line below.
        val list = ArrayList<String>()
        if (!p.contains("chrome_opacity")) {
            editor.putInt("chrome_opacity", 100)
            list.add("chrome_opacity")
        }
        if (!p.contains("show_filename")) {
            editor.putBoolean("show_filename", true)
            list.add("show_filename")
        }
        if (!p.contains("show_room_names")) {
            editor.putBoolean("show_room_names", true)
            list.add("show_room_names")
        }
        if (!p.contains("indicator_thickness")) {
            editor.putString("indicator_thickness", "normal")
            list.add("indicator_thickness")
        }
        if (!p.contains("resize_pictures")) {
            editor.putString("resize_pictures", "ask")
            list.add("resize_pictures")
        }
        if (!p.contains("gallery_controls")) {
            editor.putString("gallery_controls", "tr")
            list.add("gallery_controls")
        }
        if (!p.contains("allow_rotation")) {
            editor.putBoolean("allow_rotation", isTablet(ctx))
            list.add("allow_rotation")
        }
        editor.apply()
        // When every key was already set, this logs an empty list after the colon.
        Log.i("WikSeed", "b98 defaults kept: " + list.joinToString(","))
    }

    // The snapshot counts as ours only while its owner matches the current wallet.
    private fun snapMine(ctx: Context, p: SharedPreferences): Boolean =
        p.contains("snap_owner") &&
            p.getString("snap_owner", null) == WikPrefs.getWalletAddress(ctx)

    private fun outcomeOf(refused: Int): SnapResult =
        SnapResult(if (refused == 0) SnapOutcome.DONE else SnapOutcome.PARTIAL, refused)

    /**
     * Only exact lowercase matches parse; "True" or "1" gives null and is refused.
     */
    private fun boolOf(v: String): Boolean? = when (v) {
        "true" -> true
        "false" -> false
        else -> null
    }

    // Runs the writer only for a non-null value; returns whether it ran.
    private fun <T> writeIf(x: T?, w: (T) -> Unit): Boolean {
        // A null value is treated as rejected: the writer is not called and false is returned.
        if (x == null) return false
        w(x)
        return true
    }

    /**
     * Parses v with boolOf and passes the editor and result to put; an unparseable v stages
     * nothing.
     */
    private fun stageBool(
        e: SharedPreferences.Editor,
        v: String,
        put: (SharedPreferences.Editor, Boolean) -> Unit,
    ): Boolean = writeIf(boolOf(v)) { put(e, it) }

    // ---- Account snapshot: readers and validating appliers ----

    private fun readEmojiTheme(it: Context): String = IconPackPrefs.getEmojiTheme(it)

    /**
     * The match ignores case, but the entry from EMOJI_THEMES is staged rather than v, so the
     * stored spelling is always the list's own.
     */
    private fun applyEmojiTheme(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(IconPackPrefs.EMOJI_THEMES.firstOrNull { it.equals(v, true) }) {
            IconPackPrefs.stageEmojiTheme(e, it)
        }

    private fun readSystemTheme(it: Context): String = IconPackPrefs.getSystemTheme(it)

    private fun applySystemTheme(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(IconPackPrefs.SYSTEM_THEMES.firstOrNull { it.equals(v, true) }) {
            IconPackPrefs.stageSystemTheme(e, it)
        }

    /**
     * toString gives "true" or "false", the only strings boolOf accepts, so a value read here
     * applies back unchanged.
     */
    private fun readShowTimestamp(it: Context): String = getShowTimestamp(it).toString()

    private fun applyShowTimestamp(e: SharedPreferences.Editor, v: String): Boolean =
        stageBool(e, v, ::stageShowTimestamp)

    private fun readShowFilename(it: Context): String = getShowFilename(it).toString()

    private fun applyShowFilename(e: SharedPreferences.Editor, v: String): Boolean =
        stageBool(e, v, ::stageShowFilename)

    private fun readShowRoomNames(it: Context): String = getShowRoomNames(it).toString()

    private fun applyShowRoomNames(e: SharedPreferences.Editor, v: String): Boolean =
        stageBool(e, v, ::stageShowRoomNames)

    private fun readPostColor(it: Context): String = getPostColor(it)

    // An empty colour is accepted; anything else must parse as hex.
    private fun applyPostColor(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(if (v.isNotEmpty() && ThemeModule.parseHex(v) == null) null else v) {
            stagePostColor(e, it)
        }

    private fun readDecorHeader(it: Context): String = getDecorHeader(it)

    /**
     * Membership in DECOR_KINDS is exact and case-sensitive.
     */
    private fun applyDecorHeader(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(v.takeIf { it in DECOR_KINDS }) { stageDecorHeader(e, it) }

    private fun readDecorBody(it: Context): String = getDecorBody(it)

    private fun applyDecorBody(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(v.takeIf { it in DECOR_KINDS }) { stageDecorBody(e, it) }

    private fun readFontFamily(it: Context): String = getFontFamily(it)

    /**
     * v is staged only when it equals some family's key exactly.
     */
    private fun applyFontFamily(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(v.takeIf { WikFonts.FAMILIES.any { f -> f.key == v } }) { stageFontFamily(e, it) }

    private fun readDecorFrame(it: Context): String = getOrnament(it, "decor_frame")

    /**
     * "none" is accepted for every ornament slot; any other id must belong to the ids
     * OrnamentSpecs lists for "decor_frame".
     */
    private fun applyDecorFrame(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(v.takeIf { it == "none" || it in OrnamentSpecs.idsOfPref("decor_frame") }) {
            stageOrnament(e, "decor_frame", it)
        }

    private fun readDecorRing(it: Context): String = getOrnament(it, "decor_ring")

    private fun applyDecorRing(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(v.takeIf { it == "none" || it in OrnamentSpecs.idsOfPref("decor_ring") }) {
            stageOrnament(e, "decor_ring", it)
        }

    private fun readDecorInk(it: Context): String = getOrnament(it, "decor_ink")

    private fun applyDecorInk(e: SharedPreferences.Editor, v: String): Boolean =
        writeIf(v.takeIf { it == "none" || it in OrnamentSpecs.idsOfPref("decor_ink") }) {
            stageOrnament(e, "decor_ink", it)
        }

    // ---- Device snapshot: readers and validating appliers ----

    private fun readFontOffset(it: Context): String = getFontOffset(it).toString()

    /**
     * Device appliers take a Context and write at once through the setter instead of staging;
     * toIntOrNull accepts "-2" but refuses "1.5" and "".
     */
    private fun applyFontOffset(c: Context, v: String): Boolean =
        writeIf(v.toIntOrNull()) { setFontOffset(c, it) }

    private fun readIconOffset(it: Context): String = getIconOffset(it).toString()

    private fun applyIconOffset(c: Context, v: String): Boolean =
        writeIf(v.toIntOrNull()) { setIconOffset(c, it) }

    private fun readPictureSize(it: Context): String = getPictureSize(it)

    /**
     * Writes through setPictureSize only for a value found in PICTURE_SIZES.
     */
    private fun applyPictureSize(c: Context, v: String): Boolean =
        writeIf(v.takeIf { it in PICTURE_SIZES }) { setPictureSize(c, it) }

    private fun readBoldNames(it: Context): String = getBoldNames(it).toString()

    /**
     * Same "true"/"false" rule as stageBool, but written immediately via setBoldNames.
     */
    private fun applyBoldNames(c: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setBoldNames(c, it) }

    /**
     * Rendered with toString so the value round-trips through boolOf.
     */
    private fun readBoldMessages(it: Context): String = getBoldMessages(it).toString()
}
