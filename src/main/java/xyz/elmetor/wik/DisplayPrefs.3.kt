/*
 * Stores display settings in the "wik_display" shared preferences file, with one getter and setter
 * per key. Getters fall back to a default when a value is missing or is not in its allowed list.
 * Setters write with apply(), so the disk write happens in the background, but later reads in this
 * process already see the new value. Volatile fields hold values that are read often, plus pending
 * publish work. The one-time routines each guard themselves with a marker key written in the same
 * edit as their change. Changes to the display name and the post color also bump identity keys and
 * publish identity through WikApi.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

object DisplayPrefs {
    const val KEY_ACTIVE_STYLE = "active_style"
    /**
     * Marker keys: the one-time routines below check only whether the key is present, never its
     * value, to know they already ran.
     */
    private const val KEY_ACTIVE_STYLE_PIN = "active_style_pin_w177"
    private const val KEY_ACTIVE_FILL_RESET = "active_style_fill_reset_w195"

    /**
     * Set by setActiveStyle to the normalized value, and set back to null by the one-time routines
     * after they rewrite the stored style.
     */
    @Volatile
    private var mActiveStyle: String? = null

    private val ACTIVE_STYLES = listOf("fill", "outline")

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

    /**
     * Identity keys that setPostColor bumps along with KEY_POST_COLOR.
     */
    private val POST_LOOK_KEYS = listOf(
        "post_color_base",
        "post_sat_day", "post_sat_night",
        "post_shade_day", "post_shade_night",
    )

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

    val BARS_ROWS = listOf("rooms", "folders", "users")

}
