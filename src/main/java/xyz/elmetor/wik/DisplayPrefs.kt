/*
 * Keeps the app's per-device display and playback settings in one private SharedPreferences file,
 * with a getter and setter for each setting. Several values (playback volume, video sound,
 * autoplay mode, ringtone, anthem volume) are cached in volatile fields: the first get reads the
 * file and fills the cache, and each setter updates the cache before writing. Getters map missing
 * or out-of-range stored values to a default, and setters either clamp bad input or throw
 * IllegalArgumentException. Per-item flags use composite keys joined with "|".
 */
package xyz.elmetor.wik

import android.content.Context
import kotlin.jvm.Volatile

object DisplayPrefs {

    /**
     * Every getter and setter here opens this same private preferences file, so all keys below
     * share one namespace.
     */
    private const val FILE = "wik_display"

    /**
     * Joined with "|" to give the default bars_order string "rooms|folders|users".
     */
    private val BARS_ROWS = listOf("rooms", "folders", "users")

    /** A device setting: its key, default value, reader and writer
     *  (a null writer marks it as read-only). */
    private class SnapDevice(
        val key: String,
        val dflt: String?,
        val read: (Context) -> String,
        val write: ((Context, String) -> Boolean)?
    )

    /**
     * Each entry pairs a stored key with its default as a string, plus reader and writer
     * functions; a null default, as for translate_target and language, means no default value.
     */
    private val SNAP_DEVICE = listOf(
        SnapDevice("font_size_offset", "6", ::readFontSizeOffset, ::writeFontSizeOffset),
        SnapDevice("icon_size_offset", "6", ::readIconSizeOffset, ::writeIconSizeOffset),
        SnapDevice("picture_size", "M", ::readPictureSize, ::writePictureSize),
        SnapDevice("bold_names_headers", "true", ::readBoldNamesHeaders, ::writeBoldNamesHeaders),
        SnapDevice("bold_messages", "false", ::readBoldMessages, ::writeBoldMessages),
        SnapDevice("fonts_bold", "false", ::readFontsBold, ::writeFontsBold),
        SnapDevice("chrome_opacity", "50", ::readChromeOpacity, ::writeChromeOpacity),
        SnapDevice("button_transparency", "false", ::readButtonTransparency, ::writeButtonTransparency),
        SnapDevice("active_style", "fill", ::readActiveStyle, ::writeActiveStyle),
        SnapDevice("theme_coloring", "two", ::readThemeColoring, ::writeThemeColoring),
        SnapDevice("indicator_thickness", "thin", ::readIndicatorThickness, ::writeIndicatorThickness),
        SnapDevice("gallery_controls", "bl", ::readGalleryControls, ::writeGalleryControls),
        SnapDevice("my_folders_inline", "true", ::readMyFoldersInline, ::writeMyFoldersInline),
        SnapDevice("show_users", "true", ::readShowUsers, ::writeShowUsers),
        SnapDevice("show_device_details", "true", ::readShowDeviceDetails, ::writeShowDeviceDetails),
        SnapDevice("show_folder_names", "false", ::readShowFolderNames, ::writeShowFolderNames),
        SnapDevice("reduce_motion", "false", ::readReduceMotion, ::writeReduceMotion),
        SnapDevice("hide_users_alone", "true", ::readHideUsersAlone, ::writeHideUsersAlone),
        SnapDevice("allow_rotation", "true", ::readAllowRotation, ::writeAllowRotation),
        SnapDevice("auto_rotate_menus", "true", ::readAutoRotateMenus, ::writeAutoRotateMenus),
        SnapDevice("autoplay_videos", "off", ::readAutoplayVideos, ::writeAutoplayVideos),
        SnapDevice("resize_videos", "on", ::readResizeVideos, ::writeResizeVideos),
        SnapDevice("resize_pictures", "on", ::readResizePictures, ::writeResizePictures),
        SnapDevice("ringtone", "", ::readRingtone, ::writeRingtone),
        SnapDevice("auto_translate", "false", ::readAutoTranslate, ::writeAutoTranslate),
        SnapDevice("translate_target", null, ::readTranslateTarget, ::writeTranslateTarget),
        SnapDevice("bars_order", BARS_ROWS.joinToString("|"), ::readBarsOrder, ::writeBarsOrder),
        SnapDevice("bars_rail", "false", ::readBarsRail, ::writeBarsRail),
        SnapDevice("bars_hidden", "", ::readBarsHidden, ::writeBarsHidden),
        SnapDevice("order_mode|rooms", RoomOrder.Mode.ADAPTIVE.stored,
            ::readOrderModeRooms, ::writeOrderModeRooms),
        SnapDevice("order_mode|folders", RoomOrder.Mode.ADAPTIVE.stored,
            ::readOrderModeFolders, ::writeOrderModeFolders),
        SnapDevice("notify_dm_default", "instant", ::readNotifyDmDefault, ::writeNotifyDmDefault),
        SnapDevice("theme_day_start", "420", ::readThemeDayStart, null),
        SnapDevice("theme_night_start", "1140", ::readThemeNightStart, null),
        SnapDevice("theme_mode", "auto", ::readThemeMode, null),
        SnapDevice("language", null, ::readLanguage, ::writeLanguage)
    )

