/*
 * The app's theme: which mode is in effect (light, dark, or by the clock between the day and
 * night start times), the palette of that mode (the c_* colours of values/ and values-night/, read
 * through resources forced to the resolved mode), and the user's colours: the main colour, the
 * secondary colour, the pastel amount and the band darkening, the last two kept per mode. Posts,
 * cards and inks are derived from these. A strip being dragged applies its value live without
 * storing it. The stored colours travel in settings snapshots under COLOUR_KEYS. The mode and the
 * colours live in the "wik_theme" preferences; an epoch counts every move of the mode or the
 * colours, so renders can tell they went stale.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import java.util.Calendar
import java.util.Locale
import java.util.function.Supplier

/**
 * The theme of the whole process, one instance, reached through [get].
 */
class ThemeModule private constructor(private val app: Context) {

    /** How much contrast an ink needs against its background: text, or a graphic such as an icon. */
    enum class InkKind(val minContrast: Double) { TEXT(4.5), GRAPHIC(3.0) }

    /** A post's name band; [strip] is the band colour. */
    class PostBand(val strip: Int)

    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /** The resolved mode; it moves only in [applyMode], so the epoch moves with it. */
    @Volatile private var mLight = resolveLight()
    @Volatile private var mEpoch = 0

    // Values a strip applies while it is dragged; null when nothing is live.
    @Volatile private var mLiveAccent: Int? = null
    @Volatile private var mLiveSecondary: Int? = null
    @Volatile private var mLivePastel: Float? = null
    @Volatile private var mLiveShade: Float? = null

    /** A context forced to one night mode, with the application configuration it was built from. */
    private class ModeContext(val base: Configuration, val context: Context)

    // Index 0 is day, 1 is night; rebuilt when the application's configuration moves.
    private val mModes = arrayOfNulls<ModeContext>(2)

    // Posted at the next day or night start while the mode follows the clock.
    private val clockTick = Runnable { applyMode("clock") }

    // ---- Mode ----

    /** The stored mode, one of [MODES]; storing one applies it at once. */
    var themeMode: String
        get() = prefs.getString(KEY_MODE, null)?.takeIf { it in MODES } ?: DEFAULT_MODE
        set(value) {
            prefs.edit().putString(KEY_MODE, value).apply()
            applyMode("set:mode")
        }

    /** The minute of the day at which day starts under auto; storing one applies it at once. */
    var dayStart: Int
        get() = prefs.getInt(KEY_DAY_START, DEFAULT_DAY_START)
        set(value) {
            prefs.edit().putInt(KEY_DAY_START, value).apply()
            applyMode("set:day")
        }

    /** The minute of the day at which night starts under auto; storing one applies it at once. */
    var nightStart: Int
        get() = prefs.getInt(KEY_NIGHT_START, DEFAULT_NIGHT_START)
        set(value) {
            prefs.edit().putInt(KEY_NIGHT_START, value).apply()
            applyMode("set:night")
        }

    /** [themeMode], for readers that take a function. */
    fun themeMode(): String = themeMode

    /** [dayStart], for readers that take a function. */
    fun dayStart(): Int = dayStart

    /** [nightStart], for readers that take a function. */
    fun nightStart(): Int = nightStart

    /** True while the resolved mode is light. */
    fun isLight(): Boolean = mLight

    /** "light" or "dark": the resolved mode, for cache keys and logs. */
    fun modeWord(): String = if (mLight) "light" else "dark"

    /** Counts the moves of the mode and the colours; a render that saw another value is stale. */
    fun epoch(): Int = mEpoch

    /** The application context the theme reads from. */
    fun appContext(): Context = app

    /** True when [config]'s night bit disagrees with the resolved mode. */
    fun nightDiffers(config: Configuration): Boolean =
        (config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) == mLight

    /** The app's resources under the resolved mode, whatever mode the caller's own resources are in. */
    fun resolvedResources(): Resources = modeContext(!mLight).resources

