/*
 * Builds the inline icon strips that go before a peer's name in chat text. The peer label is
 * matched against browser, OS and device substrings, and the wallet type is mapped to a glyph.
 * Each resulting drawable becomes an ImageSpan over a non-breaking space in a
 * SpannableStringBuilder. Browser, OS and wallet glyphs are only read from IconPackManager's
 * identity cache while a strip is built. prewarmGlyphs must therefore run beforehand for each
 * pixel size, or the strip falls back to theme art or a tinted CapsuleDrawable.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.util.Log

/**
 * Renderers de glifos/íconos compartidos por mensajes, usuarios y pestañas.
 *
 * Los íconos del icon pack se pre-renderan con [prewarmGlyphs] en los tamaños px de sus
 * call-sites, para que los renderizados sincrónicos (ImageSpan de sender, strips) encuentren
 * el caché de IconPackManager.
 */
object SenderIconsHelper {

    // Paleta de wallets; el tinte se pasa al render del icon pack.
    private const val TINT_SEEKER   = "#00C48C"
    private const val TINT_PHANTOM  = "#AB9FF2"
    private const val TINT_SOLFLARE = "#FFE600"
    private const val TINT_BACKPACK = "#E33E3F"
    private const val TINT_WIK      = "#6C7BFF"

    /**
     * Keys are the normalized names that walletIconName returns, so renderWalletGlyph can fetch a
     * tint with the icon name. prewarmWalletIcons iterates over exactly these keys.
     */
    private val WALLET_TINTS = mapOf(
        "seeker"   to TINT_SEEKER,   // seed_vault / mwa → Seeker
        "phantom"  to TINT_PHANTOM,
        "solflare" to TINT_SOLFLARE,
        "backpack" to TINT_BACKPACK,
        "wik"      to TINT_WIK
    )

    // Colores del círculo de fallback de wallet (makeWalletCircle).
    private const val COLOR_SEEKER   = -0xff3b74      // #00C48C
    private const val COLOR_PHANTOM  = -0x54600e      // #AB9FF2
    private const val COLOR_SOLFLARE = -0x1a00         // #FFE600
    private const val COLOR_BACKPACK = -0x1cc1c1      // #E33E3F
    private const val COLOR_WIK      = -0x938401      // #6C7BFF
    private const val COLOR_DIM      = 0x33FFFFFF.toInt()  // semitransparente, sin wallet
    /**
     * Besides unknown wallets, this color also tints the capsule that getBrowserOrAppDrawable
     * returns when the theme has no art for the label.
     */
    private const val COLOR_GENERIC  = -0x83b020      // #7C4FE0, wallet desconocida

    /** Tamaño de icono por defecto para strips (dp). */
    const val ICON_DP = 12