    /**
     * Names the three entries that have read-only SnapDevice records, whose writer is null.
     */
    private val SNAP_THEME_KEYS = listOf("theme_day_start", "theme_night_start", "theme_mode")

    /** Font size offset, clamped to 4..9.
     *  Two one-time migrations run first, each marked done by its own
     *  flag so it never runs twice: font_migrated_v2 moves an install
     *  still on the old default 4 to the new default 6 (other values
     *  stay), font_migrated_v3 remaps the old offsets onto the new
     *  scale. */
    fun getFontOffset(ctx: Context): Int {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // The v2 step always writes font_size_offset, so every later read of that key finds a
        // stored value.
        if (!p.getBoolean("font_migrated_v2", false)) {
            val old = p.getInt("font_size_offset", 4)
            p.edit().putInt("font_size_offset", if (old == 4) 6 else old)
                .putBoolean("font_migrated_v2", true).apply()
        }
        // 2-4 → 4, 5-6 → 6, 7 → 7, 8 → 9, 9 → 10, 10 → 12; anything else stays.
        if (!p.getBoolean("font_migrated_v3", false)) {
            // The default 5 only applies if the key is missing at this point, and after the v2
            // step above it is always present.
            var raw = p.getInt("font_size_offset", 5)
            when (raw) {
                2, 3, 4 -> raw = 4
                5, 6 -> raw = 6
                7 -> raw = 7
                8 -> raw = 9
                9 -> raw = 10
                10 -> raw = 12
            }
            // The remapped value and the v3 flag are written in one apply(), so in-memory
            // preferences never show one without the other.
            p.edit().putInt("font_size_offset", raw)
                .putBoolean("font_migrated_v3", true).apply()
        }
        // The remap can store values above 9, but the clamp keeps the result in range. For
        // example, a stored 4 becomes 6 after v2 and stays 6 after v3; a stored 9 becomes 10 in v3
        // but reads back as 9.
        return p.getInt("font_size_offset", 6).coerceIn(4, 9)
    }

    /**
     * Clamps before storing, so 12 is stored as 9 and 2 as 4. It does not set either migration
     * flag, so a value written before the first getFontOffset still goes through both remaps.
     */
    fun setFontOffset(ctx: Context, offset: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt("font_size_offset", offset.coerceIn(4, 9)).apply()
    }

    // region Playback (device)
    // Cached in process; the stored value seeds it on first read.
    @Volatile private var mPlaybackVolume: Int = -1

    fun getPlaybackVolumePos(ctx: Context): Int {
        val cached = mPlaybackVolume
        // Once cached, the file is not read again in this process, so only setPlaybackVolumePos
        // changes what this returns.
        if (cached >= 0) return cached
        val v = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getInt("playback_volume", 100).coerceIn(0, 100)
        mPlaybackVolume = v
        return v
    }