    /**
     * Resolve the mode again (the stored mode, or the clock under auto). AppCompat's default
     * night mode is set to it, and when it moved, the epoch counts it and every live screen is
     * told; [by] names the trigger. Under auto the next day or night start is armed.
     */
    fun applyMode(by: String) {
        // AppCompat's night mode and the screens are main-thread business.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { applyMode(by) }; return }
        val t0 = SystemClock.uptimeMillis()
        val light = resolveLight()
        val moved = light != mLight
        mLight = light
        if (moved) mEpoch++
        val want = if (light) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        // flips: AppCompat recreates its screens on its own after this change.
        val flips = AppCompatDelegate.getDefaultNightMode() != want
        if (flips) AppCompatDelegate.setDefaultNightMode(want)
        armClock()
        if (moved) {
            Log.i(TAG, "mode by=$by mode=$themeMode resolved=${modeWord()} flips=$flips epoch=$mEpoch")
            WikActivity.modeMoved(by, flips, t0)
        }
    }

    /**
     * Store the schedule values given (null leaves one as it is) and apply the mode; returns how
     * many were stored. A start outside the day's minutes is not stored.
     */
    fun restoreMode(day: Int?, night: Int?, mode: String?): Int {
        var applied = 0
        val e = prefs.edit()
        day?.takeIf { it in 0 until MINUTES_PER_DAY }?.let { e.putInt(KEY_DAY_START, it); applied++ }
        night?.takeIf { it in 0 until MINUTES_PER_DAY }?.let { e.putInt(KEY_NIGHT_START, it); applied++ }
        mode?.let { e.putString(KEY_MODE, it); applied++ }
        e.apply()
        applyMode("restore")
        return applied
    }

    /** Light for "light", dark for "dark"; under auto, light from day start until night start. */
    private fun resolveLight(): Boolean = when (themeMode) {
        "light" -> true
        "dark" -> false
        else -> {
            val now = Calendar.getInstance()
            val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val day = dayStart
            val night = nightStart
            // A day that runs past midnight (day start after night start) wraps around.
            if (day <= night) minute in day until night else minute >= day || minute < night
        }
    }

    /** Under auto, post [clockTick] for the next day or night start; otherwise take it down. */
    private fun armClock() {
        main.removeCallbacks(clockTick)
        if (themeMode != "auto") return
        val now = Calendar.getInstance()
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Minutes to each start, a full day when it is now; the nearest one wins.
        fun until(start: Int) = ((start - minute + MINUTES_PER_DAY - 1) % MINUTES_PER_DAY) + 1
        val minutes = minOf(until(dayStart), until(nightStart))
        val intoMinute = now.get(Calendar.SECOND) * 1000L + now.get(Calendar.MILLISECOND)
        main.postDelayed(clockTick, minutes * 60_000L - intoMinute)
    }

    /** A context of the application under [night], with the application's theme. */
    private fun modeContext(night: Boolean): Context {
        val base = app.resources.configuration
        val slot = if (night) 1 else 0
        mModes[slot]?.takeIf { it.base == base }?.let { return it.context }
        val cfg = Configuration(base)
        cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        val context = app.createConfigurationContext(cfg)
        // Art with theme attributes resolves against the app's own theme, not the platform default.
        context.setTheme(app.applicationInfo.theme)
        mModes[slot] = ModeContext(Configuration(base), context)
        return context
    }

    // ---- Palette ----

    /** The palette colour [id] in the resolved mode. */
    fun ink(id: Int): Int = resolvedResources().getColor(id, null)

    /** The drawable [id] in the resolved mode; null when it cannot be loaded. */
    fun art(id: Int): Drawable? = try {
        modeContext(!mLight).getDrawable(id)
    } catch (e: Resources.NotFoundException) {
        Log.w(TAG, "art 0x${Integer.toHexString(id)} not loadable (${e.message})")
        null
    }

    fun pageBg(): Int = ink(R.color.c_bg)
    fun cardFill(): Int = ink(R.color.c_card)
    fun card2Fill(): Int = ink(R.color.c_card2)
    fun cardBorder(): Int = ink(R.color.c_border)
    fun iconTint(): Int = ink(R.color.c_icon)
    fun green(): Int = ink(R.color.c_green)
    fun red(): Int = ink(R.color.c_red)
    fun orange(): Int = ink(R.color.c_orange)