    /** dp → px (con rounding +0.5). */
    private fun dp(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Pre-renderiza los íconos de browser en tamaño px si aún no están en el caché de
     * IconPackManager.
     */
    fun prewarmBrowserIcons(context: Context, sizePx: Int) {
        // These are exactly the names browserIconName can return, so any browser glyph a strip
        // asks for has been cached. They are rendered with a null tint.
        for (iconName in listOf("chrome", "chromium", "firefox", "brave", "edge", "safari", "opera")) {
            // Checking the cache first makes a repeated prewarm for the same size cost only
            // lookups.
            if (IconPackManager.getCachedIdentityIcon(iconName, sizePx) == null) {
                IconPackManager.renderIdentityIcon(context, iconName, sizePx, null)
            }
        }
    }

    /**
     * renderWalletGlyph returns the cached bitmap on a hit, so calling this again for the same
     * size does not re-render.
     */
    fun prewarmWalletIcons(context: Context, sizePx: Int) {
        for (walletId in WALLET_TINTS.keys) renderWalletGlyph(context, walletId, sizePx)
    }

    /** Tamaños px distintos de los glifos de lista, desde los tokens de SizeTokens. */
    fun glyphSizesPx(context: Context): List<Int> = listOf(
        dp(context, SizeTokens.iconIdentityDp()),
        dp(context, SizeTokens.rowIdentityDp("users")),
        dp(context, SizeTokens.iconInlineDp()),
        dp(context, SizeTokens.senderGlyphDp(context,
            SizeTokens.at(14f, context))),
        dp(context, ICON_DP)
    ).distinct()

    /**
     * Prewarm de los glifos en cada tamaño de [sizesPx]: genéricos (smartphone/monitor),
     * browsers y wallets.
     */
    fun prewarmGlyphs(context: Context, sizesPx: List<Int>) {
        // The theme is read once and reused for every size in the loop.
        val theme = IconPackPrefs.getSystemTheme(context)
        // Only the smartphone and monitor entries of CHAT_ACTION_ICONS are prewarmed here.
        val generic = IconPackManager.CHAT_ACTION_ICONS
            .filter { it.svgName == "smartphone" || it.svgName == "monitor" }
        // Every size is prewarmed in full. For example, sizes [36, 42] mean two passes, each
        // covering the generic glyphs, 7 browsers and 5 wallets.
        for (px in sizesPx) {
            IconPackManager.prewarmIcons(context, theme, generic, px)
            prewarmBrowserIcons(context, px)
            prewarmWalletIcons(context, px)
        }
        Log.i("WikSize", "glyphs prewarmed sizes=${sizesPx.joinToString(",")}px " +
                "theme=$theme")
    }

    // ── Bitmap del glifo de una wallet (teñido). null si es desconocida ──
    fun renderWalletGlyph(context: Context, walletType: String, sizePx: Int): Bitmap? {
        // An unknown wallet type returns null before any cache access. For example, " MWA "
        // lowercases and trims to "mwa" and resolves to "seeker".
        val iconName = walletIconName(walletType) ?: return null
        // A cache hit skips rendering. On a miss the glyph is rendered with the WALLET_TINTS color
        // for that icon name.
        return IconPackManager.getCachedIdentityIcon(iconName, sizePx)
            ?: IconPackManager.renderIdentityIcon(context, iconName, sizePx, WALLET_TINTS[iconName])
    }

    /**
     * Several Seeker aliases collapse into one glyph name. Input is lowercased and trimmed first,
     * so "  Phantom" matches too.
     */
    fun walletIconName(walletType: String): String? = when (walletType.lowercase().trim()) {
        "seed_vault", "mwa", "seedvault", "seeker" -> "seeker"
        "phantom"  -> "phantom"
        "solflare" -> "solflare"
        "backpack" -> "backpack"
        "wik"      -> "wik"
        else       -> null
    }

    // ── Browser del peer (label del peer) → IconPack; null si no se reconoce.
    fun browserIconName(label: String): String? = when {
        // The first matching branch wins. A label containing both "Brave" and "Chrome" resolves to
        // brave, and one containing both "Chrome" and "Safari" resolves to chrome.
        label.contains("Brave",    ignoreCase = true) -> "brave"
        label.contains("Firefox",  ignoreCase = true) -> "firefox"
        label.contains("Edge",     ignoreCase = true) -> "edge"
        label.contains("Chrome",   ignoreCase = true) -> "chrome"
        label.contains("Chromium", ignoreCase = true) -> "chromium"
        label.contains("Safari",   ignoreCase = true) -> "safari"
        label.contains("Opera",    ignoreCase = true) -> "opera"
        else -> null
    }

    // ── builders ─────────────────────────────────────────────────────────────

    /**
     * Strip de íconos: [browser] [OS] [wallet] [móvil/escritorio]. OS y wallet omitidos
     * si no hay. Toggle de settings apagado → vacío.
     */
    fun buildIconStrip(
        context: Context,
        label: String,
        walletType: String,
        iconSizeDp: Int = ICON_DP,
        showWallet: Boolean = true,
        // Tinte del ícono móvil/escritorio; null → IdentityRepository.statusColor(label).
        statusColor: Int? = null,
    ): SpannableStringBuilder {
        // With the toggle off the builder comes back empty, so buildSenderText then yields only
        // the separator and the name.
        val prefs = context.getSharedPreferences("wik_display", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("show_connection_icons", true)) return SpannableStringBuilder()
        // s is used both as the cache key size and as the span bounds. The cached glyphs are found
        // only if s equals one of the sizes passed to prewarmGlyphs. For example, 12 dp at density
        // 2.0 gives (24 + 0.5) truncated to 24 px.
        val s = dp(context, iconSizeDp)
        val b = SpannableStringBuilder()
        // The browser slot is always filled: first a cached glyph, then theme art, then a capsule.
        appendIcon(b, getBrowserOrAppDrawable(context, label, s), s)
        getOsDrawable(context, label, s)?.let { appendIcon(b, it, s) }   // omite si desconocido
        // An empty walletType drops the wallet slot entirely instead of showing a fallback circle.
        if (showWallet && walletType.isNotEmpty()) {
            appendIcon(b, getWalletDrawable(context, walletType, s), s)
        }
        // The form-factor drawable is tinted inside apply before it is appended. An explicit
        // statusColor takes precedence over the repository color.
        appendIcon(b, IconPackManager.getFormFactorDrawable(context, isMobile(label), s).apply {
            setTint(statusColor ?: IdentityRepository.statusColor(label))
        }, s)
        return b
    }

    /** Strip + nombre (prefijo sender): iconos, espacio, nombre del peer. */
    fun buildSenderText(
        context: Context,
        label: String,
        walletType: String,
        name: String,
        iconSizeDp: Int = ICON_DP,
        showWallet: Boolean = true,
        nameColor: Int? = null,
        statusColor: Int? = null,
    ): SpannableStringBuilder {
        // The strip comes first so that the name follows the icons. When connection icons are
        // disabled it is empty.
        val b = buildIconStrip(context, label, walletType, iconSizeDp, showWallet, statusColor)
        if (name.isNotEmpty()) {
            // A non-breaking space keeps the name from wrapping away from the last icon.
            b.append("\u00A0")
            // start is taken after the separator, so nameColor covers only the name.
            val start = b.length
            b.append(name)
            if (nameColor != null) b.setSpan(ForegroundColorSpan(nameColor), start, b.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return b
    }

    // ── iconos individuales ──

    private fun getWalletDrawable(context: Context, walletType: String, s: Int): Drawable {
        // Only the cache is consulted here. A cold cache and an unknown wallet type both end in
        // makeWalletCircle.
        walletIconName(walletType)?.let { name ->
            IconPackManager.getCachedIdentityIcon(name, s)?.let { return toDrawable(it, context, s) }
        }
        return makeWalletCircle(context, walletType, s)   // caché frío o desconocida
    }

    /**
     * Lookup order is cached icon-pack glyph, then theme art by resource id, then a COLOR_GENERIC
     * capsule when art returns null.
     */
    private fun getBrowserOrAppDrawable(context: Context, label: String, s: Int): Drawable {
        browserIconName(label)?.let { name ->
            IconPackManager.getCachedIdentityIcon(name, s)?.let { return toDrawable(it, context, s) }
        }
        return ThemeModule.get().art(getBrowserResId(label))
            ?: CapsuleDrawable(context.applicationContext, color = COLOR_GENERIC)
    }

    private fun getOsDrawable(context: Context, label: String, s: Int): Drawable? {
        // Seeker → glifo Seeker del icon pack (solo si ya está en caché).
        if (label.contains(Regex("seeker|saga|solana\\.mobile", RegexOption.IGNORE_CASE))) {
            // For Seeker-like labels the result is only the cached seeker glyph, or null. These
            // labels never reach the Android art, even if they also contain "Android".
            return IconPackManager.getCachedIdentityIcon("seeker", s)?.let { toDrawable(it, context, s) }
        }
        // getOsResId also returns null for Seeker labels, so the two checks agree.
        getOsResId(label)?.let { return ThemeModule.get().art(it) }
        return null   // OS desconocido → strip sin ícono de OS
    }

    /** BitmapDrawable escalado a s×s si hace falta. */
    private fun toDrawable(bmp: Bitmap, context: Context, s: Int): BitmapDrawable {
        // The bitmap is scaled only when the cached size differs from s. For example, a 48 px
        // bitmap for s = 24 is filtered down.
        val scaled = if (bmp.width != s || bmp.height != s) Bitmap.createScaledBitmap(bmp, s, s, true) else bmp
        return BitmapDrawable(context.resources, scaled)
    }

    private fun appendIcon(ssb: SpannableStringBuilder, drawable: Drawable?, size: Int) {
        // A null drawable adds no character, so the strip simply has one slot fewer.
        if (drawable == null) return
        // ImageSpan sizes and draws from the drawable's bounds, so they must be set before the
        // span is attached.
        drawable.setBounds(0, 0, size, size)
        val start = ssb.length
        ssb.append("\u00A0")    // non-breaking space como placeholder del ImageSpan
        ssb.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_CENTER), start, ssb.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Matching ignores case, so "SM-" also matches "sm-". Labels matching here get the mobile
     * form-factor icon.
     */
    private fun isMobile(label: String): Boolean =
        label.contains(
            Regex("android|iphone|ipad|seeker|saga|solana\\.mobile|samsung|SM-|galaxy|pixel|oneplus",
                RegexOption.IGNORE_CASE)
        )

    private fun hasBrowser(label: String): Boolean =
        listOf("Chrome", "Chromium", "Firefox", "Edge", "Brave", "Opera", "Safari")
            .any { label.contains(it, ignoreCase = true) }

    /**
     * Brave gets its own art, other recognized browsers share ic_browser, and a label with no
     * browser gets ic_wik_app.
     */
    private fun getBrowserResId(label: String): Int = when {
        label.contains("Brave", ignoreCase = true) -> R.drawable.ic_brave
        hasBrowser(label) -> R.drawable.ic_browser
        else -> R.drawable.ic_wik_app
    }

    private fun getOsResId(label: String): Int? = when {
        // Returning null first stops Seeker labels from reaching the Android branches below.
        label.contains(Regex("seeker|saga|solana\\.mobile", RegexOption.IGNORE_CASE)) -> null
        // The first match wins. A label containing both "Windows" and "Android" gets the Windows
        // art.
        label.contains("Windows",  ignoreCase = true) -> R.drawable.ic_os_windows
        label.contains(Regex("macOS|Macintosh", RegexOption.IGNORE_CASE)) -> R.drawable.ic_os_apple
        label.contains("Linux",    ignoreCase = true) -> R.drawable.ic_os_linux
        label.contains("iPhone",   ignoreCase = true) -> R.drawable.ic_os_apple
        label.contains("iPad",     ignoreCase = true) -> R.drawable.ic_os_apple
        label.contains("Android",  ignoreCase = true) -> R.drawable.ic_os_android
        // This catches labels that name a device maker without saying "Android". The pattern 1\+
        // matches a literal "1+".
        label.contains(Regex("samsung|SM-|galaxy|pixel|oneplus|1\\+|xiaomi|redmi|poco|huawei|motorola",
            RegexOption.IGNORE_CASE)) -> R.drawable.ic_os_android
        else -> null
    }

    // ── círculo de color de fallback para la wallet ──

    private fun makeWalletCircle(context: Context, walletType: String, s: Int): Drawable {
        // Uses the same alias set as walletIconName, so each known wallet gets its own color. An
        // empty type gets COLOR_DIM and anything else gets COLOR_GENERIC.
        val color = when (walletType.lowercase().trim()) {
            "seed_vault", "mwa", "seedvault", "seeker" -> COLOR_SEEKER
            "phantom"  -> COLOR_PHANTOM
            "solflare" -> COLOR_SOLFLARE
            "backpack" -> COLOR_BACKPACK
            "wik"      -> COLOR_WIK
            ""         -> COLOR_DIM
            else       -> COLOR_GENERIC
        }
        // The capsule is built from the application context, as the browser fallback is. Its
        // bounds are set here so it is sized even before appendIcon.
        val d = CapsuleDrawable(context.applicationContext, color = color)
        d.setBounds(0, 0, s, s)
        return d
    }
}