    fun setPlaybackVolumePos(ctx: Context, percent: Int) {
        val v = percent.coerceIn(0, 100)
        // The cache is updated before the asynchronous apply(), so a get right after this set
        // returns the new value at once.
        mPlaybackVolume = v
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt("playback_volume", v).apply()
    }
    // endregion

    // region Video sound (device): only 1 and 2 are stored; anything
    //         else reads as 0
    @Volatile
    private var mVideoSound: Int = -1

    /**
     * Stored 1 or 2 are returned as they are. A missing key or any other number, such as 3,
     * becomes 0 and is cached as 0.
     */
    fun getVideoSound(ctx: Context): Int {
        val cached = mVideoSound
        if (cached >= 0) return cached
        val v = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getInt("video_sound", 0)
        val norm = if (v == 1 || v == 2) v else 0
        mVideoSound = norm
        return norm
    }

    fun setVideoSound(ctx: Context, state: Int) {
        // Only 1 or 2 are accepted. Anything else, including 0, throws before the cache or the
        // file changes.
        require(state == 1 || state == 2) { "video sound $state" }
        mVideoSound = state
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt("video_sound", state).apply()
    }
    // endregion

    // region Autoplay (device)
    val AUTOPLAY_MODES = listOf("off", "unmetered", "always")

    /**
     * null means not read yet; after the first get it always holds one of AUTOPLAY_MODES.
     */
    @Volatile
    private var mAutoplayVideos: String? = null

    fun getAutoplayVideos(ctx: Context): String {
        mAutoplayVideos?.let { return it }
        val s = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString("autoplay_videos", "off")
            .let { v -> AUTOPLAY_MODES.firstOrNull { it == v } ?: "off" }
        mAutoplayVideos = s
        return s
    }

    fun setAutoplayVideos(ctx: Context, mode: String) {
        // Rejects unknown modes before touching the cache, so a failed call leaves the previous
        // mode in effect.
        require(mode in AUTOPLAY_MODES) { "autoplay mode: $mode" }
        mAutoplayVideos = mode
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString("autoplay_videos", mode).apply()
    }
    // endregion

    // region Ringtone (device)
    @Volatile
    private var mRingtone: String? = null

    fun getRingtone(ctx: Context): String {
        mRingtone?.let { return it }
        // A null result becomes "", so the cache holds "" rather than null, and later calls skip
        // the file read.
        val id = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString("ringtone", "") ?: ""
        mRingtone = id
        return id
    }

    fun setRingtone(ctx: Context, id: String) {
        // Built-in ids validate against the shipped list; "custom" is
        // accepted as is.
        require(id == "custom" || Ringtones.BUILT_IN.any { it.id == id }) {
            "ringtone: $id"
        }
        // Only reached after validation, so the cache and the file only ever receive "custom" or
        // an id found in Ringtones.BUILT_IN.
        mRingtone = id
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString("ringtone", id).apply()
    }
    // endregion

    // region Room anthem (device): mute flag per origin and room, plus
    //         a volume shared by all rooms
    private fun anthemKey(origin: String, roomId: String) =
        "anthem_mute|$origin|$roomId"

    fun getAnthemMuted(ctx: Context, origin: String, roomId: String): Boolean {
        // A blank origin or room id reads as not muted without opening the file.
        if (origin.isBlank() || roomId.isBlank()) return false
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(anthemKey(origin, roomId), false)
    }

    /**
     * Both parts are checked before the key is built. A blank part throws instead of writing a key
     * such as "anthem_mute||r".
     */
    fun setAnthemMuted(ctx: Context, origin: String, roomId: String, muted: Boolean) {
        require(origin.isNotBlank() && roomId.isNotBlank()) { "anthem mute: blank key" }
        val e = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
        // Unmuting removes the key rather than storing false, so the file only holds entries for
        // muted rooms, and a missing key reads as not muted.
        if (muted) e.putBoolean(anthemKey(origin, roomId), true)
        else e.remove(anthemKey(origin, roomId))
        e.apply()
    }

    // Cached in process; the stored value seeds it on first read.
    @Volatile
    private var mAnthemVolume: Int = -1