    /** A card plate ringed in the lit accent. */
    fun cardAccent(): Drawable {
        val corner = cardCornerPx()
        return PostFrameDrawable(
            cardFill(), 0, litAccent(), ACCENT_RING_DP * density(), false, corner, corner, false,
            headerBottom = { 0 }, footerTop = { 0 }, allRound = true,
        )
    }

    // ---- Corners ----

    fun cardCornerPx(): Float = CARD_CORNER_DP * density()
    fun popupCornerPx(): Float = POPUP_CORNER_DP * density()
    fun controlCornerPx(): Float = CONTROL_CORNER_DP * density()
    fun postCornerPx(): Float = POST_CORNER_DP * density()

    /**
     * The radius of a corner that keeps an even [gap] around an inner corner whose curve spans
     * [innerSpan] px (twice its radius, as WikShape builds corners).
     */
    fun cornerAround(innerSpan: Float, gap: Float): Float = innerSpan / 2f + gap

    private fun density(): Float = app.resources.displayMetrics.density

    // ---- Inks ----

    /** The palette's text ink of either mode that reads best on [bg]. */
    fun inkOn(bg: Int): Int {
        val under = opaque(bg)
        val dark = modeContext(false).resources.getColor(R.color.c_text, null)
        val light = modeContext(true).resources.getColor(R.color.c_text, null)
        return if (ColorUtils.calculateContrast(dark, under) >= ColorUtils.calculateContrast(light, under)) dark else light
    }

    /** [fg] when it reads on [bg] as [kind]; otherwise [fg] moved toward [inkOn] until it does. */
    fun readableOn(fg: Int, bg: Int, kind: InkKind): Int {
        val under = opaque(bg)
        if (ColorUtils.calculateContrast(fg, under) >= kind.minContrast) return fg
        val ink = inkOn(under)
        for (step in 1 until READABLE_STEPS) {
            val c = ColorUtils.blendARGB(fg, ink, step.toFloat() / READABLE_STEPS)
            if (ColorUtils.calculateContrast(c, under) >= kind.minContrast) return c
        }
        return ink
    }

    /** A link colour that reads on [surface]. */
    fun linkOn(surface: Int): Int = readableOn(ink(R.color.c_link), surface, InkKind.TEXT)

    /** Secondary text on a post's [bg]. */
    fun bubbleSubtextOn(bg: Int): Int = dimOn(bg, SUBTEXT_SHARE, InkKind.TEXT)

    /** The dimmer text of a quote on [bg]. */
    fun quoteDimOn(bg: Int): Int = dimOn(bg, QUOTE_DIM_SHARE, InkKind.TEXT)

    /** Dimmed words on a post's [surface], such as a room the reader cannot enter. */
    fun bubbleDimOn(surface: Int): Int = dimOn(surface, DIM_SHARE, InkKind.GRAPHIC)

    /** The body ink of a received post on [fill]. */
    fun bubbleTextOn(fill: Int): Int = inkOn(fill)

    /** The body ink of an own post. */
    fun bubbleTextSent(): Int = inkOn(frameSent())

    /** The name ink on an own post's band. */
    fun stripTextSent(): Int = inkOn(postBand(true, null).strip)

    /** The name ink on the band of a post filled with [fill], darkened by the current band shade. */
    fun bandInkOn(fill: Int): Int = inkOn(shaded(fill, stripShade()))

    // Decor tiles are drawn in a faint share of the ink over what they sit on.
    fun decorInkBody(fill: Int): Int = blendWith(fill, inkOn(fill), DECOR_BODY_SHARE)
    fun decorInkHeader(fill: Int): Int = blendWith(fill, inkOn(fill), DECOR_HEADER_SHARE)
    fun decorInkOnBand(strip: Int): Int = blendWith(strip, inkOn(strip), DECOR_HEADER_SHARE)

