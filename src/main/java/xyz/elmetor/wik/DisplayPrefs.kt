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
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import org.json.JSONException
import org.json.JSONObject

object DisplayPrefs {

    /**
     * Every getter and setter here opens this same private preferences file, so all keys below
     * share one namespace.
     */
    private const val FILE = "wik_display"

    // The bars' page order -- also what the rail mirrors. The last bar in
    // the order is the one the rail docks (if the dock toggle is on).
    private val BARS_ROWS = listOf("rooms", "folders", "users")

    /**
     * Each entry pairs a stored key with its default as a string, plus reader and writer
     * functions; a null default, as for translate_target and language, means no default value.
     */
    private val SNAP_DEVICE = listOf(
        SnapDevice("font_size_offset", "6", ::readFontOffset, ::applyFontOffset),
        SnapDevice("icon_size_offset", "6", ::readIconOffset, ::applyIconOffset),
        SnapDevice("picture_size", "M", ::readPictureSize, ::applyPictureSize),
        SnapDevice("bold_names_headers", "true", ::readBoldNames, ::applyBoldNames),
        SnapDevice("bold_messages", "false", ::readBoldMessages, ::applyBoldMessages),
        SnapDevice("fonts_bold", "false", ::fontsBoldText, ::applyFontsBold),
        SnapDevice("chrome_opacity", "50", ::chromeOpacityText, ::applyChromeOpacity),
        SnapDevice("button_transparency", "false", ::buttonTransparencyText, ::applyButtonTransparency),
        SnapDevice("active_style", "fill", ::activeStyleText, ::applyActiveStyle),
        SnapDevice("theme_coloring", "two", ::themeColoringText, ::applyThemeColoring),
        SnapDevice("indicator_thickness", "thin", ::indicatorThicknessText, ::applyIndicatorThickness),
        SnapDevice("gallery_controls", "bl", ::galleryControlsText, ::applyGalleryControls),
        SnapDevice("my_folders_inline", "true", ::myFoldersInlineText, ::applyMyFoldersInline),
        SnapDevice("show_users", "true", ::showUsersText, ::applyShowUsers),
        SnapDevice("show_device_details", "true", ::showDeviceDetailsText, ::applyShowDeviceDetails),
        SnapDevice("show_folder_names", "false", ::showFolderNamesText, ::applyShowFolderNames),
        SnapDevice("reduce_motion", "false", ::reduceMotionText, ::applyReduceMotion),
        SnapDevice("hide_users_alone", "true", ::hideUsersAloneText, ::applyHideUsersAlone),
        SnapDevice("allow_rotation", "true", ::allowRotationText, ::applyAllowRotation),
        SnapDevice("auto_rotate_menus", "true", ::autoRotateMenusText, ::applyAutoRotateMenus),
        SnapDevice("autoplay_videos", "off", ::autoplayVideosText, ::applyAutoplayVideos),
        SnapDevice("resize_videos", "on", ::resizeVideosText, ::applyResizeVideos),
        SnapDevice("resize_pictures", "on", ::resizePicturesText, ::applyResizePictures),
        SnapDevice("ringtone", "", ::ringtoneText, ::applyRingtone),
        SnapDevice("auto_translate", "false", ::autoTranslateText, ::applyAutoTranslate),
        SnapDevice("translate_target", null, ::translateTargetText, ::applyTranslateTarget),
        SnapDevice("bars_order", BARS_ROWS.joinToString("|"), ::barsOrderText, ::applyBarsOrder),
        SnapDevice("bars_rail", "false", ::barsRailText, ::applyBarsRail),
        SnapDevice("bars_hidden", "", ::barsHiddenText, ::applyBarsHidden),
        SnapDevice("order_mode|rooms", RoomOrder.Mode.ADAPTIVE.stored,
            ::roomsOrderText, ::applyRoomsOrder),
        SnapDevice("order_mode|folders", RoomOrder.Mode.ADAPTIVE.stored,
            ::foldersOrderText, ::applyFoldersOrder),
        SnapDevice("notify_dm_default", "instant", ::notifyDmDefaultText, ::applyNotifyDmDefault),
        SnapDevice("theme_day_start", "420", ::dayStartText, null),
        SnapDevice("theme_night_start", "1140", ::nightStartText, null),
        SnapDevice("theme_mode", "auto", ::themeModeText, null),
        SnapDevice("language", null, ::languageText, ::applyLanguage)
    )

