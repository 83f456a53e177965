/*
 * Keeps the app's display settings in the "wik_display" shared preferences, behind getter and
 * setter pairs that check row names and value sets before reading or writing. Bar order and hidden
 * bars are stored as "|"-joined strings and normalised on every read and write, and the rail
 * switch is derived from both. Account-level preferences are gathered into one map, trimmed per
 * server, and tracked by a revision: foldAccountEdits compares a sorted signature with a stored
 * baseline and raises the revision on change, while per-origin "sent" marks record which revision
 * each server has. Callers check accountPrefsDirtyFor, send accountPrefsFor, then record
 * accountPrefsSent; accountPrefsApplied moves the baseline after settings are adopted from a
 * server.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.Locale

object DisplayPrefs {

    // Every decoration kind this build can draw: the base kinds plus the art ids.
    private val DECOR_KINDS = DECOR_BASE + OrnamentSpecs.ART_IDS
    /**
     * The ornament slots: lookPrefs reports each one only when stored, and adoptLook checks their
     * values against OrnamentSpecs.idsOfPref for that slot.
     */
    private val ORNAMENT_PREF_KEYS = listOf("decor_frame", "decor_ring", "decor_ink")

    // The bars' page order -- also what the rail mirrors. The last bar in
    // the order is the one the rail docks (if the dock toggle is on).
    private val BARS_ROWS = listOf("rooms", "folders", "users")
    /**
     * Yields header, rooms, folders, users in that order.
     */
    val RAIL_ROWS = listOf("header") + BARS_ROWS  // rail customize: header + bars
    /**
     * Rooms is not in this list, so it can never appear in the hidden set.
     */
    val BARS_HIDEABLE = listOf("users", "folders")

    fun getBarsHidden(ctx: Context): Set<String> {
        val raw = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .getString("bars_hidden", "") ?: ""
        // An empty store splits to a single "" that the filter drops, giving an empty set;
        // "users|rooms" gives {users}.
        return raw.split("|").filter { it in BARS_HIDEABLE }.toSet()
    }

    fun setBarsHidden(ctx: Context, hidden: Set<String>) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putString("bars_hidden", hidden.filter { it in BARS_HIDEABLE }.sorted()
                .joinToString("|")).apply()
    }

    fun isBarsRowHidden(ctx: Context, row: String): Boolean = row in getBarsHidden(ctx)

    // Activity-sort applies to rooms and folders only. An unset value is
    // seeded as on; a stored choice always wins over the default.
    fun getActivitySort(ctx: Context, row: String): Boolean {
        // Other rows always read as off, and nothing is written for them.
        if (row != "rooms" && row != "folders") return false
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val k = "activity_sort|$row"
        // contains is needed because getBoolean cannot tell an unset key from a stored true; the
        // first read writes true so the choice exists from then on.
        if (!p.contains(k)) { p.edit().putBoolean(k, true).apply(); return true }
        return p.getBoolean(k, true)
    }

    fun setActivitySort(ctx: Context, row: String, on: Boolean) {
        if (row != "rooms" && row != "folders") return
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putBoolean("activity_sort|$row", on).apply()
    }

    // The ordering MODE (RoomOrder). A legacy activity-sort value maps across
    // on first read (on=adaptive, off=locked) and is stored as a mode.
    fun getOrderMode(ctx: Context, row: String): RoomOrder.Mode {
        // Other rows report ADAPTIVE without touching storage.
        if (row != "rooms" && row != "folders") return RoomOrder.Mode.ADAPTIVE
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val stored = p.getString("order_mode|$row", null)
        if (stored != null) {
            val m = RoomOrder.Mode.ofStored(stored)
            if (m != null) return m
            // The slot exists but holds no known mode: read it as adaptive.
            Log.w("WikOrder", "order_mode|$row holds '$stored' -- read as adaptive")
            return RoomOrder.Mode.ADAPTIVE
        }
        // Migration runs only while the order_mode slot is absent; writing the mode makes later
        // reads take the stored branch, e.g. activity_sort|folders=false becomes a stored LOCKED.
        // The activity_sort key itself is left in place.
        val legacy = "activity_sort|$row"
        // With neither key present, ADAPTIVE is returned and nothing is written.
        if (!p.contains(legacy)) return RoomOrder.Mode.ADAPTIVE
        val m = if (p.getBoolean(legacy, true)) RoomOrder.Mode.ADAPTIVE else RoomOrder.Mode.LOCKED
        p.edit().putString("order_mode|$row", m.stored).apply()
        Log.i("WikOrder", "order_mode|$row migrated from activity_sort -> ${m.stored}")
        return m
    }

    fun setOrderMode(ctx: Context, row: String, mode: RoomOrder.Mode) {
        if (row != "rooms" && row != "folders") return
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putString("order_mode|$row", mode.stored).apply()
    }

    fun getBarsOrder(ctx: Context): List<String> {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Seeding depends on the key being absent; a stored empty string is instead normalised to
        // the full default order.
        if (!p.contains("bars_order")) {
            // First read: seed the store with the default order.
            p.edit().putString("bars_order", BARS_ROWS.joinToString("|")).apply()
            return BARS_ROWS
        }
        // For example "users|rooms|users|x" reads as [users, rooms, folders].
        return normaliseBarsOrder(p.getString("bars_order", "") ?: "")
    }

    fun setBarsOrder(ctx: Context, order: List<String>) {
        // Joining and re-normalising lets callers pass duplicates or partial lists; the stored
        // order always holds each of the three bars once.
        val clean = normaliseBarsOrder(order.joinToString("|"))
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putString("bars_order", clean.joinToString("|")).apply()
    }

    // Known bars only, each once, with any missing bars appended in default order.
    private fun normaliseBarsOrder(raw: String): List<String> {
        // distinct keeps the first occurrence of a repeated bar.
        val kept = raw.split("|").filter { it in BARS_ROWS }.distinct()
        return kept + BARS_ROWS.filter { it !in kept }
    }

    // Dock the single-handed rail -- the switch applies to whichever
    // bar is LAST in the bars order; the rail is off while that bar is hidden.
    fun getBarsRail(ctx: Context): Boolean {
        // last() always has an element because the normalised order always holds all three bars.
        val dock = getBarsOrder(ctx).last()
        val on = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .getBoolean("bars_rail", false)
        // The stored switch is kept as is; hiding the dock bar only masks it. With order
        // rooms|users|folders, folders hidden and the switch on, this returns false, and unhiding
        // folders brings the rail back.
        return on && !isBarsRowHidden(ctx, dock)
    }

    fun setBarsRail(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putBoolean("bars_rail", value).apply()
    }

    // Sync mode for the account prefs; defaults to "account".
    fun getSyncMode(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .getString("pref_sync_mode", "account") ?: "account"

    fun setSyncMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putString("pref_sync_mode", mode).apply()
    }

    // The account-stored preferences: the fixed display settings plus the
    // optional groups, each of which is left out while it has no value.
    fun getAccountPrefs(ctx: Context): Map<String, String> {
        // The optional groups add keys only when they have a value; on a clash, keys from the
        // later maps overwrite earlier ones.
        return mapOf(
            "emoji_theme" to IconPackPrefs.getEmojiTheme(ctx),
            "system_theme" to IconPackPrefs.getSystemTheme(ctx),
            "show_timestamp" to getShowTimestamp(ctx).toString(),
            "show_filename" to getShowFilename(ctx).toString(),
            "show_room_names" to getShowRoomNames(ctx).toString(),
            "following_private" to getFollowingPrivate(ctx).toString(),
            "post_color" to getPostColor(ctx),
        ) + publishedName(ctx) + lookPrefs(ctx) + snapPrefs(ctx) + railGroupsPref(ctx) +
            railPinsPref(ctx)
    }

    // The rail's collapsed groups (see RailGroups); absent while there is no value.
    private fun railGroupsPref(ctx: Context): Map<String, String> =
        RailGroups.wireValue(ctx)?.let { mapOf("rail_groups" to it) } ?: emptyMap()

    // The pinned rail entries (see RailPins); absent while there is no value.
    private fun railPinsPref(ctx: Context): Map<String, String> =
        RailPins.wireValue(ctx)?.let { mapOf("rail_pins" to it) } ?: emptyMap()

    // The display name, only once the hub approved publishing it.
    private fun publishedName(ctx: Context): Map<String, String> =
        if (isNameHubApproved(ctx)) mapOf("display_name" to getDisplayName(ctx)) else emptyMap()

    // The look prefs a pick can be announced for (see lookPicked).
    val LOOK_PREF_KEYS = listOf("decor_header", "decor_body", "font_family") + ORNAMENT_PREF_KEYS

    // The post-look pref keys.
    val POST_LOOK_KEYS = listOf(
        "post_color_base", "post_sat_day", "post_sat_night", "post_shade_day", "post_shade_night")

    // A look value with four decimals, independent of the device locale.
    private fun lookNumber(v: Float): String = String.format(Locale.ROOT, "%.4f", v)

    // Snap prefs, left out for servers that are not hubs (see accountPrefsFor).
    private val SNAP_KEYS = listOf("snap_a_acct", "snap_a_dev")

    // The look prefs the user has set, only once looks_heard is set;
    // keys that were never stored are omitted rather than defaulted.
    private fun lookPrefs(ctx: Context): Map<String, String> {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Until looks_heard is set, no look key is reported at all.
        if (!p.getBoolean("looks_heard", false)) return emptyMap()
        val out = LinkedHashMap<String, String>()
        // The contains checks keep getter defaults out, so only values the user actually stored go
        // out.
        if (p.contains("decor_header")) out["decor_header"] = getDecorHeader(ctx)
        if (p.contains("decor_body")) out["decor_body"] = getDecorBody(ctx)
        if (p.contains("font_family")) out["font_family"] = getFontFamily(ctx)
        for (k in ORNAMENT_PREF_KEYS) if (p.contains(k)) out[k] = getOrnament(ctx, k)
        return out
    }

    // Applies a look pref value from the account:
    //   null    -> nothing to do
    //   empty   -> remove the stored key
    //   unknown -> ignored, keeping what is stored (a value this build cannot draw)
    private fun adoptLook(ctx: Context, key: String, value: String?) {
        // Checks run in order: font family first, then ornament slots, then the decoration kinds;
        // e.g. decor_header "x" not in DECOR_KINDS is logged and the stored value stays.
        if (value == null) return
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        if (value.isEmpty()) {
            // An empty value clears the key, so the local getter falls back to its default.
            if (p.contains(key)) p.edit().remove(key).apply()
            return
        }
        if (key == "font_family") {
            // A font is accepted only if some WikFonts.FAMILIES entry has that exact key.
            if (WikFonts.FAMILIES.any { it.key == value }) setFontFamily(ctx, value)
            else Log.w("WikLook", "account font '$value' is not a face of this build -- ignored")
            return
        }
        if (key in ORNAMENT_PREF_KEYS) {
            // "none" is a value, not an absence.
            if (value != "none" && value !in OrnamentSpecs.idsOfPref(key)) {
                Log.w("WikLook", "account $key '$value' is not an ornament of this build -- ignored")
                return
            }
            setOrnament(ctx, key, value)
            return
        }
        if (value !in DECOR_KINDS) {
            Log.w("WikLook", "account $key '$value' is not a decoration of this build -- ignored")
            return
        }
        // Only decor_header and decor_body reach a setter; any other key with a known decoration
        // value changes nothing.
        when (key) {
            "decor_header" -> setDecorHeader(ctx, value)
            "decor_body" -> setDecorBody(ctx, value)
        }
    }

    fun lookPicked(ctx: Context, key: String) {
        // Keys outside LOOK_PREF_KEYS, such as a POST_LOOK_KEYS key, throw
        // IllegalArgumentException before anything is published.
        require(key in LOOK_PREF_KEYS) { "style pref: $key" }
        publishIdentityPick(ctx, key)
    }

    // The account prefs to send to one server: a hub gets everything but the
    // display name; any other server gets no snap, rail group or rail pin prefs.
    fun accountPrefsFor(ctx: Context, origin: String): Map<String, String> {
        val prefs = getAccountPrefs(ctx)
        // relay is true when the origin's host is a hub.
        val relay = RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))
        // Map minus an Iterable drops every listed key; keys that are absent are simply ignored.
        return if (relay) prefs - "display_name"
        else prefs - SNAP_KEYS - "rail_groups" - "rail_pins"
    }

    // Signature of the account prefs: sorted "k=v" lines.
    private fun accountSig(ctx: Context): String =
        getAccountPrefs(ctx).entries.sortedBy { it.key }
            .joinToString("\n") { "${it.key}=${it.value}" }

    // Folded revision for the current settings: the first call stores the
    // baseline; on a change the revision climbs to at least the current time.
    private fun foldAccountEdits(ctx: Context): Long {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val sig = accountSig(ctx)
        val base = p.getString("account_prefs_base", null)
        var rev = p.getLong("account_prefs_rev", 0L)
        // The first call only stores the baseline and returns the stored revision, 0 on a fresh
        // store, without raising it.
        if (base == null) { p.edit().putString("account_prefs_base", sig).apply(); return rev }
        if (base != sig) {
            // The revision always rises strictly and never drops below the clock: rev 1000 with
            // clock 900 gives 1001, rev 5 with clock 900 gives 900.
            rev = maxOf(rev + 1, System.currentTimeMillis())
            p.edit().putString("account_prefs_base", sig)
                .putLong("account_prefs_rev", rev).apply()
        }
        return rev
    }

    fun accountPrefsDirtyFor(ctx: Context, origin: String): Boolean {
        // A server with no sent mark compares against 0, so any revision above 0 makes it dirty,
        // while revision 0 never does.
        val rev = foldAccountEdits(ctx)
        return rev > ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .getLong("account_prefs_sent|$origin", 0L)
    }

    fun accountPrefsSent(ctx: Context, origin: String) {
        // Folding first makes the mark include any edit made since the last fold, so the server is
        // not reported dirty again for it.
        val rev = foldAccountEdits(ctx)
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .edit().putLong("account_prefs_sent|$origin", rev).apply()
    }

    fun accountPrefsApplied(ctx: Context, origin: String) {
        // adopt boundary: the current settings become the baseline
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // The baseline moves to the current settings without raising the revision, and this
        // origin's mark is set to the current revision, so adopted values do not count as a new
        // edit for it; other servers' marks stay as they are.
        p.edit().putString("account_prefs_base", accountSig(ctx))
            .putLong("account_prefs_sent|$origin", p.getLong("account_prefs_rev", 0L))
            .apply()
    }


    // Key prefixes of the per-server ledger rows.
    private fun serverLedgerPrefixes() = listOf(
        "account_prefs_sent|", "identity_sent|", "identity_heard|",
        "avatar_sent|", "avatar_heard|", "avatar_noroute|",
        "avatar_fixed|", "avatar_fixat|", "avatar_fixnoroute|")

    // The server a ledger row belongs to, "" = not a ledger row or no host.
    // Most rows carry the host right after the prefix; the identity rows
    // carry a two-part key and the host is its back half.
    private fun ledgerServer(key: String): String {
        // The first matching prefix decides; a key matching none gives "".
        val prefix = serverLedgerPrefixes().firstOrNull { key.startsWith(it) } ?: return ""
        var host = key.removePrefix(prefix)
        // For "identity_sent|a|host" the host is "host"; a key with no second "|" yields "" and so
        // returns "".
        if (prefix == "identity_sent|" || prefix == "identity_heard|") host = host.substringAfter('|', "")
        // A blank host, e.g. a bare "avatar_sent|", is not passed to serverKey.
        if (host.isBlank()) return ""
        return RoomRegistry.serverKey(host)
    }

}