    /** The ink [inkOn] gives [bg], faded toward [bg] by [share] but still readable as [kind]. */
    private fun dimOn(bg: Int, share: Float, kind: InkKind): Int {
        val under = opaque(bg)
        return readableOn(blendWith(inkOn(under), under, share), under, kind)
    }

    /** A translucent colour as seen on the page; contrast needs an opaque background. */
    private fun opaque(c: Int): Int = if (Color.alpha(c) == 255) c else ColorUtils.compositeColors(c, pageBg())

    // ---- Accents ----

    /** The main colour: the one being dragged, the stored one, or the palette accent. */
    fun accent(): Int = mLiveAccent ?: storedAccent() ?: ink(R.color.c_accent)

    /** The main colour darkened, for fills that carry light ink. */
    fun accentDark(): Int = blendWith(accent(), Color.BLACK, ACCENT_DARK_SHARE)

    /** The secondary colour as chosen, the main colour when none was. */
    fun secondaryRaw(): Int = mLiveSecondary ?: prefs.colour(KEY_SECONDARY) ?: accent()

    /** True when the theme colouring is "one": the secondary colour then follows the main one. */
    fun oneColor(): Boolean = DisplayPrefs.getThemeColoring(app) == "one"

    /** The colour of lit things: the secondary colour, or the main one in a one-colour theme. */
    fun litAccent(): Int = if (oneColor()) accent() else secondaryRaw()

    /** The lit accent as text on a card. */
    fun textAccent(): Int = readableOn(litAccent(), cardFill(), InkKind.TEXT)

    /** The lit accent as the text of a lit chip on the page. */
    fun litText(): Int = readableOn(litAccent(), pageBg(), InkKind.TEXT)

    /** True when lit buttons are filled rather than outlined. */
    fun activeFilled(): Boolean = DisplayPrefs.isActiveFill(app)

    /** [plain] as worn by a lit button: kept readable on the filled plate when lit buttons are filled. */
    fun activeInk(plain: Int): Int =
        if (activeFilled()) readableOn(plain, ink(R.color.c_accent_dim), InkKind.TEXT) else plain

    /** The translucent wash behind a selected row. */
    fun selectedRowWash(): Int = ColorUtils.setAlphaComponent(litAccent(), WASH_ALPHA)

    /** [top] composited over [under]. */
    fun layered(top: Int, under: Int): Int = ColorUtils.compositeColors(top, under)

    /** [a] moved toward [b] by [share] (0 keeps [a], 1 gives [b]). */
    fun blendWith(a: Int, b: Int, share: Float): Int = ColorUtils.blendARGB(a, b, share.coerceIn(0f, 1f))

    /** A picked hue turned into an accent: its hue kept, at the accent saturation and brightness. */
    fun deriveAccent(hue: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(hue, hsv)
        hsv[1] = ACCENT_SATURATION
        hsv[2] = ACCENT_BRIGHTNESS
        return Color.HSVToColor(hsv)
    }

