/*
 * Keeps display, look, media-resize and notification settings in the "wik_display" preferences,
 * and decides which servers are owed the user's avatar. avatarSeeded and the pick path set
 * "avatar_rev"; avatarOwedTo compares it with each server's "avatar_sent" mark, account tag, 404
 * record and seed state; avatarStored, avatarHeard and avatarNoRoute record what servers answered.
 * The avatar methods synchronize on this object, so their read-compare-write steps do not
 * interleave with each other. Resize getters and setters seed the video mode on first use, and DM
 * notification levels fall back to a DM default that setNotifyDmDefault can push onto every stored
 * DM conversation.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File

object DisplayPrefs {

    // ── My own avatar ──

    private val ORNAMENT_PREF_KEYS = listOf("decor_frame", "decor_ring", "decor_ink")

    /** An avatar revision still owed to a server, with the picture's bytes
     * (null when the file is gone). */
    class AvatarOwed(val rev: Long, val png: ByteArray?)

    /** Avatar log lines already said, keyed by server and line. */
    private val mAvatarSaid = HashSet<String>()

    /**
     * The allowed words for both resize settings; the setters reject anything outside this list.
     */
    val RESIZE_MODES: List<String> = Rules.RESIZE_WORDS

    /**
     * Returns null whenever the server must not get the picture, logging the reason once per
     * server and reason. Otherwise it returns the revision with the file's bytes, which may be
     * null. Checks run cheapest first: already sent, account mismatch, 404 record, then the seed
     * rules.
     */
    @Synchronized
    fun avatarOwedTo(ctx: Context, origin: String): AvatarOwed? {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val rev = p.getLong("avatar_rev", 0L)
        // Revision 0 means no picture is kept, and a revision at or below the recorded sent mark
        // was already delivered. Example: rev 700 with sent 700 gives null, and rev 800 with sent
        // 700 continues.
        if (rev == 0L || rev <= p.getLong("avatar_sent|${avatarKey(origin)}", 0L)) return null
        val key = avatarKey(origin)
        // Only a picture tagged with this server's own account is pushed there.
        val tag = avatarTag(ctx, p)
        // A missing owner becomes an empty string, so it can never equal a non-blank tag.
        val owner = AccountScope.ownerOf(ctx, origin) ?: ""
        if (tag.isNullOrBlank() || owner != tag) {
            avatarSayOnce(
                origin,
                "avatar not owed to ${RoomRegistry.hostOf(origin)}: " +
                    when {
                        tag == null -> "the picture kept here names no account (kept before W1/92)"
                        tag.isBlank() -> "the picture's account is not known yet (the server it was picked on named none)"
                        owner.isBlank() -> "that server's account is not known"
                        else -> "that server is another account's"
                    },
            )
            return null
        }
        // A 404 recorded at this revision, or while the picture is still the
        // seed, holds it back until a new pick.
        val seedRev = p.getLong("avatar_seed_rev", 0L)
        // The 404 mark holds only for the revision it was recorded at, or for any seed revision.
        // Example: a 404 at rev 500 holds rev 500 back, but a new pick at rev 600 that is not the
        // seed is owed again.
        if (p.getLong("avatar_noroute|$key", 0L) > 0 &&
            (rev == p.getLong("avatar_noroute|$key", 0L) || rev == seedRev)
        ) {
            avatarSayOnce(
                origin,
                "avatar not owed to ${RoomRegistry.hostOf(origin)}: it has no /me/avatar (404 at rev " +
                    "${p.getLong("avatar_noroute|$key", 0L)})",
            )
            return null
        }
        // A seeded picture is held back wherever seedNotOwedWhy gives a reason.
        if (rev == p.getLong("avatar_seed_rev", 0L)) {
            val why = seedNotOwedWhy(p, key)
            if (why != null) {
                avatarSayOnce(
                    origin,
                    "avatar seed not owed to ${RoomRegistry.hostOf(origin)}: $why",
                )
                return null
            }
        }
        // The file can be gone while the revision remains, which is why png is nullable.
        val f = File(ctx.filesDir, "wik_my_avatar.png")
        return AvatarOwed(rev, if (f.exists()) f.readBytes() else null)
    }

    /** Records that the server holds this revision; never moves it backwards. */
    @Synchronized
    fun avatarStored(ctx: Context, origin: String, rev: Long) {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val k = "avatar_sent|${avatarKey(origin)}"
        // Only a higher revision is written, so a late or repeated confirmation of an older push
        // cannot reopen an upload that was already acknowledged.
        if (rev > p.getLong(k, 0L)) p.edit().putLong(k, rev).apply()
    }

    /** Records the avatar value a server answered, trimmed. */
    @Synchronized
    fun avatarHeard(ctx: Context, origin: String, value: String) {
        // An empty string is kept as a real answer meaning the server holds no picture. It differs
        // from a missing key, which means nothing was heard, and the seed rules below depend on
        // that difference.
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putString("avatar_heard|${avatarKey(origin)}", value.trim()).apply()
    }

    /** Every server whose heard avatar value is not blank, as (server key, value):
     * the hub first, then the seed's source, the rest by key. */
    @Synchronized
    fun avatarSources(ctx: Context): List<Pair<String, String>> {
        val hub = avatarKey("https://hub.example")
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val seedSrc = p.getString("avatar_seed_src_server", null)
        // Entries with blank values are dropped. Example: heard keys hub, b, c and a, with c as
        // the seed's source, sort as hub, c, a, b.
        return p.all.entries
            .filter { it.key.startsWith("avatar_heard|") && (it.value as? String)?.isNotBlank() == true }
            .map { it.key.removePrefix("avatar_heard|") to (it.value as String) }
            .sortedWith(compareBy<Pair<String, String>>(
                // the hub first, then the seed's source, then by key
                { if (it.first == hub) 0 else if (it.first == seedSrc) 1 else 2 },
                { it.first },
            ))
    }

    /** Whether a picture heard from another server may be taken as the seed. */
    @Synchronized
    fun avatarSeedWanted(ctx: Context, origin: String): Boolean {
        // Returns true only when the kept picture is absent or still the seed, and the hub neither
        // holds nothing nor is still awaited.
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val rev = p.getLong("avatar_rev", 0L)
        // A picture that is no longer the seed is never replaced by one.
        if (rev != 0L && rev != p.getLong("avatar_seed_rev", 0L)) return false
        val hubHeard = p.getString("avatar_heard|${avatarKey("https://hub.example")}", null)
        // The hub answered that it holds no picture, so no seed is taken.
        if (hubHeard == "") return false
        // The hub's answer is still awaited while a hub session exists.
        if (hubHeard == null &&
            WikPrefs.sessionOrigins(ctx).any { RoomRegistry.isHubHost(RoomRegistry.hostOf(it)) }
        ) {
            return false
        }
        if (rev == 0L) {
            // With no picture kept, a seed is wanted only when this origin was heard holding none.
            // A missing answer or a non-blank value gives false.
            return p.getString("avatar_heard|${avatarKey(origin)}", null) == ""
        }
        // An existing seed is replaced only once its source answers a different non-blank value.
        return seedStale(p)
    }

    /** The seed's source now answers another, non-blank picture. */
    private fun seedStale(p: SharedPreferences): Boolean {
        // Returns false when no seed source or no answer from it is recorded.
        val src = p.getString("avatar_seed_src_server", null) ?: return false
        val heard = p.getString("avatar_heard|$src", null) ?: return false
        return heard.isNotBlank() && heard != p.getString("avatar_seed_src_value", "")
    }

    /** The seed's source now answers that it holds no picture. */
    private fun seedSourceRemoved(p: SharedPreferences): Boolean {
        val src = p.getString("avatar_seed_src_server", null) ?: return false
        // Only an explicit empty answer counts; a missing one is not a removal.
        return p.getString("avatar_heard|$src", null) == ""
    }

    /** Why the seeded picture is not owed to the server under [key], or null when it is. */
    private fun seedNotOwedWhy(p: SharedPreferences, key: String): String? {
        // Reasons are checked in a fixed order, and the first match is the one logged.
        if (p.getString("avatar_heard|${avatarKey("https://hub.example")}", null) == "") {
            return "the hub holds no picture of me"
        }
        if (key == p.getString("avatar_seed_src_server", null)) {
            return "it is the seed's source"
        }
        if (seedSourceRemoved(p)) {
            return "the seed's source holds no picture of me now"
        }
        if (seedStale(p)) {
            return "the seed's source holds another picture now (taken again at the next AUTH_OK)"
        }
        val heard = p.getString("avatar_heard|$key", null)
        // A server is owed the seed only if it answered blank or has already been sent a revision.
        // Example: heard null with sent 0 gives "never heard its picture", and heard "x" with sent
        // 0 gives "it holds one".
        if (heard != "" && p.getLong("avatar_sent|$key", 0L) <= 0L) {
            return if (heard == null) "never heard its picture" else "it holds one"
        }
        return null
    }

    /**
     * The set grows with each new server and line pair and is never cleared here, so a given line
     * is logged once per process.
     */
    private fun avatarSayOnce(origin: String, line: String) {
        if (mAvatarSaid.add("${avatarKey(origin)}|$line")) {
            Log.i("WikIdentity", "$line (said once)")
        }
    }

    /** Records that the server has no avatar route at this revision. */
    @Synchronized
    fun avatarNoRoute(ctx: Context, origin: String, rev: Long) {
        // Overwrites any earlier 404 mark for this server with the new revision.
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putLong("avatar_noroute|${avatarKey(origin)}", rev).apply()
        android.util.Log.i("WikIdentity",
            "avatar held for ${RoomRegistry.hostOf(origin)}: no /me/avatar there (404) -- until a new pick")
    }

    /** Takes a picture heard from [server] as the seed, unless a picked picture
     * is already kept. Returns whether it was taken. */
    @Synchronized
    fun avatarSeeded(ctx: Context, png: ByteArray, server: String, value: String): Boolean {
        // The guard repeats avatarSeedWanted's first check under the same lock, so a picture
        // picked in between is not overwritten.
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val rev = p.getLong("avatar_rev", 0L)
        // A picked picture, meaning a revision that is not the seed revision, is never replaced.
        if (rev != 0L && rev != p.getLong("avatar_seed_rev", 0L)) return false
        File(ctx.filesDir, "wik_my_avatar.png").writeBytes(png)
        // The new revision must rise even if the clock is behind. Example: rev 0 becomes the
        // current millis, while a rev already past the clock becomes rev + 1.
        val newRev = maxOf(rev + 1L, System.currentTimeMillis())
        // The revision, seed marks, account tag and pick server are written in one edit, so
        // avatarOwedTo sees either all of them or none.
        p.edit()
            .putLong("avatar_rev", newRev)
            .putLong("avatar_seed_rev", newRev)
            .putString("avatar_seed_src_server", avatarKey(server))
            .putString("avatar_seed_src_value", value)
            .putString("avatar_acct", AccountScope.ownerOf(ctx, server) ?: "")
            .putString("avatar_pick_server", avatarKey(server))
            .apply()
        return true
    }

    /** Snapshot keys copied from the account prefs; an empty value removes one. */
    private val SNAP_KEYS = listOf("snap_a_acct", "snap_a_dev")

    /** Applies the preferences carried in the account map. */
    fun applyAccountPrefs(ctx: Context, prefs: Map<String, String>) {
        // Only keys present in the map change anything, and booleans are true only for the exact
        // text "true".
        prefs["emoji_theme"]?.let { IconPackPrefs.setEmojiTheme(ctx, it) }
        prefs["system_theme"]?.let { IconPackPrefs.setSystemTheme(ctx, it) }
        prefs["show_timestamp"]?.let { setShowTimestamp(ctx, it == "true") }
        prefs["show_filename"]?.let { setShowFilename(ctx, it == "true") }
        prefs["show_room_names"]?.let { setShowRoomNames(ctx, it == "true") }
        prefs["following_private"]?.let { setFollowingPrivate(ctx, it == "true") }
        prefs["post_color"]?.let { color ->
            // An arriving colour equal to the default shown here is not a pick.
            if (getPostColor(ctx).isBlank() && color == postColorShown(ctx)) {
                Log.i("WikLook", "post colour arrival = my own default, not adopted as a pick")
            } else {
                storePostColor(ctx, color)
                ThemeModule.parseHex(color)?.let { ThemeModule.get().adoptPostColor(it) }
            }
        }
        adoptLook(ctx, "decor_header", prefs["decor_header"])
        adoptLook(ctx, "decor_body", prefs["decor_body"])
        adoptLook(ctx, "font_family", prefs["font_family"])
        for (k in ORNAMENT_PREF_KEYS) {
            adoptLook(ctx, k, prefs[k])
        }
        // The editor only stages snapshot keys and is applied only when one of them arrived, so
        // otherwise the staged edits are dropped.
        val e = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
        var snapHeard = false
        for (k in SNAP_KEYS) {
            // A key missing from the map leaves the stored value untouched, while an empty value
            // removes it.
            val v = prefs[k] ?: continue
            if (v.isEmpty()) e.remove(k) else e.putString(k, v)
            snapHeard = true
        }
        if (snapHeard) {
            // Records the wallet address current at the time the snapshot arrived.
            e.putString("snap_owner", WikPrefs.getWalletAddress(ctx)).apply()
        }
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Flips a one-time flag, so the log line appears once per install.
        if (!p.getBoolean("looks_heard", false)) {
            p.edit().putBoolean("looks_heard", true).apply()
            Log.i("WikLook", "looks heard: the account map carries decor / font from now (explicit choices only)")
        }
    }

    /** Seeds the video resize mode once from the older send_original_video switch. */
    private fun seedResize(prefs: SharedPreferences) {
        // Runs once: after "resize_videos" exists, the legacy switch is ignored. Example:
        // send_original_video=true seeds "off".
        if (prefs.contains("resize_videos")) return
        val original = prefs.getBoolean("send_original_video", false)
        val videos = if (original) "off" else "on"
        prefs.edit().putString("resize_videos", videos).apply()
        Log.i("WikVideo", "resize: videos=$videos (seeded from send_original_video=$original); pictures default on")
    }

    /**
     * The stored text is passed to Rules.resizeOf along with the fallback, and its result is
     * returned.
     */
    private fun resizeMode(prefs: SharedPreferences, key: String, fallback: String): String {
        val stored = prefs.getString(key, fallback)
        return Rules.resizeOf(stored, fallback)
    }

    fun getResizeVideos(ctx: Context): String {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Seeding happens before the read, so the first read reflects the legacy switch.
        seedResize(p)
        return resizeMode(p, "resize_videos", "on")
    }

    fun getResizePictures(ctx: Context): String {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        seedResize(p)
        return resizeMode(p, "resize_pictures", "on")
    }

    fun setResizeVideos(ctx: Context, mode: String) {
        require(mode in RESIZE_MODES) { "resize mode: $mode" }
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Seeding first keeps the legacy-based seed from being written after this value.
        seedResize(p)
        p.edit().putString("resize_videos", mode).apply()
    }

    fun setResizePictures(ctx: Context, mode: String) {
        require(mode in RESIZE_MODES) { "resize mode: $mode" }
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Seeding still targets only the video key; the picture setting's default is "on".
        seedResize(p)
        p.edit().putString("resize_pictures", mode).apply()
    }

    // ── Notifications — per room × origin ────────────────────────────────────
    // Key: notify_{type}|{origin}|{room_id}  where type = "dm" | "room"
    // Defaults: DM = the DM default ("instant" unless set); channel = "off".

    private fun notifyKey(origin: String, roomId: String, isDm: Boolean): String =
        if (isDm) "notify_dm|$origin|$roomId" else "notify_room|$origin|$roomId"

    fun getNotifyLevel(ctx: Context, origin: String, roomId: String, isDm: Boolean): String {
        // Blank origin or room ids never read or write a stored level.
        if (origin.isBlank() || roomId.isBlank()) {
            return if (isDm) getNotifyDmDefault(ctx) else "off"
        }
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        val key = notifyKey(origin, roomId, isDm)
        val stored = p.getString(key, null)
        // Stored text outside WikNotify.LEVELS is treated as absent.
        if (stored != null && stored in WikNotify.LEVELS) return stored
        if (stored != null) {
            android.util.Log.w(
                "WikNotify",
                "stored level '$stored' for ${roomId.take(8)} is not a level -- read as the default",
            )
        }
        // Channels fall back to "off" without writing anything, so their stored key stays absent.
        if (!isDm) return "off"
        // A conversation with no valid level yet gets the current DM default written down.
        val seeded = getNotifyDmDefault(ctx)
        // Persisting the seed keeps this conversation's level fixed if the DM default changes
        // later by a direct write. setNotifyDmDefault still rewrites it.
        p.edit().putString(key, seeded).apply()
        android.util.Log.i("WikNotify", "conversation ${roomId.take(8)} seeded with the default: $seeded")
        return seeded
    }

    fun setNotifyLevel(ctx: Context, origin: String, roomId: String, isDm: Boolean, level: String) {
        require(level in WikNotify.LEVELS) { level }
        // Validation runs before the blank check, so a bad level throws even for blank ids.
        if (origin.isBlank() || roomId.isBlank()) return
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putString(notifyKey(origin, roomId, isDm), level)
            .apply()
    }

    /** The level a DM conversation gets when none is stored for it; "instant" unless set. */
    fun getNotifyDmDefault(ctx: Context): String {
        val stored = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .getString("notify_dm_default", null)
        return if (stored != null && stored in WikNotify.LEVELS) stored else "instant"
    }

    /**
     * Sets the DM default and moves every stored DM conversation level to it.
     * Returns how many were moved.
     */
    fun setNotifyDmDefault(ctx: Context, level: String): Int {
        require(level in WikNotify.LEVELS) { level }
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // Keys are gathered before editing and then rewritten in one apply. The count includes
        // keys that already held this level.
        val keys = p.all.keys.filter { it.startsWith("notify_dm|") }
        val e = p.edit()
        stageNotifyDmDefault(e, level)
        for (k in keys) e.putString(k, level)
        e.apply()
        return keys.size
    }

    /** Stages the DM default on [e]; the caller applies it. */
    private fun stageNotifyDmDefault(e: SharedPreferences.Editor, level: String) {
        // Re-checks the level so that a future caller cannot stage an invalid default.
        require(level in WikNotify.LEVELS) { level }
        e.putString("notify_dm_default", level)
    }
}
