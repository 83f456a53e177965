/*
 * Runs once per install, gated by a done flag in DisplayPrefs. Installs that already finished the
 * wizard only get the b98 theme mode, strip shade and DisplayPrefs defaults. New installs instead
 * get a randomly drawn emoji theme, system theme, accent, secondary, pastel, body and frame decor,
 * and ringtone. Every value is written only when its key is not yet stored, so earlier choices
 * survive. The Random is a parameter, so a seeded one gives repeatable picks.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Color
import android.util.Log
import kotlin.random.Random

/**
 * First-install personalisation seed. Seeds presentation/decoration/theme prefs exactly once,
 * only on a fresh install, and only into keys that are not already set. Existing installs
 * instead keep the b98 defaults where nothing was chosen.
 */
object NewUserSeed {
    const val TAG = "WikSeed"

    private const val THEME_PREFS = "wik_theme"

    /** b98 dark mode. */
    private const val B98_THEME_MODE = "dark"

    /** The b98 default strip shade. */
    private const val B98_STRIP_SHADE = 0.28f

    // The only free decorations.
    val FREE_DECOR = listOf("dragon", "flowers", "stars")

    // The seed draws only from the free decorations among the known set.
    fun decorPool(): List<String> = ConfigSets.Looks.decor().filter { it in FREE_DECOR }

    /** Seeds a fresh install exactly once; a no-op for everyone after. */
    fun run(ctx: Context, rnd: Random = Random.Default) {
        val app = ctx.applicationContext
        // The flag is written only after each branch's work, so a run interrupted midway is redone
        // on the next call.
        if (DisplayPrefs.isNewUserSeedDone(app)) return
        // Existing installs keep everything they chose; the b98 defaults are only declared
        // where nothing was chosen.
        if (WikPrefs.isWizardComplete(app)) {
            keepB98Theme(app)
            DisplayPrefs.keepB98Defaults(app)
            Log.i(TAG, "existing install: the b98 defaults kept where never chosen; nothing seeded")
            DisplayPrefs.newUserSeedDone(app); return
        }
        seed(app, rnd)
        DisplayPrefs.newUserSeedDone(app)
    }

    /**
     * Returns null for an empty pool, so callers skip the write or pass null on. For a pool of
     * three, nextInt(3) yields index 0, 1 or 2.
     */
    private fun <T> pick(pool: List<T>, rnd: Random): T? =
        if (pool.isEmpty()) null else pool[rnd.nextInt(pool.size)]

    private fun seed(ctx: Context, rnd: Random) {
        val theme = ThemeModule.get()
        val themePrefs = ctx.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)

        // Only keys not already stored are seeded; accent goes through the frame rule.
        if (!IconPackPrefs.isEmojiThemeStored(ctx))
            // A skipped key draws no random number, so every later pick shifts to a different
            // value from the same Random.
            pick(IconPackPrefs.EMOJI_THEMES, rnd)?.let { IconPackPrefs.setEmojiTheme(ctx, it) }
        if (!IconPackPrefs.isSystemThemeStored(ctx))
            pick(IconPackPrefs.SYSTEM_THEMES, rnd)?.let { IconPackPrefs.setSystemTheme(ctx, it) }
        // The lambda turns a float in [0,1) into a fully saturated, full-brightness hue. For
        // example, 0.5 becomes 180 degrees, which is cyan, before deriveAccent adjusts it.
        val hsl = { h: Float -> theme.deriveAccent(Color.HSVToColor(floatArrayOf(h * 360f, 1f, 1f))) }
        // The accent alone passes through accentForFrame. Accent and secondary each use their own
        // nextFloat draw, so their hues are independent.
        if (!themePrefs.contains("theme_accent")) theme.setAccent(theme.accentForFrame(hsl(rnd.nextFloat())))
        if (!themePrefs.contains("theme_secondary")) theme.setSecondary(hsl(rnd.nextFloat()))
        if (!themePrefs.contains("theme_pastel")) theme.setPastel(rnd.nextFloat())

        // The header stays unset; the other decor slots and the ringtone are drawn from the pools.
        val decor = decorPool(); val prefs = DisplayPrefs
        prefs.seedNewUser(
            ctx,
            header = null,
            body = pick(decor, rnd),
            font = null,
            ringtone = pick(Ringtones.seedable(), rnd),
        )
        // The log reads values back through the getters, so keys that were skipped show their
        // existing values.
        Log.i(
            TAG,
            "new install seeded: emoji=${IconPackPrefs.getEmojiTheme(ctx)} icons=${IconPackPrefs.getSystemTheme(ctx)} font=${prefs.getFontFamily(ctx)} " +
                "decor=${prefs.getDecorHeader(ctx)}/${prefs.getDecorBody(ctx)} " +
                "ring=${prefs.getRingtone(ctx)} pastel=${theme.pastelWord()} (before any AUTH_OK fold)",
        )
    }

    /** Pins the b98 chrome: dark mode unless the theme prefs already carry one, and the b98
     *  strip shade unless one is already stored. */
    private fun keepB98Theme(ctx: Context) {
        val p = ctx.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
        // The mode is written straight to the prefs file, while the shade goes through
        // ThemeModule.
        if (!p.contains("theme_mode")) p.edit().putString("theme_mode", B98_THEME_MODE).apply()
        if (!p.contains("theme_strip_shade")) ThemeModule.get().setStripShade(B98_STRIP_SHADE)
    }
}