    /** [c] with its lightness held in the band a post frame can carry readable ink on. */
    fun accentForFrame(c: Int): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(c, hsl)
        hsl[2] = hsl[2].coerceIn(FRAME_LIGHTNESS_MIN, FRAME_LIGHTNESS_MAX)
        return ColorUtils.HSLToColor(hsl)
    }

    // ---- The post look ----

    /** The base of the own post frame: the main colour. */
    fun frameSentBase(): Int = accent()

    /** The own post frame: the base washed by the pastel amount of the resolved mode. */
    fun frameSent(): Int = pastelOf(frameSentBase(), pastel())

    /** The stored base of the own post frame, live values left out. */
    fun frameBaseStored(): Int = storedAccent() ?: ink(R.color.c_accent)

    /** The stored own post frame in the resolved mode, live values left out. */
    fun frameSentStored(): Int = pastelOf(frameBaseStored(), pastelStoredFor(mLight))

    /**
     * [base] washed toward the card surface of the resolved mode; [sat] is how much of it
     * survives (1 keeps it whole).
     */
    fun pastelOf(base: Int, sat: Float): Int =
        blendWith(base, ink(R.color.c_card), (1f - sat.coerceIn(0f, 1f)) * WASH_MAX)

    /** The pastel amount of the resolved mode, the dragged one while live. */
    fun pastel(): Float = mLivePastel ?: pastelStoredFor(mLight)

    /** The stored pastel amount of day ([day]) or night. */
    fun pastelStoredFor(day: Boolean): Float = prefs.getFloat(pastelKey(day), DEFAULT_PASTEL)

    /** The pastel amount, for logs. */
    fun pastelWord(): String = String.format(Locale.ROOT, "%.2f", pastel())

    /** The band darkening of the resolved mode, the dragged one while live. */
    fun stripShade(): Float = mLiveShade ?: stripShadeStoredFor(mLight)

    /** The stored band darkening of day ([day]) or night. */
    fun stripShadeStoredFor(day: Boolean): Float = prefs.getFloat(shadeKey(day), DEFAULT_SHADE)

    /** A post's fill: the own frame when [isSent], else the author's colour or the received fill. */
    fun postFill(isSent: Boolean, account: String?): Int =
        if (isSent) frameSent()
        else PeopleColors.of(account, mLight) ?: ink(R.color.c_bubble_received)

    /** A post's band: its fill darkened by the author's band shade. */
    fun postBand(isSent: Boolean, account: String?): PostBand =
        PostBand(shaded(postFill(isSent, account), shadeOf(isSent, account)))

    /**
     * A post's background: its fill, the band behind the header (down to [headerBottom]) and the
     * footer (from [footerTop]), and the header and body decor of [look] when given.
     */
    fun postFrame(
        isSent: Boolean, account: String?, headerBottom: () -> Int, footerTop: () -> Int,
        look: PeopleLooks.Look?,
    ): Drawable {
        val fill = postFill(isSent, account)
        val strip = postBand(isSent, account).strip
        val corner = postCornerPx()
        val header = look?.header?.takeIf { it != "none" }?.let { WikDecor.layer(it, WikDecor.Band.HEADER, fill, strip) }
        val body = look?.body?.takeIf { it != "none" }?.let { WikDecor.layer(it, WikDecor.Band.BODY, fill) }
        // The tail corner sits on the author's side: the end for own posts.
        return PostFrameDrawable(
            fill, strip, 0, 0f, false, corner, corner * TAIL_SHARE, isSent,
            headerBottom = headerBottom, footerTop = footerTop,
            headerDecor = header, bodyDecor = body, decorUnitPx = corner,
        )
    }

    /** The fill of a quote of a post by [account] ([sent] when it is one's own). */
    fun quotedFill(sent: Boolean, account: String?): Int =
        blendWith(postFill(sent, account), cardFill(), QUOTE_WASH)

    /** The band of such a quote, darkened like the quoted post's band. */
    fun quotedBand(sent: Boolean, account: String?): Int =
        shaded(quotedFill(sent, account), shadeOf(sent, account))

    /** The fill of an embed [order] levels inside a post: each level washes further toward the card. */
    fun embedFill(sent: Boolean, account: String?, order: Int): Int =
        blendWith(postFill(sent, account), cardFill(), EMBED_WASH * order)

    /** The band of such an embed, opaque and darkened like the post's band. */
    fun embedBand(sent: Boolean, account: String?, order: Int): Int =
        shaded(embedFill(sent, account, order), shadeOf(sent, account))

    /** The band darkening of a post: one's own, else the author's for this mode, else the default. */
    private fun shadeOf(sent: Boolean, account: String?): Float =
        if (sent) stripShade() else PeopleLooks.of(account)?.shadeFor(mLight) ?: DEFAULT_SHADE

    private fun shaded(c: Int, shade: Float): Int = blendWith(c, Color.BLACK, shade)

    // ---- Film controls (over video, so the same in both modes) ----

    fun filmControlDisc(): Int = ink(R.color.c_scrim)
    fun filmControlDiscLit(): Int = ColorUtils.setAlphaComponent(litAccent(), FILM_LIT_ALPHA)
    fun filmControlGlyph(): Int = Color.WHITE
    fun filmSeekPlayed(): Int = litAccent()
    fun filmSeekTrack(): Int = FILM_TRACK
    fun filmSeekThumb(): Int = litAccent()

    /** A white ring for a thumb that would not show on dark footage; 0 for none. */
    fun filmSeekRing(): Int =
        if (ColorUtils.calculateContrast(filmSeekThumb(), Color.BLACK) >= InkKind.GRAPHIC.minContrast) 0 else Color.WHITE

    // ---- Setting the colours ----

    fun setAccent(c: Int) { mLiveAccent = null; stored("accent") { putInt(KEY_ACCENT, c) } }
    fun setSecondary(c: Int) { mLiveSecondary = null; stored("secondary") { putInt(KEY_SECONDARY, c) } }
    fun setPastel(sat: Float) { mLivePastel = null; stored("pastel") { putFloat(pastelKey(mLight), sat) } }
    fun setStripShade(shade: Float) { mLiveShade = null; stored("shade") { putFloat(shadeKey(mLight), shade) } }

    // While a strip is dragged its value is worn without being stored.
    fun applyAccentLive(c: Int) { mLiveAccent = c; mEpoch++ }
    fun applySecondaryLive(c: Int) { mLiveSecondary = c; mEpoch++ }
    fun applyPastelLive(sat: Float) { mLivePastel = sat; mEpoch++ }
    fun applyStripShadeLive(shade: Float) { mLiveShade = shade; mEpoch++ }

    /** Drop every live value; the stored ones show again. */
    fun clearLive() {
        mLiveAccent = null; mLiveSecondary = null; mLivePastel = null; mLiveShade = null
        mEpoch++
    }

    /** A post colour arrived from elsewhere: it becomes the frame base, worn whole in both modes. */
    fun adoptPostColor(c: Int) {
        stored("adopt") {
            putInt(KEY_ACCENT, c)
            putFloat(pastelKey(true), 1f)
            putFloat(pastelKey(false), 1f)
        }
    }

    /** The theme colouring moved (one or two colours): what was drawn with the old one is stale. */
    fun themeColoringChanged() {
        mEpoch++
        Log.i(TAG, "colouring ${DisplayPrefs.getThemeColoring(app)} epoch=$mEpoch")
    }

    /** The stored colours under their [COLOUR_KEYS] names: colours as hex, amounts as numbers. */
    fun storedColours(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (k in COLOUR_KEYS) {
            if (!prefs.contains(k)) continue
            out[k] = if (k in HUE_KEYS) hex(prefs.getInt(k, 0))
                else String.format(Locale.ROOT, "%.4f", prefs.getFloat(k, 0f))
        }
        return out
    }

    /**
     * Store the colours of [colours] that read (hex for a colour, an amount in its range
     * otherwise); returns how many were stored.
     */
    fun restoreColours(colours: Map<String, String>): Int {
        var applied = 0
        val e = prefs.edit()
        for ((k, v) in colours) {
            when (k) {
                in HUE_KEYS -> parseHex(v)?.let { e.putInt(k, it); applied++ }
                in COLOUR_KEYS -> {
                    val max = if (k == KEY_SHADE || k == KEY_SHADE_NIGHT) SHADE_MAX else 1f
                    v.trim().toFloatOrNull()?.takeIf { it in 0f..max }?.let { e.putFloat(k, it); applied++ }
                }
            }
        }
        e.apply()
        mEpoch++
        Log.i(TAG, "colours restored $applied of ${colours.size}")
        return applied
    }

    private fun storedAccent(): Int? = prefs.colour(KEY_ACCENT)

    private fun android.content.SharedPreferences.colour(key: String): Int? =
        if (contains(key)) getInt(key, 0) else null

    /** Write one change to the theme preferences and count it in the epoch. */
    private fun stored(what: String, write: android.content.SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(write).apply()
        mEpoch++
        Log.i(TAG, "colour $what stored epoch=$mEpoch")
    }

    private fun pastelKey(day: Boolean) = if (day) KEY_PASTEL else KEY_PASTEL_NIGHT
    private fun shadeKey(day: Boolean) = if (day) KEY_SHADE else KEY_SHADE_NIGHT

    companion object {
        private const val TAG = "WikLook"
        private const val PREFS = "wik_theme"

        private const val KEY_MODE = "theme_mode"
        private const val KEY_DAY_START = "theme_day_start"
        private const val KEY_NIGHT_START = "theme_night_start"
        private const val KEY_ACCENT = "theme_accent"
        private const val KEY_SECONDARY = "theme_secondary"
        private const val KEY_PASTEL = "theme_pastel"
        private const val KEY_PASTEL_NIGHT = "theme_pastel_night"
        private const val KEY_SHADE = "theme_strip_shade"
        private const val KEY_SHADE_NIGHT = "theme_strip_shade_night"

        /** The modes, in the order they are offered. */
        val MODES = listOf("light", "dark", "auto")

        /** The stored colours a settings snapshot carries. */
        val COLOUR_KEYS = setOf(
            KEY_ACCENT, KEY_SECONDARY, KEY_PASTEL, KEY_PASTEL_NIGHT, KEY_SHADE, KEY_SHADE_NIGHT)

        // The colour keys that hold a colour rather than an amount.
        private val HUE_KEYS = setOf(KEY_ACCENT, KEY_SECONDARY)

        private const val DEFAULT_MODE = "auto"
        private const val DEFAULT_DAY_START = 7 * 60
        private const val DEFAULT_NIGHT_START = 19 * 60
        private const val MINUTES_PER_DAY = 24 * 60

        private const val DEFAULT_PASTEL = 0.3f
        private const val DEFAULT_SHADE = 0.15f
        // The band strip darkens by at most this much.
        private const val SHADE_MAX = 0.6f
        // Even a pastel amount of 0 keeps a trace of the base.
        private const val WASH_MAX = 0.9f

        private const val CARD_CORNER_DP = 14f
        private const val POPUP_CORNER_DP = 20f
        private const val CONTROL_CORNER_DP = 10f
        private const val POST_CORNER_DP = 16f
        private const val TAIL_SHARE = 0.25f
        private const val ACCENT_RING_DP = 1.5f

        private const val ACCENT_SATURATION = 0.72f
        private const val ACCENT_BRIGHTNESS = 0.86f
        private const val ACCENT_DARK_SHARE = 0.25f
        private const val FRAME_LIGHTNESS_MIN = 0.3f
        private const val FRAME_LIGHTNESS_MAX = 0.6f

        private const val READABLE_STEPS = 10
        private const val SUBTEXT_SHARE = 0.3f
        private const val QUOTE_DIM_SHARE = 0.4f
        private const val DIM_SHARE = 0.5f
        private const val DECOR_BODY_SHARE = 0.1f
        private const val DECOR_HEADER_SHARE = 0.22f
        private const val QUOTE_WASH = 0.5f
        private const val EMBED_WASH = 0.35f
        private const val WASH_ALPHA = 0x38
        private const val FILM_LIT_ALPHA = 0xCC
        private const val FILM_TRACK = 0x66FFFFFF

        /** The one instance, built on first use. */
        private val made: ThemeModule by lazy { ThemeModule(WikApplication.app) }

        /** Hands out the one instance, building it on first use. */
        val holder: Supplier<ThemeModule> = Supplier { made }

        /** The theme. */
        fun get(): ThemeModule = holder.get()

        private val HEX_DIGITS = Regex("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")

        /** [c] as "#RRGGBB", or "#AARRGGBB" when it is not opaque. */
        fun hex(c: Int): String =
            if (Color.alpha(c) == 255) String.format(Locale.ROOT, "#%06X", c and 0xFFFFFF)
            else String.format(Locale.ROOT, "#%08X", c)

        /** "#RRGGBB" or "#AARRGGBB" (the "#" optional) as a colour; null for anything else. */
        fun parseHex(s: String): Int? {
            val digits = s.trim().removePrefix("#")
            if (!HEX_DIGITS.matches(digits)) return null
            val v = digits.toLong(16)
            return if (digits.length == 6) (v or 0xFF000000L).toInt() else v.toInt()
        }
    }
}