    /**
     * Both the stored value and any new value go through Rules.anthemVolumeOf, so the cache and
     * the file hold the same form of the value. A missing key starts from 100.
     */
    fun getAnthemVolume(ctx: Context): Int {
        val cached = mAnthemVolume
        if (cached >= 0) return cached
        val vol = Rules.anthemVolumeOf(
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getInt("anthem_volume", 100))
        mAnthemVolume = vol
        return vol
    }

    fun setAnthemVolume(ctx: Context, percent: Int) {
        val vol = Rules.anthemVolumeOf(percent)
        mAnthemVolume = vol
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt("anthem_volume", vol).apply()
    }
    // endregion

    // region Badge folds (device): open state per surface and fold,
    //         closed by default
    private fun badgeFoldKey(surface: String, foldId: String) =
        "badge_fold|$surface|$foldId"

    fun getBadgeFoldOpen(ctx: Context, surface: String, foldId: String): Boolean {
        // Blank parts read as closed without a lookup, matching the closed default.
        if (surface.isBlank() || foldId.isBlank()) return false
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(badgeFoldKey(surface, foldId), false)
    }

    /**
     * Unlike the anthem mute flag, closing stores an explicit false instead of removing the key.
     */
    fun setBadgeFoldOpen(ctx: Context, surface: String, foldId: String, open: Boolean) {
        require(surface.isNotBlank() && foldId.isNotBlank()) { "badge fold: blank key" }
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(badgeFoldKey(surface, foldId), open).apply()
    }

    // "Your rooms" open state (device). Default open.
    fun getYourRoomsOpen(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean("your_rooms_open", true)

    /**
     * Stores the flag as given. A missing key reads back as open (true).
     */
    fun setYourRoomsOpen(ctx: Context, open: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean("your_rooms_open", open).apply()
    }

    // Shop rooms folded state (device). Folded is the default.
    fun getShopRoomsFolded(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean("shop_rooms_folded", true)

    /**
     * A missing key reads back as folded (true), so only storing false unfolds the shop rooms.
     */
    fun setShopRoomsFolded(ctx: Context, folded: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean("shop_rooms_folded", folded).apply()
    }
    // endregion

    // region Language models (device): card open state, folded by
    //         default
    fun getLangModelsOpen(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean("lang_models_open", false)

    /**
     * A missing key reads back as closed (false).
     */
    fun setLangModelsOpen(ctx: Context, open: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean("lang_models_open", open).apply()
    }
    // endregion

    // region Slider locks (device): unlocked by default; an id outside
    //         the list throws
    val SLIDER_LOCK_IDS = listOf("main", "saturation", "secondary", "shade", "opacity")

    /**
     * Shared by the getter and setter, so an unknown id throws in both before any value is read or
     * written. For example, "shade" maps to "slider_lock_shade".
     */
    private fun sliderLockKey(id: String): String {
        require(id in SLIDER_LOCK_IDS) { "slider lock id: $id" }
        return "slider_lock_$id"
    }

    /**
     * Unlocked (false) unless a true was stored for that id.
     */
    fun getSliderLocked(ctx: Context, id: String): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(sliderLockKey(id), false)

    /**
     * Stores both true and false explicitly under the validated key.
     */
    fun setSliderLocked(ctx: Context, id: String, locked: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(sliderLockKey(id), locked).apply()
    }
    // endregion

    // region Call view (device): eye open state, closed by default, and
    //         the preview level (a finite number of at least 1, else 1)
    fun getCallEyeOpen(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean("call_eye_open", false)

    /**
     * A missing key reads back as closed (false).
     */
    fun setCallEyeOpen(ctx: Context, open: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean("call_eye_open", open).apply()
    }

    /**
     * The level is stored as a string and parsed here. A missing key, "", unparsable text such as
     * "abc", NaN or infinity all give null or are rejected.
     */
    fun getCallPreviewLevel(ctx: Context): Float {
        val v = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString("call_preview_level", "")?.toFloatOrNull()
        // Anything below 1 is lifted to the floor: "0.5" gives 1f, while "2.5" gives 2.5f.
        return if (v == null || v.isNaN() || v.isInfinite() || v < 1f) 1f else v
    }
    // endregion

}