    /**
     * The account half of a settings snapshot, in the same shape as [SNAP_DEVICE]: each entry's
     * applier only stages on the one editor applySnapshot applies, and every entry has a default,
     * the value its getter reads when the key was never stored.
     */
    private val SNAP_ACCOUNT = listOf(
        SnapAccount("emoji_theme", IconPackPrefs.EMOJI_THEME_DEFAULT, ::readEmojiTheme, ::applyEmojiTheme),
        SnapAccount("system_theme", IconPackPrefs.SYSTEM_THEME_DEFAULT, ::readSystemTheme, ::applySystemTheme),
        SnapAccount("show_timestamp", "true", ::readShowTimestamp, ::applyShowTimestamp),
        SnapAccount("show_filename", "false", ::readShowFilename, ::applyShowFilename),
        SnapAccount("show_room_names", "false", ::readShowRoomNames, ::applyShowRoomNames),
        // An empty colour means "no pick": the theme's own sent-frame colour shows.
        SnapAccount("post_color", "", ::readPostColor, ::applyPostColor),
        SnapAccount("decor_header", "none", ::readDecorHeader, ::applyDecorHeader),
        SnapAccount("decor_body", "none", ::readDecorBody, ::applyDecorBody),
        SnapAccount("font_family", WikFonts.DEFAULT, ::readFontFamily, ::applyFontFamily),
        SnapAccount("decor_frame", "none", ::readDecorFrame, ::applyDecorFrame),
        SnapAccount("decor_ring", "none", ::readDecorRing, ::applyDecorRing),
        SnapAccount("decor_ink", "none", ::readDecorInk, ::applyDecorInk),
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

    /*
     * Reads and writes the app's display settings in one private SharedPreferences file,
     * "wik_display", with each getter giving its own default and each setter writing through an editor
     * with apply(). Setters for bounded values clamp them, and the decoration, ornament and font
     * setters pass through private stage helpers that only add to an editor, with require checks that
     * throw before anything is applied. Volatile fields hold the application context, the cached icon
     * level and the active style. load() fills the first two and calls the three once-named helpers,
     * so iconLevel() and fontFamilyNow() report defaults until it has run.
     */

    /**
     * Set by load() to the application context rather than the caller's, so keeping it does not
     * hold an activity alive.
     */
    @Volatile private var mApp: Context? = null

    /** (x, y) as screen fractions, each clamped to 0..1; (1, 0) when unset or malformed. */
    fun getCallPreview(ctx: Context): Pair<Float, Float> {
        val s = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
            .getString("call_preview", "")
        // "0.25,0.8" gives two parts, and an absent value gives the single part "". Three parts
        // such as "0.5,0.5,0.1" also fail the size check below, even though the first two parse.
        val parts = s.orEmpty().split(',')
        val x = parts.getOrNull(0)?.toFloatOrNull()
        val y = parts.getOrNull(1)?.toFloatOrNull()
        // Only NaN is rejected here. A part such as "Infinity" still parses and is clamped to 1 on
        // the next line.
        if (parts.size != 2 || x == null || y == null || x.isNaN() || y.isNaN()) {
            return Pair(1f, 0f)
        }
        // -0.2 becomes 0 and 1.5 becomes 1.
        return Pair(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
    }

    /** Persist x/y as one string and the level (at least 1) beside it, in one edit. */
    fun setCallPreview(ctx: Context, x: Float, y: Float, level: Float) {
        // NaN is tested first because coerceIn leaves NaN unchanged, since every comparison with
        // it is false. The fallbacks match getCallPreview's default of (1, 0).
        var xx = x; if (xx.isNaN()) xx = 1f; else xx = xx.coerceIn(0f, 1f)
        var yy = y; if (yy.isNaN()) yy = 0f; else yy = yy.coerceIn(0f, 1f)
        // Levels of 0.5, NaN or infinity become 1; 2.25 is stored as "2.2500".
        val l = if (level.isNaN() || level.isInfinite() || level < 1f) 1f else level
        // Locale.ROOT keeps a dot decimal point. A comma-decimal locale would write
        // "0,5000,0,0000", which getCallPreview splits into four parts and rejects. Both keys go
        // into one editor and are applied together.
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
            .putString("call_preview", "%.4f,%.4f".format(java.util.Locale.ROOT, xx, yy))
            .putString("call_preview_level", "%.4f".format(java.util.Locale.ROOT, l))
            .apply()
    }

    /** Built-in decoration kinds. */
    val DECOR_BASE = listOf("none", "dragon", "flowers", "stars")
    /** Built-in kinds plus the artwork ids from OrnamentSpecs. */
    val DECOR_KINDS = DECOR_BASE + OrnamentSpecs.ART_IDS
    /**
     * The ornament slots: lookPrefs reports each one only when stored, and adoptLook checks their
     * values against OrnamentSpecs.idsOfPref for that slot.
     */
    private val ORNAMENT_PREF_KEYS = listOf("decor_frame", "decor_ring", "decor_ink")

    /**
     * The stored value is returned without checking it against DECOR_KINDS. The elvis covers a
     * null result from getString.
     */
    fun getDecorHeader(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString("decor_header", "none") ?: "none"
    fun getDecorBody(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString("decor_body", "none") ?: "none"
    fun setDecorHeader(ctx: Context, kind: String) {
        // stageDecorHeader throws IllegalArgumentException for an unknown kind before apply(), so
        // nothing is written.
        val e = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit(); stageDecorHeader(e, kind); e.apply()
    }
    fun setDecorBody(ctx: Context, kind: String) {
        val e = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit(); stageDecorBody(e, kind); e.apply()
    }

    private fun stageDecorHeader(e: android.content.SharedPreferences.Editor, kind: String) {
        // DECOR_KINDS already includes OrnamentSpecs.ART_IDS, so artwork ids pass this check as
        // well as the built-in kinds.
        require(kind in DECOR_KINDS) { "decoration kind: $kind" }
        e.putString("decor_header", kind)
    }
    private fun stageDecorBody(e: android.content.SharedPreferences.Editor, kind: String) {
        require(kind in DECOR_KINDS) { "decoration kind: $kind" }
        e.putString("decor_body", kind)
    }

    /** The current named pick for one of the three ornament families ("none" = off). */
    fun getOrnament(ctx: Context, key: String): String {
        // The getter checks the key too, so an unknown key throws instead of reading a stray
        // preference.
        require(key in ORNAMENT_PREF_KEYS) { "ornament pref: $key" }
        return ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString(key, "none") ?: "none"
    }

    /** Store one family's pick; apply in place. */
    fun setOrnament(ctx: Context, key: String, id: String) {
        val e = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
        stageOrnament(e, key, id)
        e.apply()
    }

    private fun stageOrnament(e: android.content.SharedPreferences.Editor, key: String, id: String) {
        require(key in ORNAMENT_PREF_KEYS) { "ornament pref: $key" }
        // "none" is always accepted, even when idsOfPref does not list it. Any other id must
        // belong to that key's family.
        require(id == "none" || id in OrnamentSpecs.idsOfPref(key)) { "ornament $key: $id" }
        e.putString(key, id)
    }

    /** Preference key: allow auto-rotation at all. */
    private const val F_ALLOW_ROTATION = "allow_rotation"
    /** Preference key: let menus rotate with the device. */
    private const val F_AUTO_ROTATE_MENUS = "auto_rotate_menus"

    /** Tablet = larger screen: smallest width >= 600dp. */
    fun isTablet(ctx: Context): Boolean =
        ctx.resources.configuration.smallestScreenWidthDp >= 600


    /** Whether the screen may auto-rotate; default true. */
    fun getAllowRotation(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // An absent key is written as true at once, so the preference is stored explicitly from
        // the first read onward.
        if (!p.contains(F_ALLOW_ROTATION)) {
            // Seed the default on first read so it reads back true.
            p.edit().putBoolean(F_ALLOW_ROTATION, true).apply()
            return true
        }
        return p.getBoolean(F_ALLOW_ROTATION, true)
    }
    fun setAllowRotation(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean(F_ALLOW_ROTATION, v).apply()
    }
    /** Whether menus rotate with the device. Default ON. */
    fun getAutoRotateMenus(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean(F_AUTO_ROTATE_MENUS, true)
    fun setAutoRotateMenus(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean(F_AUTO_ROTATE_MENUS, v).apply()
    }

    /**
     * This key has no setter here and is read only by getRailRows, where it defaults to false.
     */
    private const val F_BARS_RAIL = "bars_rail"

    /** The bar rows to show as a rail for the current rotation settings and orientation. */
    fun getRailRows(ctx: Context, landscape: Boolean): List<String> {
        val rail = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean(F_BARS_RAIL, false)
        // Passes the two rotation settings, the orientation, the rail flag and the bar order and
        // hidden sets to Rules.railRows, which decides the rows.
        return Rules.railRows(getAllowRotation(ctx), getAutoRotateMenus(ctx), landscape, rail,
            getBarsOrder(ctx), getBarsHidden(ctx))
    }

    fun isLandscape(ctx: Context): Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun getReduceMotion(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("reduce_motion", false)
    fun setReduceMotion(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("reduce_motion", on).apply()
    }

    fun getHideUsersAlone(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("hide_users_alone", true)
    fun setHideUsersAlone(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("hide_users_alone", on).apply()
    }

    fun getAutoTranslate(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("auto_translate", false)
    fun setAutoTranslate(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("auto_translate", on).apply()
    }

    /**
     * Stays 6 until load() or setIconOffset replaces it.
     */
    @Volatile private var mIconLevel = 6

    /** Icon size step (4..9); on first read it is seeded from the font offset. */
    fun getIconOffset(ctx: Context): Int {
        val p = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        // The seeded value is returned exactly as getFontOffset gives it. Only later reads clamp
        // to 4..9, so a stored 12 then reads back as 9.
        if (!p.contains("icon_size_offset")) {
            val fontOffset = getFontOffset(ctx)
            p.edit().putInt("icon_size_offset", fontOffset).apply()
            return fontOffset
        }
        return p.getInt("icon_size_offset", 6).coerceIn(4, 9)
    }
    fun setIconOffset(ctx: Context, offset: Int) {
        // 2 becomes 4 and 11 becomes 9. The clamped value is also cached, so iconLevel() matches
        // without calling load() again.
        val v = offset.coerceIn(4, 9)
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putInt("icon_size_offset", v).apply()
        mIconLevel = v
    }

    /** Remember the application context, run the one-time migrations and cache the icon level. */
    fun load(ctx: Context) {
        // mApp is set first, so fontFamilyNow works as soon as this returns. The icon level is
        // cached last, after the three once-named helpers have run.
        mApp = ctx.applicationContext
        pinActiveStyleOnce(ctx)
        resetActiveFillOnce(ctx)
        resetGalleryCornerOnce(ctx)
        mIconLevel = getIconOffset(ctx)
    }

    fun iconLevel(): Int = mIconLevel

    /**
     * The stored string is passed through WikFonts.familyOf, and its key is returned rather than
     * the raw stored string.
     */
    fun getFontFamily(ctx: Context): String =
        WikFonts.familyOf(ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString("font_family", "golos") ?: "golos").key

    /** The font family from the loaded application context, "golos" before load(). */
    fun fontFamilyNow(): String {
        // Before load() there is no context, so the built-in "golos" is returned instead of a
        // stored choice.
        val app = mApp ?: return "golos"
        return getFontFamily(app)
    }

    fun setFontFamily(ctx: Context, key: String) {
        val e = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
        stageFontFamily(e, key)
        e.apply()
    }

    private fun stageFontFamily(e: SharedPreferences.Editor, key: String) {
        // What is stored is the key that familyOf returns for the argument, so getFontFamily reads
        // back that normalised key.
        e.putString("font_family", WikFonts.familyOf(key).key)
    }

    fun getFontsBold(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("fonts_bold", false)

    fun getBoldNames(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("bold_names_headers", true)
    fun setBoldNames(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("bold_names_headers", on).apply()
    }

    fun getBoldMessages(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("bold_messages", false)
    fun setBoldMessages(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("bold_messages", on).apply()
    }

    fun setFontsBold(ctx: Context, bold: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("fonts_bold", bold).apply()
    }

    fun getLanguage(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString("language", "") ?: ""
    fun setLanguage(ctx: Context, tag: String) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putString("language", tag).apply()
    }

    /**
     * The readers of every setting a built screen is dressed with: sizes, faces, language, chrome,
     * active style, colouring, indicators, decorations, ornaments and the post colour. Theme colours
     * and mode are not here; screens meet those through ThemeModule's own mode word.
     */
    private val LOOK: List<(Context) -> String> = listOf(
        { getFontOffset(it).toString() },
        { getIconOffset(it).toString() },
        ::getFontFamily,
        { getFontsBold(it).toString() },
        { getBoldNames(it).toString() },
        { getBoldMessages(it).toString() },
        ::getLanguage,
        { getChromeOpacity(it).toString() },
        { getButtonTransparency(it).toString() },
        ::getActiveStyle,
        ::getThemeColoring,
        ::getDayBg,
        ::getIndicatorThickness,
        ::getDecorHeader,
        ::getDecorBody,
        { getOrnament(it, "decor_frame") },
        { getOrnament(it, "decor_ring") },
        { getOrnament(it, "decor_ink") },
        ::getPostColor,
    )

    /** All look values joined, so a change in any of them changes the signature. */
    fun lookSignature(ctx: Context): String = LOOK.joinToString("|") { it(ctx) }

    /**
     * Defaults to 50. A stored value outside 0..100 is clamped on read, so 140 reads as 100.
     */
    fun getChromeOpacity(ctx: Context): Int =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getInt("chrome_opacity", 50).coerceIn(0, 100)
    fun setChromeOpacity(ctx: Context, value: Int) {
        // Clamped before writing, so -5 is stored as 0.
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putInt("chrome_opacity", value.coerceIn(0, 100))
            .apply()
    }

    fun getButtonTransparency(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("button_transparency", false)
    fun setButtonTransparency(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit().putBoolean("button_transparency", on).apply()
    }

    val ACTIVE_STYLES = listOf("fill", "outline")

    /** The stored active style, "fill" when unknown; cached after the first read. */
    fun getActiveStyle(ctx: Context): String {
        // Once the field is set, this returns it without reading preferences, so a later change to
        // the stored value is not seen here.
        mActiveStyle?.let { return it }
        val stored = ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString("active_style", "fill")
        // Any stored value outside ACTIVE_STYLES, for example "ghost", falls back to "fill", and
        // that fallback is what gets cached.
        val s = ACTIVE_STYLES.firstOrNull { it == stored } ?: "fill"
        mActiveStyle = s
        return s
    }

    /*
     * Stores display settings in the "wik_display" shared preferences file, with one getter and setter
     * per key. Getters fall back to a default when a value is missing or is not in its allowed list.
     * Setters write with apply(), so the disk write happens in the background, but later reads in this
     * process already see the new value. Volatile fields hold values that are read often, plus pending
     * publish work. The one-time routines each guard themselves with a marker key written in the same
     * edit as their change. Changes to the display name and the post color also bump identity keys and
     * publish identity through WikApi.
     */

    const val KEY_ACTIVE_STYLE = "active_style"
    /**
     * Marker keys: the one-time routines below check only whether the key is present, never its
     * value, to know they already ran.
     */
    private const val KEY_ACTIVE_STYLE_PIN = "active_style_pin_w177"
    private const val KEY_ACTIVE_FILL_RESET = "active_style_fill_reset_w195"

    /**
     * Filled by the first getActiveStyle call; after that getActiveStyle returns it without
     * rereading the preference. Set by setActiveStyle to the normalized value, and set back to
     * null by the one-time routines after they rewrite the stored style.
     */
    @Volatile
    private var mActiveStyle: String? = null

    fun setActiveStyle(ctx: Context, value: String) {
        // Any value outside ACTIVE_STYLES is coerced, so "bold" is stored as "fill". Unlike the
        // setters below, this one never throws.
        val s = ACTIVE_STYLES.firstOrNull { it == value } ?: "fill"
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putString(KEY_ACTIVE_STYLE, s).apply()
        mActiveStyle = s
    }

    /**
     * Runs its body once per preferences file. If the wizard was already complete and no style was
     * stored, it writes "outline". A stored style is kept, and a new install stays unset. The
     * marker goes in the same apply as the style.
     */
    private fun pinActiveStyleOnce(ctx: Context) {
        val p = ctx.getSharedPreferences("wik_display", 0)
        if (p.contains(KEY_ACTIVE_STYLE_PIN)) return
        val pre = WikPrefs.isWizardComplete(ctx)
        val hadStored = p.contains(KEY_ACTIVE_STYLE)
        val e = p.edit()
        if (pre && !hadStored) e.putString(KEY_ACTIVE_STYLE, "outline")
        e.putBoolean(KEY_ACTIVE_STYLE_PIN, true).apply()
        // Drops the held style so nothing set before the rewrite is carried past it.
        mActiveStyle = null
        Log.i("WikSeed", "active style: " + when {
            hadStored -> "a stored choice, kept"
            pre -> "existing install, outline kept"
            else -> "new install, default fill"
        })
    }

    /**
     * Runs once per file. It passes the stored style, or null when unset, to Rules.fillResetOf and
     * writes the result only when that result is non-null; a null result keeps the stored value.
     */
    private fun resetActiveFillOnce(ctx: Context) {
        val p = ctx.getSharedPreferences("wik_display", 0)
        if (p.contains(KEY_ACTIVE_FILL_RESET)) return
        val stored = p.getString(KEY_ACTIVE_STYLE, null)
        val repair = Rules.fillResetOf(stored)
        val e = p.edit()
        if (repair != null) e.putString(KEY_ACTIVE_STYLE, repair)
        e.putBoolean(KEY_ACTIVE_FILL_RESET, true).apply()
        mActiveStyle = null
        Log.i("WikSeed", "active style w195: " + when {
            stored == null -> "unset, default fill"
            repair != null -> "$stored reset to $repair"
            else -> "a stored $stored, kept"
        })
    }

    fun isActiveFill(ctx: Context): Boolean = getActiveStyle(ctx) == "fill"

    /**
     * Gives, for example, "fill:thick" for the fill style with thick indicators, and plain
     * "outline" otherwise. Thickness is included only in the fill case.
     */
    private fun activeLookWord(ctx: Context): String =
        if (isActiveFill(ctx)) "fill:" + getIndicatorThickness(ctx) else "outline"

    const val KEY_DAY_BG = "day_bg"

    val DAY_BGS = listOf("main", "support")

    fun getDayBg(ctx: Context): String {
        // A missing key and an unknown stored value both read as "main".
        val v = ctx.getSharedPreferences("wik_display", 0).getString(KEY_DAY_BG, null) ?: return "main"
        return if (v in DAY_BGS) v else "main"
    }

    fun setDayBg(ctx: Context, value: String) {
        // Unlike setActiveStyle, an unknown value throws IllegalArgumentException instead of being
        // coerced.
        require(value in DAY_BGS) { "day bg $value" }
        ctx.getSharedPreferences("wik_display", 0).edit().putString(KEY_DAY_BG, value).apply()
    }

    const val KEY_THEME_COLORING = "theme_coloring"

    val THEME_COLORINGS = listOf("one", "two")

    fun getThemeColoring(ctx: Context): String {
        val v = ctx.getSharedPreferences("wik_display", 0)
            .getString(KEY_THEME_COLORING, null) ?: return "two"
        return if (v in THEME_COLORINGS) v else "two"
    }

    fun setThemeColoring(ctx: Context, value: String) {
        require(value in THEME_COLORINGS) { "theme coloring $value" }
        ctx.getSharedPreferences("wik_display", 0).edit().putString(KEY_THEME_COLORING, value).apply()
        // Runs after apply, whose in-memory update is already visible to any read of the coloring.
        ThemeModule.get().themeColoringChanged()
    }

    const val KEY_GALLERY_CONTROLS = "gallery_controls"

    private const val KEY_GALLERY_BL_RESET = "gallery_bl_reset_w194"

    val GALLERY_POSITIONS = listOf("tl", "tc", "tr", "bl", "bc", "br")

    /**
     * Splits the six positions into a top row (tl, tc, tr) and a bottom row (bl, bc, br). Both
     * rows are views over GALLERY_POSITIONS.
     */
    val GALLERY_ROWS = listOf(GALLERY_POSITIONS.subList(0, 3), GALLERY_POSITIONS.subList(3, 6))

    fun getGalleryControls(ctx: Context): String {
        val v = ctx.getSharedPreferences("wik_display", 0)
            .getString(KEY_GALLERY_CONTROLS, null)
        // A missing key or an unknown stored value reads as "bl".
        return if (v != null && v in GALLERY_POSITIONS) v else "bl"
    }

    fun setGalleryControls(ctx: Context, corner: String) {
        require(corner in GALLERY_POSITIONS) { "gallery controls $corner" }
        ctx.getSharedPreferences("wik_display", 0).edit().putString(KEY_GALLERY_CONTROLS, corner).apply()
    }

    /**
     * Once per file, moves a stored "tr" to "bl". Any other stored corner, or none, is left as is,
     * and the marker is written either way.
     */
    private fun resetGalleryCornerOnce(ctx: Context) {
        val p = ctx.getSharedPreferences("wik_display", 0)
        if (p.contains(KEY_GALLERY_BL_RESET)) return
        val v = p.getString(KEY_GALLERY_CONTROLS, null)
        val e = p.edit()
        if (v == "tr") e.putString(KEY_GALLERY_CONTROLS, "bl")
        e.putBoolean(KEY_GALLERY_BL_RESET, true).apply()
        Log.i("WikSeed", "gallery corner: " + when {
            v == null -> "unset, default bl"
            v == "tr" -> "top right reset to bl"
            else -> "a stored $v, kept"
        })
    }

    const val KEY_PICTURE_SIZE = "picture_size"

    val PICTURE_SIZES = listOf("S", "M", "L", "XL")

    fun getPictureSize(ctx: Context): String {
        val v = ctx.getSharedPreferences("wik_display", 0)
            .getString(KEY_PICTURE_SIZE, null)
        // A missing key or an unknown stored value reads as "M".
        return if (v != null && v in PICTURE_SIZES) v else "M"
    }

    fun setPictureSize(ctx: Context, size: String) {
        require(size in PICTURE_SIZES) { "picture size $size" }
        ctx.getSharedPreferences("wik_display", 0).edit().putString(KEY_PICTURE_SIZE, size).apply()
    }

    const val KEY_INDICATOR_THICKNESS = "indicator_thickness"

    val INDICATOR_STEPS = listOf("thin", "normal", "thick")

    fun getIndicatorThickness(ctx: Context): String {
        val v = ctx.getSharedPreferences("wik_display", 0)
            .getString(KEY_INDICATOR_THICKNESS, "thin")
        return INDICATOR_STEPS.firstOrNull { it == v } ?: "thin"
    }

    /**
     * Holds the share from shareOf. The value 0f means not loaded yet, which works because shareOf
     * never returns 0.
     */
    @Volatile
    private var mIndicatorShare = 0f

    fun setIndicatorThickness(ctx: Context, value: String) {
        val s = INDICATOR_STEPS.firstOrNull { it == value } ?: "thin"
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putString(KEY_INDICATOR_THICKNESS, s).apply()
        // Updates the held share at once, so indicatorShare does not go back to the preferences.
        mIndicatorShare = shareOf(s)
    }

    fun indicatorShare(ctx: Context): Float {
        // On the first call with "normal" stored, this loads 0.045f; later calls return the held
        // value without reading the preferences.
        if (mIndicatorShare == 0f) mIndicatorShare = shareOf(getIndicatorThickness(ctx))
        return mIndicatorShare
    }

    /**
     * Anything other than "thin" or "thick", including "normal" and unknown steps, maps to the
     * middle share, 0.045f.
     */
    private fun shareOf(step: String): Float = when (step) {
        "thin" -> 0.03f
        "thick" -> 0.06f
        else -> 0.045f
    }

    const val KEY_SHOW_TIMESTAMP = "show_timestamp"

    /**
     * Defaults to true when never set, while the filename and room-name flags below default to
     * false.
     */
    fun getShowTimestamp(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0).getBoolean(KEY_SHOW_TIMESTAMP, true)

    fun setShowTimestamp(ctx: Context, value: Boolean) {
        val e = ctx.getSharedPreferences("wik_display", 0).edit()
        stageShowTimestamp(e, value)
        e.apply()
    }

    /**
     * Stages the write on a caller's editor so it can join a larger edit; setShowTimestamp applies
     * it on its own.
     */
    private fun stageShowTimestamp(e: SharedPreferences.Editor, v: Boolean) {
        e.putBoolean(KEY_SHOW_TIMESTAMP, v)
    }

    const val KEY_SHOW_FILENAME = "show_filename"

    private fun stageShowFilename(e: SharedPreferences.Editor, v: Boolean) {
        e.putBoolean(KEY_SHOW_FILENAME, v)
    }

    fun getShowFilename(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0).getBoolean(KEY_SHOW_FILENAME, false)

    fun setShowFilename(ctx: Context, value: Boolean) {
        val e = ctx.getSharedPreferences("wik_display", 0).edit()
        stageShowFilename(e, value)
        e.apply()
    }

    const val KEY_SHOW_ROOM_NAMES = "show_room_names"

    private fun stageShowRoomNames(e: SharedPreferences.Editor, v: Boolean) {
        e.putBoolean(KEY_SHOW_ROOM_NAMES, v)
    }

    fun getShowRoomNames(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0).getBoolean(KEY_SHOW_ROOM_NAMES, false)

    fun setShowRoomNames(ctx: Context, value: Boolean) {
        val e = ctx.getSharedPreferences("wik_display", 0).edit()
        stageShowRoomNames(e, value)
        e.apply()
    }

    const val KEY_SHOW_DEVICE_DETAILS = "show_device_details"

    fun getShowDeviceDetails(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0)
            .getBoolean(KEY_SHOW_DEVICE_DETAILS, true)

    fun setShowDeviceDetails(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putBoolean(KEY_SHOW_DEVICE_DETAILS, value).apply()
    }

    const val KEY_SHOW_FOLDER_NAMES = "show_folder_names"

    fun getShowFolderNames(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0)
            .getBoolean(KEY_SHOW_FOLDER_NAMES, false)

    fun setShowFolderNames(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putBoolean(KEY_SHOW_FOLDER_NAMES, value).apply()
    }

    const val KEY_MY_FOLDERS_INLINE = "my_folders_inline"

    fun getMyFoldersInline(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0)
            .getBoolean(KEY_MY_FOLDERS_INLINE, true)

    fun setMyFoldersInline(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putBoolean(KEY_MY_FOLDERS_INLINE, value).apply()
    }

    const val KEY_SHOW_USERS = "show_users"

    fun getShowUsers(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0)
            .getBoolean(KEY_SHOW_USERS, true)

    fun setShowUsers(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putBoolean(KEY_SHOW_USERS, value).apply()
    }

    const val KEY_DISPLAY_NAME = "display_name"

    private const val KEY_DISPLAY_NAME_HUB_OK = "display_name_hub_ok"

    /**
     * Counts local name saves under way. While the count is above zero, hubNameArrived ignores
     * names from the hub so they cannot overwrite the save.
     */
    private val nameSavesInFlight = AtomicInteger(0)

    fun getDisplayName(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", 0).getString(KEY_DISPLAY_NAME, "") ?: ""

    fun nameSaveStarted() {
        nameSavesInFlight.incrementAndGet()
    }

    fun nameSaveEnded() {
        // Clamps at zero. Without the clamp, an unmatched end call would leave -1, and the next
        // start would bring the count to only 0, so hub names would no longer be ignored during
        // that save.
        if (nameSavesInFlight.decrementAndGet() < 0) nameSavesInFlight.set(0)
    }

    fun isNameHubApproved(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0).getBoolean(KEY_DISPLAY_NAME_HUB_OK, false)

    /**
     * Synchronized on this object together with hubNameArrived, so one method's store, bump and
     * publish cannot interleave with the other's.
     */
    @Synchronized
    fun nameApprovedByHub(ctx: Context, value: String, why: String) {
        // storeDisplayName trims the name and caps it at 40 characters before writing.
        storeDisplayName(ctx, value, hubApproved = true)
        bumpIdentity(ctx, KEY_DISPLAY_NAME)
        Log.i("WikName", "name approved by the hub why=$why len=${value.trim().length}")
        WikApi.publishIdentity(ctx, "hub_$why")
    }

    @Synchronized
    fun hubNameArrived(ctx: Context, value: String?, why: String): Boolean {
        if (value == null) return false
        // Trimmed and capped the same way storeDisplayName does, so the equality check below
        // compares like with like.
        val trimmed = value.trim().take(40)
        if (nameSavesInFlight.get() > 0) {
            Log.i("WikName", "hub name arrival ignored why=$why: a save of this phone is in flight")
            return false
        }
        val same = trimmed == getDisplayName(ctx)
        // Same text that is already approved: there is nothing to write or publish.
        if (same && isNameHubApproved(ctx)) return false
        storeDisplayName(ctx, trimmed, hubApproved = true)
        if (same) {
            Log.i("WikName", "hub name confirmed why=$why len=${trimmed.length}")
            return false
        }
        bumpIdentity(ctx, KEY_DISPLAY_NAME)
        Log.i("WikName", "name healed from the hub why=$why len=${trimmed.length}")
        WikApi.publishIdentity(ctx, "hub_heal")
        return true
    }

    private fun storeDisplayName(ctx: Context, v: String, hubApproved: Boolean) {
        seedIdentityOnce(ctx)
        // Name and approval flag go in one apply, so the file never holds one without the other.
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putString(KEY_DISPLAY_NAME, v.trim().take(40))
            .putBoolean(KEY_DISPLAY_NAME_HUB_OK, hubApproved)
            .apply()
    }

    const val KEY_POST_COLOR = "post_color"

    // The post-look pref keys.
    val POST_LOOK_KEYS = listOf(
        "post_color_base", "post_sat_day", "post_sat_night", "post_shade_day", "post_shade_night")

    fun getPostColor(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", 0).getString(KEY_POST_COLOR, "") ?: ""

    /**
     * A blank stored color shows the theme's stored sent-frame color, formatted by
     * ThemeModule.hex.
     */
    fun postColorShown(ctx: Context): String = getPostColor(ctx).ifBlank {
        ThemeModule.hex(ThemeModule.get().frameSentStored())
    }

    fun setPostColor(ctx: Context, value: String) {
        storePostColor(ctx, value)
        // Bump every post-look key along with the color itself.
        for (k in POST_LOOK_KEYS) bumpIdentity(ctx, k)
        bumpIdentity(ctx, KEY_POST_COLOR)
        publishPostLookSoon(ctx)
    }

    /**
     * Created lazily on the main looper, so the publish runnables always run on the main thread
     * whichever thread schedules them.
     */
    private val pickHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var mPickRun: Runnable? = null

    @Volatile
    private var mSettleRun: Runnable? = null

    /**
     * Debounces publishing. Each call cancels the pending pair and posts a new one. For picks at 0
     * ms and 200 ms, only the second pair survives: "pick" publishes at 600 ms and "pick-settle"
     * at 15.2 s.
     */
    private fun publishPostLookSoon(ctx: Context) {
        // Uses the application context so the runnables, pending for up to 15 s, do not hold the
        // caller's context.
        val app = ctx.applicationContext
        mPickRun?.let { pickHandler.removeCallbacks(it) }
        mSettleRun?.let { pickHandler.removeCallbacks(it) }
        val pick = Runnable { WikApi.publishIdentity(app, "pick") }
        val settle = Runnable { WikApi.publishIdentity(app, "pick-settle") }
        mPickRun = pick
        mSettleRun = settle
        pickHandler.postDelayed(pick, 400L)
        pickHandler.postDelayed(settle, 15000L)
    }

    fun postLookPicked(ctx: Context) {
        // Rewrites the current color unchanged, which re-bumps every post-look key and reschedules
        // the publishes.
        setPostColor(ctx, getPostColor(ctx))
    }

    private fun storePostColor(ctx: Context, v: String) {
        seedIdentityOnce(ctx)
        val e = ctx.getSharedPreferences("wik_display", 0).edit()
        stagePostColor(e, v)
        e.apply()
    }

    private fun stagePostColor(e: SharedPreferences.Editor, v: String) {
        val c = ThemeModule.parseHex(v)
        // Parsing and re-formatting normalizes the color text. An unparseable value is stored as
        // "", which postColorShown then replaces with the theme color.
        e.putString(KEY_POST_COLOR, if (c != null) (ThemeModule.hex(c) ?: "") else "")
    }

    const val KEY_FOLLOWING_PRIVATE = "following_private"

    /**
     * Defaults to true when never set.
     */
    fun getFollowingPrivate(ctx: Context): Boolean =
        ctx.getSharedPreferences("wik_display", 0).getBoolean(KEY_FOLLOWING_PRIVATE, true)

    fun setFollowingPrivate(ctx: Context, value: Boolean) {
        ctx.getSharedPreferences("wik_display", 0).edit()
            .putBoolean(KEY_FOLLOWING_PRIVATE, value).apply()
    }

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

    /**
     * Look settings count as identity fields, but identityOwedTo sends them only to a hub host,
     * and only once the preference exists locally.
     */
    private val LOOK_PREF_KEYS: List<String> =
        listOf("decor_header", "decor_body", "font_family") + ORNAMENT_PREF_KEYS

    // A look value with four decimals, independent of the device locale.
    private fun lookNumber(v: Float): String = String.format(Locale.ROOT, "%.4f", v)

    /**
     * Preference names of the account and device halves; hasSaved and snapPrefs look only at
     * these.
     */
    private val SNAP_KEYS = listOf("snap_a_acct", "snap_a_dev")

    /**
     * The keys of this file that the account map carries (see [getAccountPrefs] and
     * [applyAccountPrefs]): the fixed display settings, the look prefs and the snapshot halves.
     * The display name and the rail groups and pins are not here; they are forgotten on their own.
     */
    private val ACCOUNT_MAP_KEYS: List<String> =
        listOf("emoji_theme", "system_theme", "show_timestamp", "show_filename", "show_room_names",
            "following_private", "post_color") + LOOK_PREF_KEYS + SNAP_KEYS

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
        val hubKey = avatarKey(WikConstants.hubOrigin("https://hub.example"))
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

    // ── My own avatar ──

    /** An avatar revision still owed to a server, with the picture's bytes
     * (null when the file is gone). */
    class AvatarOwed(val rev: Long, val png: ByteArray?)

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
        val hub = avatarKey(WikConstants.hubOrigin("https://hub.example"))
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
        val hubHeard = p.getString("avatar_heard|${avatarKey(WikConstants.hubOrigin("https://hub.example"))}", null)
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
        if (p.getString("avatar_heard|${avatarKey(WikConstants.hubOrigin("https://hub.example"))}", null) == "") {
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
        // The rail's groups first, as the pins name them.
        RailGroups.arrived(ctx, prefs[RailGroups.WIRE_KEY])
        RailPins.arrived(ctx, prefs[RailPins.WIRE_KEY])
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

    /*
     * Keeps display and notification preferences in the "wik_display" SharedPreferences and moves them
     * in and out of account and device snapshots. Notification levels are found by scanning every
     * stored key for an origin prefix. New-user seeding and b98 pinning write only keys that are still
     * absent, so a value already stored is never overwritten. Each snapshot setting pairs a reader,
     * which renders the current value as a string, with an applier, which validates a string and
     * returns whether it was accepted. Account appliers stage into a shared Editor, while device
     * appliers write at once through the Context setters.
     */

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

    /*
     * Exposes each display setting as a pair of text functions, so a setting can be read and written
     * as a plain string. Each reader renders the stored value as text, such as "true", "40", a mode
     * word or "|"-joined ids. Each apply function turns the incoming string into a typed value, or
     * into null when the string is outside a fixed list or fails to parse, and hands that to writeIf
     * together with the setter to run. A few settings keep their own rules, such as accepting an empty
     * value or skipping a write that would change nothing.
     */

    // ── Snap-to-device: text readers and validating writers per setting. ────

    fun applyBoldMessages(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setBoldMessages(ctx, it) }
    fun fontsBoldText(ctx: Context): String = getFontsBold(ctx).toString()

    fun applyFontsBold(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setFontsBold(ctx, it) }
    fun chromeOpacityText(ctx: Context): String = getChromeOpacity(ctx).toString()

    fun applyChromeOpacity(ctx: Context, v: String): Boolean =
        writeIf(v.toIntOrNull()) { setChromeOpacity(ctx, it) }
    fun buttonTransparencyText(ctx: Context): String = getButtonTransparency(ctx).toString()

    fun applyButtonTransparency(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setButtonTransparency(ctx, it) }
    fun activeStyleText(ctx: Context): String = getActiveStyle(ctx)

    fun applyActiveStyle(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in ACTIVE_STYLES }) { setActiveStyle(ctx, it) }
    fun themeColoringText(ctx: Context): String = getThemeColoring(ctx)

    fun applyThemeColoring(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in THEME_COLORINGS }) { setThemeColoring(ctx, it) }
    fun indicatorThicknessText(ctx: Context): String = getIndicatorThickness(ctx)

    fun applyIndicatorThickness(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in INDICATOR_STEPS }) { setIndicatorThickness(ctx, it) }
    fun galleryControlsText(ctx: Context): String = getGalleryControls(ctx)

    fun applyGalleryControls(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in GALLERY_POSITIONS }) { setGalleryControls(ctx, it) }
    fun myFoldersInlineText(ctx: Context): String = getMyFoldersInline(ctx).toString()

    fun applyMyFoldersInline(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setMyFoldersInline(ctx, it) }
    fun showUsersText(ctx: Context): String = getShowUsers(ctx).toString()

    fun applyShowUsers(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setShowUsers(ctx, it) }
    fun showDeviceDetailsText(ctx: Context): String = getShowDeviceDetails(ctx).toString()

    fun applyShowDeviceDetails(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setShowDeviceDetails(ctx, it) }
    fun showFolderNamesText(ctx: Context): String = getShowFolderNames(ctx).toString()

    fun applyShowFolderNames(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setShowFolderNames(ctx, it) }
    fun reduceMotionText(ctx: Context): String = getReduceMotion(ctx).toString()

    fun applyReduceMotion(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setReduceMotion(ctx, it) }
    fun hideUsersAloneText(ctx: Context): String = getHideUsersAlone(ctx).toString()

    fun applyHideUsersAlone(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setHideUsersAlone(ctx, it) }
    fun allowRotationText(ctx: Context): String = getAllowRotation(ctx).toString()

    fun applyAllowRotation(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setAllowRotation(ctx, it) }
    fun autoRotateMenusText(ctx: Context): String = getAutoRotateMenus(ctx).toString()

    fun applyAutoRotateMenus(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setAutoRotateMenus(ctx, it) }
    fun autoplayVideosText(ctx: Context): String = getAutoplayVideos(ctx)

    fun applyAutoplayVideos(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in AUTOPLAY_MODES }) { setAutoplayVideos(ctx, it) }
    fun resizeVideosText(ctx: Context): String = getResizeVideos(ctx)

    fun applyResizeVideos(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in RESIZE_MODES }) { setResizeVideos(ctx, it) }
    fun resizePicturesText(ctx: Context): String = getResizePictures(ctx)

    fun applyResizePictures(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in RESIZE_MODES }) { setResizePictures(ctx, it) }
    fun ringtoneText(ctx: Context): String = getRingtone(ctx)

    /** An empty value picks the first built-in tone; any other value must be "custom"
     *  or the id of a built-in tone. */
    fun applyRingtone(ctx: Context, v: String): Boolean {
        // An empty string becomes the id of the first built-in tone, so it always passes the check
        // below.
        val id = v.ifEmpty { Ringtones.BUILT_IN[0].id }
        // "custom" is accepted without a list lookup; any other id must match a built-in tone, or
        // it becomes null below.
        val ok = id == "custom" || Ringtones.BUILT_IN.any { it.id == id }
        return writeIf(id.takeIf { ok }) { setRingtone(ctx, it) }
    }
    // read-echo "true"/"false"; setAuto is only called when the value actually changes.
    fun autoTranslateText(ctx: Context): String = getAutoTranslate(ctx).toString()

    /**
     * The current value is read first, so sending "true" when it is already on makes no setAuto
     * call.
     */
    fun applyAutoTranslate(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { if (getAutoTranslate(ctx) != it) WikTranslate.setAuto(ctx, it) }
    /** The target language reads as empty until the user has picked one
     *  ([WikTranslate.isChosen]). An empty value is accepted without a write. */
    fun translateTargetText(ctx: Context): String =
        if (WikTranslate.isChosen(ctx)) WikTranslate.target(ctx).orEmpty() else ""
    /**
     * An empty value short-circuits to true and never reaches writeIf; a non-empty value must be
     * one of WikTranslate.languages().
     */
    fun applyTranslateTarget(ctx: Context, v: String): Boolean =
        v.isEmpty() || writeIf(v.takeIf { it in WikTranslate.languages() }) { WikTranslate.setTarget(ctx, it) }
    // bars_order: "|"-joined page ids; an empty value is rejected.
    fun barsOrderText(ctx: Context): String = getBarsOrder(ctx).joinToString("|")
    /**
     * "a|b|c" is stored as ["a", "b", "c"]; unlike bars_hidden, empty pieces are not filtered, so
     * "a||b" keeps an empty id.
     */
    fun applyBarsOrder(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it.isNotEmpty() }) { setBarsOrder(ctx, it.split("|")) }
    fun barsRailText(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("bars_rail", false).toString()
    fun applyBarsRail(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setBarsRail(ctx, it) }
    // bars_hidden: a "|"-joined set of hidden page ids. The empty set is a real value
    // (nothing hidden), so the echo may be "" and an empty value clears the set.
    fun barsHiddenText(ctx: Context): String = getBarsHidden(ctx).sorted().joinToString("|")
    fun applyBarsHidden(ctx: Context, v: String): Boolean {
        // "b||a|" gives the set {"b", "a"} and "" gives the empty set; duplicates collapse in
        // toSet, and this setter never rejects a value.
        val ids = v.split("|").filter { it.isNotEmpty() }.toSet()
        setBarsHidden(ctx, ids); return true
    }
    /**
     * The mode is echoed in its stored form; applyRoomsOrder parses that same form back with
     * ofStored, and folders use the same pair under the "folders" key.
     */
    fun roomsOrderText(ctx: Context): String = getOrderMode(ctx, "rooms").stored
    fun applyRoomsOrder(ctx: Context, v: String): Boolean =
        writeIf(RoomOrder.Mode.ofStored(v)) { setOrderMode(ctx, "rooms", it) }
    fun foldersOrderText(ctx: Context): String = getOrderMode(ctx, "folders").stored
    fun applyFoldersOrder(ctx: Context, v: String): Boolean =
        writeIf(RoomOrder.Mode.ofStored(v)) { setOrderMode(ctx, "folders", it) }
    // notify_dm_default: the global DM-notification default, one of WikNotify.LEVELS.
    // The level is staged on a "wik_display" editor, which is then applied.
    fun notifyDmDefaultText(ctx: Context): String = getNotifyDmDefault(ctx)
    fun applyNotifyDmDefault(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in WikNotify.LEVELS }) { staged ->
            ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
                .also { stageNotifyDmDefault(it, staged) }.apply()
        }
    /**
     * The day, night and theme readers take their values from the ThemeModule singleton and ignore
     * ctx; no apply functions for them are defined in this object.
     */
    fun dayStartText(ctx: Context): String = ThemeModule.get().dayStart().toString()
    fun nightStartText(ctx: Context): String = ThemeModule.get().nightStart().toString()
    fun themeModeText(ctx: Context): String = ThemeModule.get().themeMode()
    // An empty value or the current language is accepted as is. A different language is
    // refused while callLive() holds; otherwise LanguageManager applies it to the
    // application context and its result is returned.
    fun languageText(ctx: Context): String = getLanguage(ctx)
    /**
     * The check for an unchanged value comes before callLive(), so sending the current language
     * still succeeds during a call.
     */
    fun applyLanguage(ctx: Context, v: String): Boolean = when {
        v.isEmpty() || v == getLanguage(ctx) -> true
        callLive() -> false
        else -> LanguageManager.setLocale(ctx.applicationContext, v)
    }

    /*
     * Saves a set of display settings as a two-half JSON snapshot in the "wik_display" preferences,
     * marked with the wallet that saved it, and applies it back or applies defaults later.
     * saveSettings reads every account and device entry plus the stored theme colours. It serialises
     * each half with one shared timestamp and writes both only if each fits the cap. loadSaved checks
     * ownership, version, marker, count and timestamp before merging the halves; restoreDefaults
     * builds a map from defaults instead. Both feed applySnapshot, whose refused count is passed to
     * outcomeOf. Rules holds pure helpers for the settings layer.
     */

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
