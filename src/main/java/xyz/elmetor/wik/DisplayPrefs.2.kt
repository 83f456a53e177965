/*
 * Reads and writes the app's display settings in one private SharedPreferences file,
 * "wik_display", with each getter giving its own default and each setter writing through an editor
 * with apply(). Setters for bounded values clamp them, and the decoration, ornament and font
 * setters pass through private stage helpers that only add to an editor, with require checks that
 * throw before anything is applied. Volatile fields hold the application context, the cached icon
 * level and the active style. load() fills the first two and calls the three once-named helpers,
 * so iconLevel() and fontFamilyNow() report defaults until it has run.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

object DisplayPrefs {
    /**
     * Filled by the first getActiveStyle call; after that getActiveStyle returns it without
     * rereading the preference.
     */
    @Volatile private var mActiveStyle: String? = null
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
    /** The three independently-named Ornaments picks. */
    val ORNAMENT_PREF_KEYS = listOf("decor_frame", "decor_ring", "decor_ink")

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
        WikFonts.familyOf(ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getString("font_family", "golos")).key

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
}
