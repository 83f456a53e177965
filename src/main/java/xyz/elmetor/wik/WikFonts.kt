/*
 * Keeps a fixed table of selectable font families, resolves the one named in display preferences
 * and turns it into theme overlays, Typefaces and Paint settings. face builds a Typeface at weight
 * 400 or 700 from a variable or static font resource, caching each result, and falls back to
 * loaded, which reads the family's plain font resource. boldIsBuilt calls face for both weights
 * and measures sample text to decide whether the bold face is really heavier, caching that verdict
 * per family. paint and logInkOnce depend on that verdict and use fake bold on a regular face when
 * it is false. The caches are concurrent maps that live for the whole process.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object WikFonts {
    /**
     * familyOf does not fall back to this key for unknown input; it falls back to the first row,
     * the system entry.
     */
    const val DEFAULT = "golos"
    const val SYSTEM = "system"

    /** Selects which of the swap-in rows appear in FAMILIES. */
    const val PLAYFUL_SWAP = false

    /**
     * A fontRes of 0 means no bundled font. A family can supply weights either as one variable
     * file (vfRes) or as separate static files (regRes, boldRes). boldGain is the width ratio that
     * boldIsBuilt tests against, and a null swapIn keeps the row in FAMILIES whatever PLAYFUL_SWAP
     * is.
     */
    class Family(
        val key: String,
        private val labelOf: () -> String,
        val styleRes: Int,
        val fontRes: Int,
        val vfRes: Int = 0,
        val boldGain: Float = 1f,
        val regRes: Int = 0,
        val boldRes: Int = 0,
        val ext: Boolean = false,
        val swapIn: Boolean? = null,
    ) {
        val label: String get() = labelOf()
        /**
         * Only a variable file or a separate bold file gives a true bold, so rows with just
         * regRes, such as lilita and paytone, get fake bold from paint.
         */
        val hasBold: Boolean get() = (vfRes != 0 || boldRes != 0)
        /**
         * Each of these getters looks up the metrics again on every access instead of storing
         * them.
         */
        val lineEm: Float get() = WikFontMetrics.of(key).lineEm
        val inkLeftEm: Float get() = WikFontMetrics.of(key).inkLeftEm
        val inkRightEm: Float get() = WikFontMetrics.of(key).inkRightEm
        val levelBias: Float get() = WikFontMetrics.of(key).levelBias
    }

    /**
     * Order matters: the system row must stay first, because familyOf returns FAMILIES[0] for
     * unknown keys. With PLAYFUL_SWAP false, lilita and fredoka (swapIn false) stay in FAMILIES,
     * while paytone and nunito (swapIn true) are dropped.
     */
    private val ROWS: List<Family> = listOf(
        Family(SYSTEM, labelOf = { tr(R.string.fonts_system_current_label) }, styleRes = 0, fontRes = 0),
        Family("inter", labelOf = { tr(R.string.fonts_facebook_like_inter_label) }, styleRes = R.style.ThemeOverlay_Wik_Font_Inter,
            fontRes = R.font.wik_inter, vfRes = R.font.wik_inter_vf, boldGain = 1.0422f),
        Family("archivo", labelOf = { tr(R.string.fonts_x_like_archivo_label) }, styleRes = R.style.ThemeOverlay_Wik_Font_Archivo,
            fontRes = R.font.wik_archivo, vfRes = R.font.wik_archivo_vf, boldGain = 1.0731f),
        Family("roboto", labelOf = { tr(R.string.fonts_telegram_roboto_label) }, styleRes = R.style.ThemeOverlay_Wik_Font_Roboto,
            fontRes = R.font.wik_roboto, vfRes = R.font.wik_roboto_vf, boldGain = 1.0139f),
        Family("plex", labelOf = { "IBM Plex Sans" }, styleRes = R.style.ThemeOverlay_Wik_Font_Plex,
            fontRes = R.font.wik_plex, vfRes = R.font.wik_plex_vf, boldGain = 1.0388f),
        Family("atkinson", labelOf = { "Atkinson Hyperlegible" }, styleRes = R.style.ThemeOverlay_Wik_Font_Atkinson,
            fontRes = R.font.wik_atkinson, vfRes = R.font.wik_atkinson_vf, boldGain = 1.065f),
        Family("figtree", labelOf = { "Figtree" }, styleRes = R.style.ThemeOverlay_Wik_Font_Figtree,
            fontRes = R.font.wik_figtree, vfRes = R.font.wik_figtree_vf, boldGain = 1.0284f),
        Family("golos", labelOf = { "Golos Text" }, styleRes = R.style.ThemeOverlay_Wik_Font_Golos,
            fontRes = R.font.wik_golos, vfRes = R.font.wik_golos_vf, boldGain = 1.0171f),
        // Extras.
        Family("lilita", labelOf = { "Lilita One" }, styleRes = R.style.ThemeOverlay_Wik_Font_Lilita,
            fontRes = R.font.wik_lilita, regRes = R.font.wik_lilita_regular, ext = true, swapIn = false),
        Family("paytone", labelOf = { "Paytone One" }, styleRes = R.style.ThemeOverlay_Wik_Font_Paytone,
            fontRes = R.font.wik_paytone, regRes = R.font.wik_paytone_regular, ext = true, swapIn = true),
        Family("shantell", labelOf = { "Shantell Sans" }, styleRes = R.style.ThemeOverlay_Wik_Font_Shantell,
            fontRes = R.font.wik_shantell, vfRes = R.font.wik_shantell_vf, boldGain = 1.0581f, ext = true),
        Family("caveat", labelOf = { "Caveat" }, styleRes = R.style.ThemeOverlay_Wik_Font_Caveat,
            fontRes = R.font.wik_caveat, vfRes = R.font.wik_caveat_vf, boldGain = 1.0131f, ext = true),
        Family("fredoka", labelOf = { "Fredoka" }, styleRes = R.style.ThemeOverlay_Wik_Font_Fredoka,
            fontRes = R.font.wik_fredoka, vfRes = R.font.wik_fredoka_vf, boldGain = 0.9972f, ext = true, swapIn = false),
        Family("nunito", labelOf = { "Nunito" }, styleRes = R.style.ThemeOverlay_Wik_Font_Nunito,
            fontRes = R.font.wik_nunito, vfRes = R.font.wik_nunito_vf, boldGain = 1.0291f, ext = true, swapIn = true),
        Family("jetbrains", labelOf = { "JetBrains Mono" }, styleRes = R.style.ThemeOverlay_Wik_Font_Jetbrains,
            fontRes = R.font.wik_jetbrains, vfRes = R.font.wik_jetbrains_vf, boldGain = 1.0f, ext = true),
        Family("fraunces", labelOf = { "Fraunces" }, styleRes = R.style.ThemeOverlay_Wik_Font_Fraunces,
            fontRes = R.font.wik_fraunces, vfRes = R.font.wik_fraunces_vf, boldGain = 1.0733f, ext = true),
        Family("barlow", labelOf = { "Barlow Condensed" }, styleRes = R.style.ThemeOverlay_Wik_Font_Barlow,
            fontRes = R.font.wik_barlow, boldGain = 1.0668f, regRes = R.font.wik_barlow_regular, boldRes = R.font.wik_barlow_bold, ext = true),
        Family("sourceserif", labelOf = { "Source Serif 4" }, styleRes = R.style.ThemeOverlay_Wik_Font_Sourceserif,
            fontRes = R.font.wik_sourceserif, vfRes = R.font.wik_sourceserif_vf, boldGain = 1.0415f, ext = true),
    )

    /** Rows whose swapIn is unset or matches PLAYFUL_SWAP. */
    val FAMILIES: List<Family> = ROWS.filter { it.swapIn == null || it.swapIn == PLAYFUL_SWAP }

    /**
     * An unknown or filtered-out key, such as "nunito" while PLAYFUL_SWAP is false, resolves to
     * the system row.
     */
    fun familyOf(key: String): Family = FAMILIES.firstOrNull { it.key == key }
        ?: FAMILIES[0]

    fun current(ctx: Context): Family = familyOf(DisplayPrefs.getFontFamily(ctx))

    fun now(): Family = familyOf(DisplayPrefs.fontFamilyNow())

    /** Apply app UI font before activity views read theme values. */
    fun applyTo(activity: Activity) {
        // The family is read from the application context so the choice does not depend on the
        // activity's own theme.
        val family = current(activity.applicationContext)
        if (family.styleRes != 0) {
            // force=true lets the overlay override the activity theme's attributes. The bold
            // overlay is applied second so its values win where both overlays set the same
            // attribute.
            activity.theme.applyStyle(family.styleRes, true)
        }
        // This is the global bold setting only; per-role bold is handled by boldFor.
        if (isBold(activity.applicationContext)) {
            activity.theme.applyStyle(R.style.ThemeOverlay_Wik_Bold, true)
        }
        logInkOnce(activity.applicationContext, family)
    }

    /** Bold chat/name/header choice. Global bold or the role's own setting counts. */
    fun boldFor(ctx: Context, role: String, own: Int = 0): Boolean {
        // Global bold overrides every role. For "plain", only bit 0 of own counts, so own=3 gives
        // bold and own=2 does not. Unrecognized roles are never bold unless bold is global.
        if (isBold(ctx)) return true
        return when (role) {
            "name", "header" -> DisplayPrefs.getBoldNames(ctx)
            "plain" -> (own and 1) != 0
            "message" -> DisplayPrefs.getBoldMessages(ctx)
            else -> false
        }
    }

    fun isBold(ctx: Context): Boolean = DisplayPrefs.getFontsBold(ctx)

    /** Face for the given family at the global bold setting. */
    fun typefaceOf(ctx: Context, key: String): Typeface? = face(ctx, key, isBold(ctx))

    /**
     * This caches faces loaded from fontRes by family key. Only successful loads are stored, so a
     * failed load is tried again on the next call.
     */
    private val mFaces = ConcurrentHashMap<String, Typeface>()
    private fun loaded(ctx: Context, key: String): Typeface? {
        val family = familyOf(key)
        // The system row has no bundled font, so callers get null and use the platform default.
        if (family.fontRes == 0) return null
        mFaces[family.key]?.let { return it }
        val tf = try {
            ResourcesCompat.getFont(ctx, family.fontRes)
        } catch (e: Exception) {
            Log.w("WikFonts", "font ${family.key} did not load", e)
            null
        }
        tf?.let { mFaces[family.key] = it }
        return tf
    }

    private val mBuilt = ConcurrentHashMap<String, Typeface>()
    /**
     * Face at an actual requested weight, cached per family and weight. Falls back to
     * the family's font resource when building fails.
     */
    fun face(ctx: Context, key: String, bold: Boolean): Typeface? {
        val family = familyOf(key)
        // Only the system row lacks both a variable and a regular file, so it gets null here.
        if (family.vfRes == 0 && family.regRes == 0) return null
        // The key records the requested weight, not the built one: a bold request for lilita is
        // stored under "lilita/700" but holds a 400 face.
        val cacheKey = family.key + if (bold) "/700" else "/400"
        mBuilt[cacheKey]?.let { return it }

        // Families without hasBold are built at 400 even when bold is asked for.
        val weight = if (bold && family.hasBold) 700 else 400
        val built = try {
            // The variable file is pinned to the wght axis value, so 700 yields the file's real
            // bold instance.
            val font = if (family.vfRes != 0) {
                Font.Builder(ctx.resources, family.vfRes)
                    .setFontVariationSettings("'wght' $weight")
                    .setWeight(weight)
                    .build()
            } else {
                // weight is 700 here only when hasBold holds, which for a family without a
                // variable file means boldRes is set.
                Font.Builder(ctx.resources, if (weight == 700) family.boldRes else family.regRes)
                    .setWeight(weight)
                    .build()
            }
            // This wraps the single font in a one-family Typeface whose style weight matches the
            // axis, so text layout treats it as that weight.
            Typeface.CustomFallbackBuilder(FontFamily.Builder(font).build())
                .setStyle(FontStyle(weight, FontStyle.FONT_SLANT_UPRIGHT))
                .build()
        } catch (e: Exception) {
            // On failure the resource-loaded face is returned instead. It is not stored in mBuilt,
            // so building is retried on later calls.
            Log.w("WikSize", "font $cacheKey was not built", e)
            null
        } ?: return loaded(ctx, key)

        mBuilt[cacheKey] = built
        return built
    }

    /**
     * This caches the bold-verification verdict per family key, so the sample measurements run
     * once per family per process.
     */
    private val mBoldBuilt = ConcurrentHashMap<String, Boolean>()

    /**
     * Did Android give a bold face distinct enough to trust? Families with a small
     * advertised bold gain are checked by ink coverage, the rest by advance width
     * against half the advertised gain.
     */
    fun boldIsBuilt(ctx: Context, key: String): Boolean {
        val familyKey = familyOf(key).key
        return mBoldBuilt.getOrPut(familyKey) {
            val family = familyOf(key)
            // With no regular face (the system row), bold counts as built, so paint uses
            // Typeface.DEFAULT_BOLD without fake bold.
            val regular = face(ctx, key, false) ?: return@getOrPut true
            // A single-weight family always gets false, which makes paint apply fake bold to the
            // regular face.
            if (!family.hasBold) {
                Log.i("WikSize", "font ${family.key} bold built=false (one weight: synthetic bold)")
                return@getOrPut false
            }
            val bold = face(ctx, key, true)
            // A gain below 1.01, as with fredoka (0.9972) or jetbrains (1.0), is too small to show
            // in advance width, so ink coverage is compared instead and must rise by 10%.
            val byInk = family.boldGain < WIDTH_PROOF_MIN
            val base = if (byInk) inkOf(regular) else widthOf(regular)
            val v = if (byInk) inkOf(bold) else widthOf(bold)
            // For width checks, half the advertised gain is required. For example, inter's 1.0422
            // needs the bold sample to be at least 1.0211 times as wide as the regular one.
            val wanted = if (byInk) INK_GAIN_MIN else 1f + (family.boldGain - 1f) / 2f
            // A zero base, as from an empty ink count, always gives false.
            val built = base > 0f && v >= base * wanted
            Log.i("WikSize", "font ${family.key} bold built=$built${if (byInk) " by ink" else ""} " +
                "($base -> $v = x${if (base > 0f) v / base else 0f}, " +
                "wanted x$wanted, file promises x${family.boldGain})")
            built
        }
    }

    private const val PROOF = "Hamburgefonstiv 0123"
    private const val WIDTH_PROOF_MIN = 1.01f
    private const val INK_GAIN_MIN = 1.10f

    /**
     * This returns the advance width of the sample at 100 px; a null face measures with the
     * Paint's default typeface.
     */
    private fun widthOf(face: Typeface?): Float {
        val paint = Paint()
        paint.textSize = 100f
        paint.typeface = face
        return paint.measureText(PROOF)
    }

    /** Sum of rasterized alpha coverage of the proof text. */
    private fun inkOf(face: Typeface?): Float {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = 100f
        paint.typeface = face
        // The bitmap gets 10 px of margin on each side. Its height of 160 px with the baseline at
        // 120 px leaves room at 100 px text size for both ascenders and descenders.
        val width = paint.measureText(PROOF).toInt() + 20
        // A zero advance means there is nothing to draw, so 0 is returned and boldIsBuilt's base >
        // 0 check fails.
        if (width <= 20) return 0f
        // ALPHA_8 stores one byte of coverage per pixel, so summing the bytes gives the total ink.
        val bitmap = Bitmap.createBitmap(width, 160, Bitmap.Config.ALPHA_8)
        Canvas(bitmap).drawText(PROOF, 10f, 120f, paint)
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        bitmap.recycle()
        // Kotlin bytes are signed, so masking with 0xff turns a full-coverage -1 into 255 before
        // summing.
        return buffer.array().sumOf { (it.toInt() and 0xff).toLong() }.toFloat()
    }

    /**
     * Paint for the selected family. Missing bold weight uses fake-bold so the default
     * font cannot quietly draw both roles at the same weight.
     */
    fun paint(p: Paint, ctx: Context, bold: Boolean) {
        val key = current(ctx).key
        // Bold is wanted when the caller asks for it or when bold is global.
        val want = bold || isBold(ctx)
        // If the real bold face failed verification, the regular face is drawn with fake bold.
        // This avoids faking bold on top of a bold face.
        val synth = want && !boldIsBuilt(ctx, key)
        // For lilita with bold wanted, this becomes the regular face plus fake bold. For the
        // system row, face is null, so DEFAULT_BOLD is used.
        p.typeface = face(ctx, key, want && !synth) ?: (if (want) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        p.isFakeBoldText = synth
    }

    /** Whether the current family ships its own font resource. */
    fun isBundled(ctx: Context): Boolean = current(ctx).fontRes != 0

    // Key of the last family whose measurements were logged.
    @Volatile private var mInkLogged: String? = null

    /** Log two text proofs for one family, regular and bold, along with its metrics table values. */
    private fun logInkOnce(ctx: Context, family: Family) {
        // Logging is skipped only when the same family was logged last, so switching away and back
        // logs it again.
        if (mInkLogged == family.key) return
        mInkLogged = family.key
        // One probe is a fixed Latin word and the other a localized string, so the measurements
        // also cover the current language's script.
        val probes = listOf("DISPLAY", tr(R.string.translate_remove_button))
        for (isBold in listOf(false, true)) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.textSize = 100f
            // This mirrors the face and fake-bold choice in paint, so the logged values match what
            // drawing uses.
            p.typeface = face(ctx, family.key, isBold) ?: (if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            p.isFakeBoldText = isBold && !boldIsBuilt(ctx, family.key)
            val sb = StringBuilder("ink font=${family.key} w=${if (isBold) 700 else 400}")
            for (probe in probes) {
                val bounds = Rect()
                p.getTextBounds(probe, 0, probe.length, bounds)
                val adv = p.measureText(probe)
                // At text size 100, em divides by 100 to give em units. inkL is how far ink starts
                // left of the origin, and inkR is how far it reaches past the advance.
                sb.append(" | '").append(probe).append("' adv=").append(em(adv))
                    .append(" inkL=").append(em(-bounds.left.toFloat()))
                    .append(" inkR=").append(em(bounds.right - adv))
                    .append(" top=").append(em(-bounds.top.toFloat()))
                    .append(" bot=").append(em(bounds.bottom.toFloat()))
            }
            val fm = p.fontMetrics
            // line spans the full top-to-bottom extent, while asc+desc uses only ascent and
            // descent, which can be smaller.
            sb.append(" | line=").append(em(fm.bottom - fm.top))
                .append(" asc+desc=").append(em(fm.descent - fm.ascent))
            // The family's table values are appended next to the measured ones so the two can be
            // compared.
            sb.append(" | table lineEm=").append(family.lineEm)
                .append(" inkL=").append(family.inkLeftEm)
                .append(" inkR=").append(family.inkRightEm)
                .append(" levelBias=").append(family.levelBias)
            Log.i("WikSize", sb.toString())
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot on every device; for example, 42.5 px becomes
     * "0.425".
     */
    private fun em(px: Float): String = String.format(Locale.ROOT, "%.3f", px / 100f)
}
