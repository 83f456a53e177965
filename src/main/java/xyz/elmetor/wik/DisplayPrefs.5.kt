/*
 * Keeps per-server delivery ledgers in the "wik_display" preferences for the user's identity
 * fields (name, post colour, look settings) and avatar. A local change raises a field's revision.
 * identityOwedTo compares that revision with what each server was last recorded as holding, and
 * identityStored and identityHeard record what servers report. forgetAccount either wipes every
 * account-tied ledger key or restates one server's entries so nothing is owed there. The avatar
 * methods keep the picked picture file, its revision and a per-server log of repair attempts.
 * Every public entry point is synchronized on the object, so read-modify-write steps on these
 * preferences do not interleave in this process.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File

object DisplayPrefs {

    /**
     * Look settings count as identity fields, but identityOwedTo sends them only to a hub host,
     * and only once the preference exists locally.
     */
    private val LOOK_PREF_KEYS: List<String> =
        listOf("decor_header", "decor_body", "font_family") + ORNAMENT_PREF_KEYS
    /**
     * These values are read from ThemeModule rather than from preferences of the same name;
     * postLookOnce bumps all of them once, so even untouched values get sent.
     */
    private val POST_LOOK_KEYS: List<String> =
        listOf("post_color_base", "post_sat_day", "post_sat_night", "post_shade_day", "post_shade_night")

    /** Per-device choices that no account forget ever reaches. */
    private val DEVICE_KEEP: Set<String> = setOf("language", "pref_sync_mode")
    /**
     * Only cleared here, together with the avatar file, on an app-wide forget.
     */
    private val mAvatarSaid = HashSet<String>()

    /** Forget what is tied to an account. A full logout (appWide) wipes every
     *  account-tied key; a single-server forget only restates that server's
     *  ledger entries, so the other accounts keep their state. */
    @Synchronized
    fun forgetAccount(ctx: Context, server: String, appWide: Boolean) {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val all = prefs.all.keys.toList()
        val ed = prefs.edit()
        // Counts removed or restated keys for the log line only.
        var n = 0
        if (appWide) {
            // The account maps only belong to the account in account sync mode.
            if (getSyncMode(ctx) == "account") ACCOUNT_MAP_KEYS.forEach {
                if (it !in DEVICE_KEEP && prefs.contains(it)) { ed.remove(it); n++ }
            }
            // The name goes with its hub approval, so a new name waits for approval again.
            listOf("display_name", "display_name_hub_ok").forEach { k ->
                if (prefs.contains(k)) { ed.remove(k); n++ }
            }
            // Every account-tied ledger key goes; device-wide keys stay.
            for (k in all) {
                if (k in DEVICE_KEEP) continue
                // Removing identity_rev keys means the next bump starts from the current time,
                // because bumpIdentity takes the larger of the old value plus one and the clock.
                if (k == "account_prefs_base" || k == "account_prefs_rev" || k == "avatar_rev"
                    || k == "avatar_seed_rev" || k == "avatar_seed_src_server" || k == "avatar_seed_src_value"
                    || k == "avatar_acct" || k == "avatar_pick_server"
                    || k.startsWith("identity_rev|")
                    || serverLedgerPrefixes().any { k.startsWith(it) }) { ed.remove(k); n++ }
            }
            // commit writes synchronously, so the removals are in place before the file delete and
            // the base stamp below.
            ed.commit()
            // The downloaded account photo is wiped like the identity it is tied to.
            java.io.File(ctx.filesDir, "wik_my_avatar.png").delete()
            mAvatarSaid.clear()
            // Stamp the base at the state this wipe leaves.
            prefs.edit().putString("account_prefs_base", accountSig(ctx)).apply()
        } else {
            // Avatar and server ledgers are keyed by serverKey; the account and identity sent
            // entries below use the normalised URL.
            val sk = RoomRegistry.serverKey(server)
            // Both revisions are read once, before the loop, so every restated entry gets the same
            // value.
            val pr = prefs.getLong("account_prefs_rev", 0L)
            val av = prefs.getLong("avatar_rev", 0L)
            for (k in all) {
                if (k in DEVICE_KEEP) continue
                // Keys from other servers, or keys ledgerServer does not place at sk, are left
                // untouched.
                if (ledgerServer(k) != sk) continue
                // Restate to the current rev, never 0, so nothing is judged owed.
                when {
                    // With account_prefs_rev at 12, the sent entry becomes 12;
                    // identityOwedTo-style checks (rev <= sent) then find nothing owed.
                    k.startsWith("account_prefs_sent|") -> ed.putLong(k, pr)
                    k.startsWith("identity_sent|") -> {
                        // From "identity_sent|post_color|<ref>", removePrefix leaves
                        // "post_color|<ref>", and substringBefore('|') yields "post_color".
                        val field = k.removePrefix("identity_sent|").substringBefore('|')
                        ed.putLong(k, prefs.getLong("identity_rev|$field", 0L))
                    }
                    // Any other ledger key of this server is removed rather than restated.
                    k.startsWith("avatar_sent|") -> ed.putLong(k, av)
                    else -> ed.remove(k)
                }
                n++
            }
            // The account and identity ledgers are keyed by the normalised server ref;
            // a blank ref has nothing to restate.
            val ref = RoomRegistry.normaliseUrl(server)
            // Writes an entry for every identity field, including ones never sent, so none of them
            // counts as owed to this server after the forget.
            if (ref.isNotBlank()) {
                ed.putLong("account_prefs_sent|$ref", pr)
                for (f in identityKeys()) ed.putLong(
                    "identity_sent|$f|$ref", prefs.getLong("identity_rev|$f", 0L))
                ed.putLong("avatar_sent|$sk", av)
            }
            // An accountless avatar pick made on this server goes with it.
            if (prefs.getString("avatar_acct", null) == "" &&
                prefs.getString("avatar_pick_server", null) == sk) {
                ed.remove("avatar_pick_server"); n++
            }
            ed.commit()
        }
        // A blank server is logged as "every".
        Log.i("WikLook", "account prefs forgotten server=${if (server.isBlank()) "every" else RoomRegistry.hostOf(server)} appWide=$appWide keys=$n")
    }

    /**
     * Fixes both the set of identity fields and the order of identityOwedTo's result.
     */
    private fun identityKeys(): List<String> =
        listOf("display_name", "post_color") + LOOK_PREF_KEYS + POST_LOOK_KEYS

    /** The wire value of one identity field. */
    private fun identityValue(ctx: Context, key: String): String = when (key) {
        "decor_body" -> getDecorBody(ctx)
        "decor_ring" -> getOrnament(ctx, key)
        "post_sat_day" -> lookNumber(ThemeModule.get().pastelStoredFor(true))
        "decor_header" -> getDecorHeader(ctx)
        "decor_ink" -> getOrnament(ctx, key)
        "decor_frame" -> getOrnament(ctx, key)
        "post_shade_day" -> lookNumber(ThemeModule.get().stripShadeStoredFor(true))
        "font_family" -> getFontFamily(ctx)
        "display_name" -> getDisplayName(ctx)
        "post_sat_night" -> lookNumber(ThemeModule.get().pastelStoredFor(false))
        "post_color_base" -> ThemeModule.hex(ThemeModule.get().frameBaseStored())
        "post_color" -> postColorShown(ctx)
        "post_shade_night" -> lookNumber(ThemeModule.get().stripShadeStoredFor(false))
        else -> throw IllegalArgumentException(key)
    }

    /**
     * The revision is bumped before publishing, so the new value already counts as owed when
     * publishIdentity runs.
     */
    private fun publishIdentityPick(ctx: Context, key: String) {
        bumpIdentity(ctx, key)
        WikApi.publishIdentity(ctx, "pick")
    }

    /** Raise the field's revision: one above the last, or the current time if later. */
    @Synchronized
    private fun bumpIdentity(ctx: Context, key: String) {
        // Example: with a stored revision of 100 and a clock reading 90, the result is 101; with a
        // stored 5 and a clock reading 90, it is 90.
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("identity_rev|$key",
                maxOf(prefs.getLong("identity_rev|$key", 0L) + 1L, System.currentTimeMillis()))
            .apply()
    }

    /** Give the name and colour a first revision if they already hold a value. */
    @Synchronized
    private fun seedIdentityOnce(ctx: Context) {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        if (prefs.getBoolean("identity_seeded", false)) return
        val ed = prefs.edit()
        for (k in listOf("display_name", "post_color")) {
            // post_color is checked with getPostColor, not with postColorShown as identityValue
            // would use, so only a stored colour gets seeded.
            val v = if (k == "post_color") getPostColor(ctx) else identityValue(ctx, k)
            // Revision 1 is below any clock-based bump, so a later change always outranks the
            // seed; a nonzero revision is never overwritten.
            if (prefs.getLong("identity_rev|$k", 0L) == 0L && v.isNotBlank()) {
                ed.putLong("identity_rev|$k", 1L)
            }
        }
        // The flag is set even when nothing was seeded, so the check runs only once while these
        // preferences last.
        ed.putBoolean("identity_seeded", true).apply()
    }

    /**
     * Runs once: when no colour is stored, it bumps post_color so the shown default becomes owed;
     * identityOwedTo then decides which servers may receive it.
     */
    @Synchronized
    private fun defaultColorOnce(ctx: Context) {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        if (prefs.getBoolean("identity_color_defaulted", false)) return
        val blank = getPostColor(ctx).isBlank()
        if (blank) bumpIdentity(ctx, "post_color")
        prefs.edit().putBoolean("identity_color_defaulted", true).apply()
        Log.i("WikLook", "post colour default now travels: bumped=$blank shown=${postColorShown(ctx)}")
    }

    /**
     * Runs once, bumping every post look field so the current ThemeModule values travel to the hub
     * even if never changed.
     */
    @Synchronized
    private fun postLookOnce(ctx: Context) {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        if (prefs.getBoolean("identity_post_look_defaulted", false)) return
        for (k in POST_LOOK_KEYS) bumpIdentity(ctx, k)
        prefs.edit().putBoolean("identity_post_look_defaulted", true).apply()
        Log.i("WikLook", "post look now travels: " +
            POST_LOOK_KEYS.joinToString(" ") { "$it=${identityValue(ctx, it)}" })
    }

    /** The identity fields whose revision the given server has not stored yet. */
    @Synchronized
    fun identityOwedTo(ctx: Context, origin: String): List<IdentityField> {
        // The one-time steps run before revisions are read, so their bumps already count in this
        // call.
        seedIdentityOnce(ctx)
        defaultColorOnce(ctx)
        postLookOnce(ctx)
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        return identityKeys().mapNotNull { k ->
            val rev = prefs.getLong("identity_rev|$k", 0L)
            val sent = prefs.getLong("identity_sent|$k|$origin", 0L)
            // Sent only when the local revision is newer; a field never bumped (0) is never owed.
            if (rev <= sent) return@mapNotNull null
            // Look prefs only go to the hub, and only once set here.
            if (k in LOOK_PREF_KEYS && !(prefs.contains(k)
                    && RoomRegistry.isHubHost(RoomRegistry.hostOf(origin)))) return@mapNotNull null
            if (k in POST_LOOK_KEYS && !RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))) return@mapNotNull null
            if (k == "display_name") {
                // The name goes to hosts that are not the hub, and only after the hub approved it.
                if (RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))) return@mapNotNull null
                if (!isNameHubApproved(ctx)) {
                    Log.i("WikName", "name not sent to ${RoomRegistry.hostOf(origin)}: not approved by the hub yet")
                    return@mapNotNull null
                }
            }
            // A default colour only goes where the server is known to hold none.
            if (k == "post_color" && getPostColor(ctx).isBlank()) {
                // A blank colour is sent only where this server was heard to hold a blank value:
                // null means never heard, non-blank means it holds a real colour.
                val heard = prefs.getString("identity_heard|$k|$origin", null)
                if (heard == null) {
                    Log.i("WikLook", "default colour not sent to ${RoomRegistry.hostOf(origin)}: never heard its colour")
                    return@mapNotNull null
                }
                if (heard.isNotBlank()) {
                    Log.i("WikLook", "default colour not sent to ${RoomRegistry.hostOf(origin)}: it holds a real one")
                    return@mapNotNull null
                }
            }
            // The value is read now and paired with the revision read above; callers hand these
            // fields back to identityStored once the server accepts them.
            IdentityField(k, identityValue(ctx, k), rev)
        }
    }

    @Synchronized
    fun identityHeard(ctx: Context, origin: String, key: String, value: String) {
        // A blank origin is ignored; the stored key uses the normalised form of the origin.
        if (origin.isBlank()) return
        val ref = RoomRegistry.normaliseUrl(origin)
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putString("identity_heard|$key|$ref", value).apply()
    }

    @Synchronized
    fun identityStored(ctx: Context, origin: String, fields: List<IdentityField>) {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val ed = prefs.edit()
        for (field in fields) {
            val k = "identity_sent|${field.key}|$origin"
            // Only raises the sent revision: if sent is 50, an acknowledgement of 40 leaves 50, so
            // an older reply cannot make a newer value owed again.
            if (field.rev > prefs.getLong(k, 0L)) ed.putLong(k, field.rev)
        }
        ed.apply()
    }

    @Synchronized
    fun avatarPicked(ctx: Context, png: ByteArray?, storedOn: String) {
        val file = File(ctx.filesDir, "wik_my_avatar.png")
        // A null picture deletes the file but still raises the revision, so removing the avatar
        // counts as a change.
        if (png == null) file.delete() else file.writeBytes(png)
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val rev = maxOf(prefs.getLong("avatar_rev", 0L) + 1L, System.currentTimeMillis())
        val ed = prefs.edit().putLong("avatar_rev", rev)
            .putLong("avatar_sent|" + avatarKey(storedOn), rev)
        val owner = AccountScope.ownerOf(ctx, storedOn)
        // A server with no owning account stores "" as the tag, which avatarTag may later resolve
        // to the account that takes that server.
        ed.putString("avatar_acct", owner ?: "").putString("avatar_pick_server", avatarKey(storedOn)).apply()
    }

    /** The account the avatar belongs to: null if never picked, "" if accountless.
     *  An accountless pick adopts the account that now owns the server it was picked on. */
    private fun avatarTag(ctx: Context, p: SharedPreferences): String? {
        if (!p.contains("avatar_acct")) return null
        val acct = p.getString("avatar_acct", "") ?: ""
        if (acct.isNotBlank()) return acct
        val pickServer = p.getString("avatar_pick_server", null) ?: return ""
        val owner = AccountScope.ownerOf(ctx, pickServer) ?: ""
        if (owner.isNotBlank()) {
            // The adopted account is saved, so later reads return it directly.
            p.edit().putString("avatar_acct", owner).apply()
            Log.i("WikIdentity", "avatar account adopted from ${RoomRegistry.hostOf(pickServer)} (the server it was picked on)")
        }
        return owner
    }

    @Synchronized
    fun avatarOwnFile(ctx: Context): Pair<String?, ByteArray?> {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val file = File(ctx.filesDir, "wik_my_avatar.png")
        // Pairs the account tag with the picture bytes; a missing file gives null as the second
        // value.
        return avatarTag(ctx, prefs) to (if (file.isFile) file.readBytes() else null)
    }

    @Synchronized
    fun avatarRepairState(ctx: Context, origin: String): AvatarRepairState {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val key = avatarKey(origin)
        val hubKey = avatarKey("https://hub.example")
        val rev = prefs.getLong("avatar_rev", 0L)
        // A locally picked avatar the hub has not stored yet.
        val hubOwed = rev != 0L && rev != prefs.getLong("avatar_seed_rev", 0L)
            && rev > prefs.getLong("avatar_sent|$hubKey", 0L)
        return AvatarRepairState(
            prefs.getString("avatar_heard|$key", null),
            prefs.getString("avatar_heard|$hubKey", null),
            hubOwed,
            prefs.getString("avatar_fixed|$key", null),
            repairsRecent(prefs, key),
            prefs.getString("avatar_fixnoroute|$key", null))
    }

    /** Repairs tried in the last day; a garbled or future stamp counts as too many. */
    private fun repairsRecent(p: SharedPreferences, key: String): Int {
        val raw = p.getString("avatar_fixat|$key", "") ?: ""
        if (raw.isBlank()) return 0
        val now = System.currentTimeMillis()
        var n = 0
        for (part in raw.split(',')) {
            // Example: for stamps "100,200" and now = 86400150, the cutoff is 150, so only 200
            // counts, giving 1. Any stamp over a minute ahead of now returns Int.MAX_VALUE.
            val at = part.trim().toLongOrNull() ?: return Int.MAX_VALUE
            if (at > now + 60000L) return Int.MAX_VALUE
            if (at > now - 86400000L) n++
        }
        return n
    }

    /** Record a repair attempt, keeping only the stamps of the last day. */
    @Synchronized
    fun avatarRepairAttempt(ctx: Context, origin: String) {
        val prefs = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val k = "avatar_fixat|" + avatarKey(origin)
        val now = System.currentTimeMillis()
        // Unparsable parts are dropped here, while repairsRecent treats them as too many, so
        // recording an attempt also clears a garbled list.
        val kept = (prefs.getString(k, "") ?: "").split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > now - 86400000L }
        // commit writes synchronously, so a repairsRecent call right after sees the new stamp.
        prefs.edit().putString(k, (kept + now).joinToString(",")).commit()
    }

    @Synchronized
    fun avatarRepaired(ctx: Context, origin: String, was: String) {
        // The trimmed picture reference is stored per server key in avatar_fixed, which
        // avatarRepairState returns as-is.
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putString("avatar_fixed|" + avatarKey(origin), was.trim()).commit()
    }

    @Synchronized
    fun avatarRepairNoRoute(ctx: Context, origin: String, was: String) {
        // Stored in avatar_fixnoroute, which avatarRepairState returns for this server's key.
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putString("avatar_fixnoroute|" + avatarKey(origin), was.trim()).commit()
        Log.i("WikIdentity", "avatar repair held for ${RoomRegistry.hostOf(origin)}: no /me/avatar there (404) -- until it holds another picture")
    }

    /**
     * Avatar ledgers and repair stamps share RoomRegistry.serverKey, the same key forgetAccount
     * matches against ledgerServer.
     */
    private fun avatarKey(origin: String): String = RoomRegistry.serverKey(origin)
}
